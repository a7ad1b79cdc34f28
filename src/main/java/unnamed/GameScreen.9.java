/*
 * Holds the state of one game screen and the helpers that change it and draw it. setLevel resets
 * the per-run counters and picks values by level number. checkHits compares the player position
 * with a horizontally scrolling grid of cells and records each hit in a pool of effect slots.
 * shiftSlots ages a ten-entry list and closes the gaps it leaves. drawColumn tiles the background
 * layers by wrapping a position, and saveState writes the stored totals through RecordStorage.
 * Several groups of arrays are parallel and share one index.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ScreenBase {
   private boolean active = false;
   private int fadeCounter = 0;
   private int delay = 0;
   private boolean gameOver;
   private int[] cursorPos = new int[3];
   private boolean blink = false;
   private int countdown2;
   private int offsetY;
   /**
    * flags, itemLabels, itemValues and itemColors form one ten-slot list, where flags marks the
    * slots in use.
    */
   private boolean[] flags = new boolean[10];
   private String[] itemLabels = new String[10];
   private int[] itemValues = new int[10];
   private int[] itemColors = new int[10];
   private int baseSpeed;
   private int lives;
   private int combo;
   private int bias;
   private boolean barRising;
   private int ammo;
   private int barLevel;
   private int cursorKind;
   private boolean[] flags3 = new boolean[3];
   private int[] baseX = new int[3];
   private int[] markerRow = new int[3];
   private int checksum;
   /**
    * bytesA, flagsB, bytesB and fxColumn form a twelve-slot effect pool, where flagsB marks the
    * claimed slots.
    */
   private byte[] bytesA = new byte[12];
   private boolean[] flagsB = new boolean[12];
   private byte[] bytesB = new byte[12];
   private short[] fxColumn = new short[12];
   private int[] hiScores = new int[5];
   /**
    * cellX and cellDone are indexed [row][cell], and checkHits reads hiScores[row] as the number
    * of cells it tests in that row.
    */
   private short[][] cellX = new short[2][2];
   private boolean[][] cellDone = new boolean[2][2];
   private int[] amounts = new int[8];
   private int[] bestTimes = new int[8];
   private int bonusCount;
   private int[] scroll = new int[3];
   private int scrollSpeed;
   private int playerX;
   private int playerY;
   private int goalY;
   private int stepB;
   private int distance;
   private int coins;
   private int keys;
   private static Random random = new Random();
   private GameHost sound;
   private Renderer renderer;
   private RecordStorage preferences;

   private void setScroll(int value, int offset) {
      // While blink is set, later calls change nothing. For example, value 50 gives countdown2 =
      // 32.
      if(!this.blink) {
         this.blink = true;
         this.offsetY = offset;
         this.countdown2 = value - 18;
      }

   }

   // Moves active slots along and drops expired ones, pulling later entries forward.
   private void shiftSlots(int start) {
      for(int slot = start; slot < 10; ++slot) {
         if(this.flags[slot]) {
            // Each call lowers the value by 3. An entry that starts at 0 reaches -18 on its sixth
            // call and is dropped. Slot 9 is only cleared, because there is no later entry to pull
            // into it.
            this.itemColors[slot] -= 3;
            if(this.itemColors[slot] < -15) {
               this.flags[slot] = false;
               if(slot < 9) {
                  this.flags[slot] = this.flags[slot + 1];
                  this.flags[slot + 1] = false;
                  this.itemValues[slot] = this.itemValues[slot + 1];
                  this.itemColors[slot] = this.itemColors[slot + 1];
                  this.itemLabels[slot] = this.itemLabels[slot + 1];
                  this.shiftSlots(slot + 1);
               }
            }
         }
      }

   }

   private void checkHits(int row) {
      for(int cell = 0; cell < this.hiScores[row]; ++cell) {
         // A cell must lie within the visible column window and left of the player, with its right
         // edge plus a speed margin past the player. For example, scroll[2] = -64 and cellX = 5
         // give a left edge of 96. With scrollSpeed 10 the right limit is 96 + 32 + 2 + 18 = 148.
         // The row test needs playerY > 45 for row 0 and playerY > 65 for row 1.
         if(!this.cellDone[row][cell] && this.cellX[row][cell] > -(this.scroll[2] / 32) - 2 && this.cellX[row][cell] < -(this.scroll[2] / 32) + 10 && (this.cellX[row][cell] << 5) + this.scroll[2] < this.playerX && (this.cellX[row][cell] << 5) + this.scroll[2] + 32 + this.scrollSpeed / 5 + 9 + 9 > this.playerX && ((row << 2) + 13) * 5 < this.playerY + 20) {
            int fx = 0;

            // Claim the first free effect slot for this hit.
            while(true) {
               // When all twelve slots are taken, no effect or sound starts, but the hit is still
               // counted and the cell marked done.
               if(fx >= 12) {
                  break;
               }

               if(!this.flagsB[fx]) {
                  this.flagsB[fx] = true;
                  this.fxColumn[fx] = this.cellX[row][cell];
                  this.bytesB[fx] = (byte)row;
                  this.bytesA[fx] = 0;
                  this.sound.playEffect(12, false);
                  break;
               }

               ++fx;
            }

            ++this.bonusCount;
            if(this.bonusCount > 99) {
               this.bonusCount = 99;
            }

            // Marking the cell done keeps the same cell from scoring again on later calls.
            this.cellDone[row][cell] = true;
         }
      }

   }

   private void drawColumn(Graphics graphics, int kind, int pos, int y) {
      if(kind == 7) {
         kind = 6;
      }

      // Kinds 1 to 3 tile with a period of 240. Kind 0 and kinds 4 and up tile with a period of
      // 480, with a region draw between the two frames.
      if(kind != 0 && kind < 4) {
         if(kind == 1 || kind == 2) {
            this.renderer.drawFrame(graphics, 130 + kind * 3, pos % 240, y, 20);
            this.renderer.drawFrame(graphics, 130 + kind * 3, 240 + pos % 240, y, 20);
         } else {
            this.renderer.drawFrame(graphics, 130 + kind * 3, pos % 240, y, 20);
            this.renderer.drawFrame(graphics, 130 + kind * 3, 240 + pos % 240, y, 20);
         }
      } else {
         this.renderer.drawFrame(graphics, 130 + kind * 3, pos % 480, y, 20);
         this.renderer.drawFrameRegion(graphics, 130 + kind * 3, 240 + pos % 480, y);
         this.renderer.drawFrame(graphics, 130 + kind * 3, 480 + pos % 480, y, 20);
      }

      // `%` binds tighter than `<<`, so the x value is (pos % 120) * 2. For example, pos 130 gives
      // x values of 20 and 260, which makes this layer repeat every 240 pixels.
      this.renderer.drawFrame(graphics, 131 + kind * 3, pos % 120 << 1, y, 20);
      this.renderer.drawFrame(graphics, 131 + kind * 3, 240 + (pos % 120 << 1), y, 20);
   }

   // Draws the text in the given outline colour on all eight sides, then in white on top.
   private void drawOutlinedText(Graphics graphics, String text, int x, int y, int red, int green, int blue, int extra1, int extra2, int extra3) {
      graphics.setColor(red, green, blue);
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x is the horizontal centre of the text.
      Renderer.drawTextScaled(graphics, text, x - 1, y - 1, 17);
      Renderer.drawTextScaled(graphics, text, x, y - 1, 17);
      Renderer.drawTextScaled(graphics, text, x + 1, y - 1, 17);
      Renderer.drawTextScaled(graphics, text, x - 1, y, 17);
      Renderer.drawTextScaled(graphics, text, x + 1, y, 17);
      Renderer.drawTextScaled(graphics, text, x - 1, y + 1, 17);
      Renderer.drawTextScaled(graphics, text, x, y + 1, 17);
      Renderer.drawTextScaled(graphics, text, x + 1, y + 1, 17);
      graphics.setColor(255, 255, 255);
      Renderer.drawTextScaled(graphics, text, x, y, 17);
   }

   private void setLevel(int level) {
      this.baseSpeed = 100;
      this.ammo = 160 + this.baseSpeed;
      this.barLevel = 40;
      int seed = random.nextInt();
      long time = LoadingCanvas.currentTime();

      // Math.abs turns a remainder of -1 into 1, so both signs of the sum choose one of the two
      // directions.
      if(Math.abs((seed + (int)time) % 2) == 0) {
         this.barRising = false;
      } else {
         this.barRising = true;
      }

      // Setting these arrays to null and then reallocating them gives fresh arrays filled with
      // zeros for the new run.
      this.flags3 = null;
      this.baseX = null;
      this.markerRow = null;
      System.gc();
      this.flags3 = new boolean[3];
      this.baseX = new int[3];
      this.markerRow = new int[3];
      this.goalY = 0;
      this.stepB = 0;
      this.distance = 0;
      this.coins = 0;
      this.keys = 0;
      // Level 6 and any number outside 0 to 7 match no branch, so bias, lives, combo and
      // cursorKind keep their earlier values.
      if(level == 0) {
         this.bias = 52 + 8;
         this.lives = 20;
         this.combo = 20;
         this.cursorKind = 0;
      } else if(level == 1) {
         this.bias = 59 + 8;
         this.lives = 20;
         this.combo = 20;
         this.cursorKind = 1;
      } else if(level == 2) {
         this.bias = 53 + 10;
         this.lives = 20;
         this.combo = 20;
         this.cursorKind = 2;
      } else if(level == 3) {
         this.bias = 59 + 8;
         this.lives = 20;
         this.combo = 20;
         this.cursorKind = 3;
      } else if(level == 4) {
         this.bias = 52 + 14;
         this.lives = 40;
         this.combo = 40;
         this.cursorKind = 4;
      } else if(level == 5) {
         this.bias = 59 + 8;
         this.lives = 40;
         this.combo = 40;
         this.cursorKind = 5;
      } else if(level == 7) {
         this.bias = 44 + 14;
         this.lives = 40;
         this.combo = 40;
         this.cursorKind = 7;
      }
   }

   private void saveState() {
      // The keys written are "CS", "S0" to "S7" and "T0" to "T7". save() runs only after all
      // seventeen values are set.
      this.preferences.setInt("CS", this.checksum);

      int i;
      for(i = 0; i < 8; ++i) {
         this.preferences.setInt((new StringBuffer()).append("S").append(i).toString(), this.amounts[i]);
      }

      for(i = 0; i < 8; ++i) {
         this.preferences.setInt((new StringBuffer()).append("T").append(i).toString(), this.bestTimes[i]);
      }

      this.preferences.save();
   }
}
