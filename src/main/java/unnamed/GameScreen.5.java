/*
 * Holds one round's play state as many fixed-size parallel arrays and scalar counters, and
 * provides the steps that reset, end and prepare a round. resetState rebuilds every array at its
 * starting size and puts counters back to their start values. On stage 6 it also switches to bonus
 * mode with grids sized from gridSize and bufferSize. restart starts one of two ending sequences
 * depending on whether any bonus was collected. isCollidingAt tests the player's horizontal span
 * against a column, and configureKeys queues the images and sounds the screen needs through keys2.
 */
package unnamed;

public final class GameScreen extends BaseCanvas {
   private boolean active = false;
   private int gameState = 0;
   private boolean dirty;
   private boolean gameOver;
   private int[] bonusCounts = new int[3];
   private int[] cursorY = new int[3];
   private int[] effectY = new int[3];
   private int[] cursorPos = new int[3];
   private boolean[] slotActive = new boolean[3];
   private boolean blink = false;
   private int countdown2;
   private int offsetY;
   private boolean[] flags = new boolean[10];
   private String[] itemLabels = new String[10];
   private int[] itemValues = new int[10];
   private int[] itemColors = new int[10];
   private int combo3;
   private boolean hasSelection;
   private byte currentLevel;
   private boolean flashing;
   private boolean[] bonusSlotActive = new boolean[6];
   private int[] bonusSpriteIndex = new int[6];
   private int[] bonusSlotIndex = new int[6];
   private boolean blinking;
   private boolean bonusActive;
   private byte bonusState;
   private int[] bonusX = new int[4];
   private int[] bonusY = new int[4];
   private byte bonusType;
   private int bonusTimer;
   /**
    * The enemy arrays are parallel: slot i in enemyAlive, enemyType, enemyX, enemyDirection and
    * enemyDir describes one enemy, so all five must keep the same length of 10.
    */
   private boolean[] enemyAlive = new boolean[10];
   private byte[] enemyType = new byte[10];
   private int[] enemyX = new int[10];
   private byte[] enemyDirection = new byte[10];
   private byte[] enemyDir = new byte[10];
   private boolean[] itemActive = new boolean[6];
   private byte[] itemKinds = new byte[6];
   private int[] delays = new int[6];
   private boolean[] bulletActive = new boolean[6];
   private int[] bulletX = new int[6];
   private byte[] bulletType = new byte[6];
   private boolean[] explosionActive = new boolean[6];
   private int[] explosionX = new int[6];
   private byte[] explosionFrame = new byte[6];
   private int lives;
   private boolean[] flags3 = new boolean[3];
   private int[] baseX = new int[3];
   private int[] markerRow = new int[3];
   private int maxIndex;
   private boolean bonusMode;
   private int endingPhase;
   private int endingStep;
   private int countdown;
   private int animFrame;
   private byte[] bytesA = new byte[12];
   private boolean[] flagsB = new boolean[12];
   private byte[] bytesB = new byte[12];
   private short[] fxColumn = new short[12];
   private boolean[] burstActive = new boolean[12];
   private short[] burstX = new short[12];
   private byte[] burstRow = new byte[12];
   private byte[] burstVariant = new byte[12];
   /**
    * Starts as 2 by 2, but in stage 6 resetState replaces it with a 5 by gridSize grid.
    */
   private boolean[][] cellDone = new boolean[2][2];
   private int gridSize;
   private byte[] blinkTimer = new byte[2];
   private byte[] bufferB = new byte[2];
   private int currentStage;
   private int baseScore;
   private int bonusCount;
   private int accuracyValue;
   private int elapsedSeconds;
   private int combo2;
   private int[] rowScores = new int[3];
   private int bufferSize;
   private int scrollSpeed;
   private boolean finished;
   private boolean endingShown;
   private int endingDelay;
   private boolean bonusDone;
   private int animFrame2;
   private int playerX;
   private int playerY;
   private int beatSlot;
   private int cursorRow;
   private int frame;
   private int menuPhase;
   private GameHost sound;
   private LoadingCanvas keys2;

   /**
    * keepScroll is read only when bonusCount is positive. With no bonus, scrollSpeed is always
    * zeroed and the longer ending (endingDelay 6, endingPhase 1) starts with a message.
    */
   private void restart(boolean keepScroll) {
      if (bonusCount > 0) {
         finished = true;
         endingDelay = 3;
         if (!keepScroll) {
            scrollSpeed = 0;
         }
         combo3 = 0;
         blinking = true;
         sound.playEffect(15, false);
      } else {
         endingDelay = 6;
         endingPhase = 1;
         endingStep = 0;
         finished = true;
         endingShown = true;
         showMessage(0, 0);
         scrollSpeed = 0;
         combo3 = 0;
      }
      // Both branches reach this, so controls are held for 10 after any restart.
      sound.holdControls(10);
   }

   /**
    * The player spans playerX-12 to playerX+12 and the column spans column to column+32, with
    * strict bounds at both ends. For example, playerX 50 and column 30 give a left edge of 38,
    * which lies inside 30..62, so the result is true. With playerX 42, the left edge 30 equals
    * column and fails, but the right edge 54 passes. Returns false at once when verifyChecksum19
    * is true.
    */
   private boolean isCollidingAt(int column) {
      Object o = null;
      if (LoadingCanvas.verifyChecksum19()) {
         return false;
      }
      if (playerX - 12 > column && playerX - 12 < column + 32 || playerX + 12 > column && playerX + 12 < column + 32) {
         return true;
      }
      return false;
   }

   /**
    * Each array is nulled before it is rebuilt, so the old arrays are unreferenced when System.gc
    * runs at the end. rowScores is cleared in place instead. cellDone, bufferB and blinkTimer are
    * left as they were unless the stage is 6.
    */
   private void resetState() {
      bonusCounts = null;
      cursorY = null;
      effectY = null;
      cursorPos = null;
      slotActive = null;
      bonusActive = false;
      bonusState = 0;
      bonusX = null;
      bonusY = null;
      bonusType = 0;
      flags3 = null;
      baseX = null;
      markerRow = null;
      bytesA = null;
      flagsB = null;
      bytesB = null;
      fxColumn = null;
      burstActive = null;
      burstX = null;
      burstRow = null;
      burstVariant = null;
      enemyAlive = null;
      enemyType = null;
      enemyX = null;
      enemyDirection = null;
      enemyDir = null;
      itemActive = null;
      itemKinds = null;
      delays = null;
      bulletActive = null;
      bulletX = null;
      bulletType = null;
      explosionActive = null;
      explosionX = null;
      explosionFrame = null;
      bonusSlotActive = null;
      bonusSpriteIndex = null;
      bonusSlotIndex = null;
      flags = null;
      itemLabels = null;
      itemValues = null;
      itemColors = null;
      combo3 = 0;
      bonusCounts = new int[3];
      cursorY = new int[3];
      effectY = new int[3];
      cursorPos = new int[3];
      slotActive = new boolean[3];
      blink = false;
      countdown2 = 0;
      offsetY = 0;
      bonusX = new int[4];
      bonusY = new int[4];
      flags3 = new boolean[3];
      baseX = new int[3];
      markerRow = new int[3];
      bytesA = new byte[12];
      flagsB = new boolean[12];
      bytesB = new byte[12];
      fxColumn = new short[12];
      burstActive = new boolean[12];
      burstX = new short[12];
      burstRow = new byte[12];
      burstVariant = new byte[12];
      bonusSlotActive = new boolean[6];
      bonusSpriteIndex = new int[6];
      bonusSlotIndex = new int[6];
      flags = new boolean[10];
      itemLabels = new String[10];
      itemValues = new int[10];
      itemColors = new int[10];
      enemyAlive = new boolean[10];
      enemyType = new byte[10];
      enemyX = new int[10];
      enemyDirection = new byte[10];
      enemyDir = new byte[10];
      itemActive = new boolean[6];
      itemKinds = new byte[6];
      delays = new int[6];
      bulletActive = new boolean[6];
      bulletX = new int[6];
      bulletType = new byte[6];
      explosionActive = new boolean[6];
      explosionX = new int[6];
      explosionFrame = new byte[6];
      dirty = false;
      blinking = false;
      bonusTimer = 0;
      finished = false;
      endingShown = false;
      endingDelay = 0;
      menuPhase = 0;
      frame = 0;
      beatSlot = 6;
      cursorRow = 6;
      playerY = 114;
      // beatSlot must be set first. With beatSlot 6 this gives 32 + 18 = 50.
      playerX = 32 + beatSlot * 3;
      // Depends on animFrame having been set before this call, since resetState never assigns it.
      maxIndex = animFrame - 1;
      countdown = 0;
      combo2 = 0;
      elapsedSeconds = 0;
      accuracyValue = 3;
      flashing = false;
      bonusMode = false;
      hasSelection = false;
      currentLevel = 0;
      rowScores[0] = 0;
      rowScores[1] = 0;
      rowScores[2] = 0;
      baseScore = 0;
      bonusCount = 0;
      bonusDone = false;
      animFrame2 = 60;
      // stage 6 switches to bonus mode with a larger grid and half the lives
      if (currentStage == 6) {
         bonusMode = true;
         cellDone = null;
         bufferB = null;
         blinkTimer = null;
         // The old grids are nulled and collected before the larger ones are allocated, so both
         // sets need not fit in memory at once.
         System.gc();
         cellDone = new boolean[5][gridSize];
         bufferB = new byte[bufferSize];
         blinkTimer = new byte[bufferSize];
         setLevel(3);
         // Integer division rounds down: 5 lives become 2, and 1 life becomes 0.
         lives /= 2;
      }
      System.gc();
   }

   /**
    * Sets the shared KeyInput.frameDelay to 10, then requests image 4, images 31 through 59 and
    * 130 through 150 inclusive (29 and 21 images), and sounds 7 and 0.
    */
   private void configureKeys() {
      int delayValue = 10;
      KeyInput.frameDelay = 10;
      keys2.requestImage(4);
      int i;
      for (i = 31; i <= 59; i++) {
         keys2.requestImage(i);
      }
      for (i = 130; i <= 150; i++) {
         keys2.requestImage(i);
      }
      keys2.requestSound(7);
      keys2.requestSound(0);
   }
}
