/*
 * Runs a J2ME game screen as a per-frame state machine. update() switches on gameMode to load
 * resources, run the menus, or run gameplay through tick(), and returns whether the host should
 * keep running, exit, or pause. Loading never stops the frame loop after startup: resources are
 * requested from the LoadingCanvas held in keys2, and advance() is polled until it returns 1. The
 * menus are selected by nextState, and they all share cursor, endingPhase and endingStep, the last
 * two acting as slide and rotation counters. initGame() must run first, because it fetches the
 * singletons every other method uses.
 */
package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * One instance owns the whole menu flow, and its methods talk to each other only through these
 * fields. When changing one mode or state variable, keep gameMode, subState and nextState
 * consistent with the resources that have been requested.
 */
public final class GameScreen extends ScreenBase {

    /**
     * Cleared at the start of every update(). pause() opens the in-game menu only while this is
     * true and no ending is shown.
     */
    private boolean active = false;
    /**
     * Set when the carousel music starts in menu state 9, and cleared when a stage starts or the
     * carousel returns to the title. resume() replays the last track only while it is set.
     */
    private boolean musicOn = false;
    private int fadeCounter = 0;
    private int delay = 0;
    private final int[][] stageSpriteIds = {
            {210, 212}, {210, 214}, {210, 216},
            {218, 220}, {222, 224}, {210, 214},
            {218, 220, 222, 224, 210, 214},
            {226, 220}
    };
    /**
     * Once the confirm menu (state 8) sets this, every later update() returns 1.
     */
    private boolean finished2 = false;
    /**
     * Makes update() return 2, unless finished2 is also set, which takes precedence.
     */
    private boolean paused = false;
    /**
     * Holds the string ids last passed to showMessage, title id first.
     */
    private int[] menuArgs = new int[2];
    /**
     * Step within gameMode 0: 0 issues the load requests and 1 polls them until they finish.
     */
    private int subState;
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
    private boolean bonusActive;
    private boolean[] bonusSlotActive = new boolean[6];
    private int[] bonusSpriteIndex = new int[6];
    private int[] bonusSlotIndex = new int[6];
    private boolean blinking;
    private boolean flashing;
    private byte direction;
    private int[] bonusX = new int[4];
    private int[] bonusY = new int[4];
    private byte bonusType;
    private int bonusTimer;
    private boolean[] enemyAlive = new boolean[10];
    private byte[] enemyType = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] enemyDirection = new byte[10];
    private byte[] enemyDir = new byte[10];
    private boolean[] itemActive = new boolean[6];
    private byte[] itemType = new byte[6];
    private int[] delays = new int[6];
    private boolean[] bulletActive = new boolean[6];
    private int[] bulletX = new int[6];
    private byte[] bulletType = new byte[6];
    private boolean[] explosionActive = new boolean[6];
    private int[] explosionX = new int[6];
    private byte[] explosionFrame = new byte[6];
    private int baseSpeed;
    private int lives;
    private int combo;
    private int bias;
    private int barSpeed;
    private boolean barRising;
    private int ammo;
    private int barLevel;
    private int cursorKind;
    private boolean[] flags3 = new boolean[3];
    private int[] baseX = new int[3];
    private int[] markerRow = new int[3];
    /**
     * Horizontal offset of each of the eight carousel entries, recomputed every frame while
     * spinning is true.
     */
    private int[] rotX = new int[8];
    private int[] rotY = new int[8];
    /**
     * While true, updateMenu() recomputes rotX and rotY. It is cleared once the carousel comes to
     * rest.
     */
    private boolean spinning;
    private int maxIndex;
    private boolean bonusMode;
    /**
     * Quarter wave of 180 signed byte values, filled from data block 0. sine() mirrors and negates
     * it to cover a full 720-step cycle.
     */
    private int[] sineTable = new int[180];
    /**
     * Direction of the current menu animation (-1, 0 or 1), or the countdown for the title. When
     * it and endingStep are both zero, the menu is idle and reads keys.
     */
    private int endingPhase;
    /**
     * Remaining slide or rotation offset. The title counts it down from 240, the submenus from
     * ±240, and the carousel from 90, each ending at zero.
     */
    private int endingStep;
    private int menuIndex;
    private int carOffset;
    /**
     * Loaded from the CS preference. Carousel entries with an index above it ignore the start key.
     */
    private int checksum;
    private int chosenIndex;
    private int countdown;
    private int animFrame;
    private Image backImage;
    private int bgOffset;
    private byte[] bytesA = new byte[12];
    private boolean[] flagsB = new boolean[12];
    private byte[] bytesB = new byte[12];
    private short[] fxColumn = new short[12];
    private boolean[] burstActive = new boolean[12];
    private short[] burstX = new short[12];
    private byte[] burstRow = new byte[12];
    private byte[] burstVariant = new byte[12];
    private int[] columnCount = new int[5];
    private byte[][] columnKind = new byte[2][2];
    private short[][] columnPosX = new short[2][2];
    private int[] hiScores = new int[5];
    private short[][] cellX = new short[2][2];
    private boolean[][] cellDone = new boolean[2][2];
    private int gridSize;
    private int mapHeight;
    private byte[] blinkTimer = new byte[2];
    private byte[] bufferB = new byte[2];
    private byte[] gateTypes = new byte[2];
    private short[] gateXs = new short[2];
    private byte[] gateWidths = new byte[2];
    private byte[] gateHeights = new byte[2];
    private byte[] gateFlags = new byte[2];
    private boolean[] gateOpen = new boolean[2];
    private byte[] gateSpeeds = new byte[2];
    /**
     * Carousel index chosen when play starts.
     */
    private int currentStage;
    private int elapsed;
    private int baseScore;
    /**
     * Loaded from preferences S0 to S7, defaulting to 0 when a key is absent.
     */
    private int[] amounts = new int[8];
    /**
     * Loaded from preferences T0 to T7, defaulting to 0.
     */
    private int[] bestTimes = new int[8];
    private int bonusCount;
    private int accuracyValue;
    private int elapsedSeconds;
    private int combo2;
    private int[] scroll = new int[3];
    private int bufferSize;
    private int bestTime;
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
    private int cursorCol;
    private int focus;
    private int comboCount;
    private int[] bonusX2;
    private int[] bonusY2;
    private boolean[] bonusVisible;
    private int bulletSpeedAtFire;
    /**
     * Selects which menu screen updateMenu() runs while gameMode is 1.
     */
    private int nextState;
    /**
     * Set to 30 when a stage is started from the carousel.
     */
    private int gameState;
    private int menuPhase;
    /**
     * Highlighted entry of whichever menu is active. Each menu sets or restores it on entry and on
     * exit.
     */
    private int cursor;
    /**
     * Counts every update() call, whatever the mode.
     */
    private int frame;
    /**
     * 0 loads resources, 1 runs menus through updateMenu(), and 2 runs gameplay through tick().
     */
    private int gameMode;
    private int jumpCounter;
    private int fallCounter;
    private int holdCounter;
    private int hitTimer;
    private int deathTimer;
    private int activeCount;
    private int[] bestScores = new int[5];
    private int goalX;
    private int goalY;
    private int stepB;
    private int distance;
    private int coins;
    private int keys;
    private int bonusA = 0;
    private int animX = 0;
    private int animY = 0;
    private int animZ = 0;
    private int animW = 0;
    private long bonusTimerLong = 0;
    private long bonusTimerLong2 = 0;
    private int bonusCount2 = 0;
    private static Random random = new Random();

    private GameHost sound;

    private Renderer renderer;

    private RecordStorage preferences;

    private LoadingCanvas keys2;

    /**
     * Fetches the four singletons, queues strings 0 to 7 and images 0 and 32, and spins on
     * advance() until they are ready. It then loads string 10. Unlike the later loading steps,
     * this blocks the caller, so it must run before the first update().
     */
    public final void initGame() {
        this.preferences = RecordStorage.getInstance();
        this.keys2 = LoadingCanvas.getInstance();
        this.renderer = Renderer.getInstance();
        this.sound = GameHost.getInstance();
        for (int i = 0; i <= 7; i++) {
            this.keys2.loadString(i);
        }
        this.keys2.requestImage(0);
        this.keys2.requestImage(32);
        // Block until the initial resources have finished loading.
        while (this.keys2.advance() != 1) {
        }
        this.keys2.loadString(10);
    }

    /**
     * Advances one frame and returns 1 when the confirm menu has ended the screen, 2 when paused
     * is set, and 0 otherwise. The mode handlers only change fields; the return value is read from
     * finished2 and paused after they run.
     */
    public final int update() {
        this.active = false;
        switch (this.gameMode) {
            case 0:
                switch (this.subState) {
                    case 0:
                        // Starts the full load: it stops music, frees everything, then queues data
                        // block 0, images 0 to 59, 85, 86, 92 and 95 to 105, and sound 7. The
                        // requests are only queued here; subState 1 waits for them on later
                        // frames.
                        this.sound.stopMusic();
                        showMessage(0, 0);
                        releaseResources();
                        keyInput.frameDelay = 10;
                        this.keys2.requestData(0);
                        for (int i = 0; i <= 59; i++) {
                            this.keys2.requestImage(i);
                        }
                        this.keys2.requestImage(85);
                        this.keys2.requestImage(86);
                        this.keys2.requestImage(92);
                        for (int i = 95; i <= 105; i++) {
                            this.keys2.requestImage(i);
                        }
                        this.keys2.requestSound(7);
                        // Set now so the carousel computes its positions on its first active
                        // frame.
                        this.spinning = true;
                        this.subState = 1;
                        break;
                    case 1:
                        // Polled once per frame, so the screen keeps updating while loading
                        // continues.
                        if (this.keys2.advance() == 1) {
                            byte[] sineBytes = this.keys2.getBlock(0);
                            for (int i = 0; i < 180; i++) {
                                // The cast keeps each entry signed, in -128..127. Callers scale a
                                // product by >> 7, which uses the value as a fraction of 128.
                                this.sineTable[i] = (byte) sineBytes[i];
                            }
                            // Both counters start at 240 so the title's slide-in animation of menu
                            // state 0 runs before input is read.
                            this.endingPhase = 240;
                            this.endingStep = 240;
                            // The preference reads below default to 0, so a first run has CS 0 and
                            // zeroed score and time tables.
                            this.checksum = this.preferences.getInt("CS", 0);
                            for (int i = 0; i < 8; i++) {
                                this.amounts[i] = this.preferences.getInt("S" + i, 0);
                            }
                            for (int i = 0; i < 8; i++) {
                                this.bestTimes[i] = this.preferences.getInt("T" + i, 0);
                            }
                            showMessage(2, 0);
                            // Hands control to updateMenu() on the title screen. Later frames no
                            // longer enter this branch.
                            this.gameMode = 1;
                            this.nextState = 0;
                            keyInput.frameDelay = 10;
                            break;
                        }
                        break;
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                tick();
                break;
        }
        this.frame++;
        if (this.finished2) {
            return 1;
        }
        if (!this.paused) {
            return 0;
        }
        return 2;
    }

    /**
     * Opens the in-game menu only when active is set and no ending is shown. Music is stopped and
     * controls enabled in every case, so a pause during the menus only silences them.
     */
    public final void pause() {
        if (this.active && !this.endingShown) {
            this.menuPhase = 1;
            this.cursor = 0;
            showMessage(2, 3);
        }
        this.sound.stopMusic();
        this.sound.enableControls();
    }

    /**
     * Restarts the last track only if the carousel music was meant to be playing.
     */
    public final void resume() {
        if (this.musicOn) {
            this.sound.replayLast();
        }
    }

    /**
     * Drops every image id from 0 to 227, sound ids 0 to 16 and data ids 0 to 7, plus the back
     * image. It then re-queues images 0 and 32, the same two initGame() loads, so they are
     * requested again after every full release. The gc call only asks the VM to reclaim the freed
     * objects.
     */
    private void releaseResources() {
        LoadingCanvas loadingCanvas = this.keys2;
        for (int i = 0; i < 228; i++) {
            loadingCanvas.releaseImage(i);
        }
        for (int i = 0; i < 17; i++) {
            loadingCanvas.releaseSound(i);
        }
        for (int i = 0; i < 8; i++) {
            loadingCanvas.releaseData(i);
        }
        if (this.backImage != null) {
            this.backImage = null;
        }
        this.keys2.requestImage(0);
        this.keys2.requestImage(32);
        System.gc();
    }

    /**
     * Records both ids in menuArgs, then looks up their strings in keys2 and passes them to
     * keyInput.showMessage, so the strings must already be loaded.
     */
    private void showMessage(int titleId, int subtitleId) {
        this.menuArgs[0] = titleId;
        this.menuArgs[1] = subtitleId;
        String title = this.keys2.getString(this.menuArgs[0]);
        String subtitle = this.keys2.getString(this.menuArgs[1]);
        String titleCopy = title;
        keyInput.showMessage(title, subtitle);
    }

    // Looks up a 720-step period wave from the quarter table of 180 entries.
    private int sine(int angle) {
        int phase;
        if ((phase = angle % 720) < 180) {
            return this.sineTable[phase];
        } else if (phase < 360) {
            return this.sineTable[359 - phase];
        } else if (phase < 540) {
            return -this.sineTable[phase - 360];
        } else {
            return -this.sineTable[719 - phase];
        }
    }

    /**
     * Restarts the mode 0 loading sequence, so returning to the title re-releases and re-requests
     * all resources on the next update.
     */
    private void resetToTitle() {
        this.gameMode = 0;
        this.subState = 0;
        this.nextState = 1;
        this.cursor = 0;
        showMessage(0, 0);
    }

    private void updateMenu() {
        switch (this.nextState) {
            case 0:
                // Once the title slide-in has finished, the frame delay drops to 80. It stays
                // there, because both counters remain zero afterwards.
                if (this.endingPhase == 0 && this.endingStep == 0) {
                    keyInput.frameDelay = 80;
                }
                // With the slide done, only key 48 is read. It opens the main menu at entry 0 and
                // plays sound 7.
                if (this.endingStep == 0) {
                    if (keyInput.isKeyPressed(48)) {
                        this.nextState = 1;
                        this.cursor = 0;
                        showMessage(2, 3);
                        this.sound.play(7, false);
                        return;
                    }
                    return;
                }
                // endingPhase counts down first and endingStep only after it reaches zero, 20 per
                // frame each. From 240 and 240 that takes 12 frames plus 12 frames.
                if (this.endingPhase != 0) {
                    this.endingPhase -= 20;
                    if (this.endingPhase < 0) {
                        this.endingPhase = 0;
                    }
                }
                if (this.endingPhase == 0) {
                    this.endingStep -= 20;
                    if (this.endingStep < 0) {
                        this.endingStep = 0;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Keys are read only when no slide is running, so presses during the 8-frame slide
                // are ignored.
                if (this.endingPhase == 0 && this.endingStep == 0) {
                    if (keyInput.isKeyPressed(64)) {
                        this.nextState = 0;
                        this.cursor = 0;
                        showMessage(2, 0);
                        return;
                    } else if (keyInput.isKeyPressed(48)) {
                        switch (this.cursor) {
                            case 0:
                                // Frees everything, reconfigures keys, and waits in state 9 for
                                // the loads that configureKeys() is expected to queue.
                                releaseResources();
                                configureKeys();
                                this.nextState = 9;
                                showMessage(0, 0);
                                break;
                            case 1:
                                showMessage(0, 3);
                                this.nextState = 3;
                                break;
                            case 2:
                                showMessage(0, 0);
                                this.paused = true;
                                break;
                            case 3:
                                showMessage(2, 3);
                                this.nextState = 5;
                                break;
                            case 4:
                                showMessage(0, 3);
                                // Text pages: string 8 or 9 is loaded and laid out by the renderer
                                // before state 6 or 7 shows it. That state releases both strings
                                // when it exits.
                                this.keys2.loadString(8);
                                this.renderer.setText(8, 180, 165);
                                this.nextState = 6;
                                break;
                            case 5:
                                showMessage(0, 3);
                                this.keys2.loadString(9);
                                this.renderer.setText(9, 180, 165);
                                this.nextState = 7;
                                break;
                            case 6:
                                showMessage(2, 3);
                                this.nextState = 8;
                                break;
                        }
                        // Every confirmed choice resets the cursor and plays sound 7, so each
                        // submenu starts at its first entry.
                        this.cursor = 0;
                        this.sound.play(7, false);
                        return;
                    } else {
                        if (keyInput.isKeyPressed(2)) {
                            // Cursor runs 0..6 with entry 2 never selectable. For example, from 3
                            // going up it lands on 1, and from 0 going up it wraps to 6.
                            this.cursor--;
                            // Entry 2 is skipped in this menu.
                            if (this.cursor == 2) {
                                this.cursor--;
                            }
                            // Starts a downward slide from -240. The code below adds 30 a frame,
                            // so the slide ends after 8 frames.
                            this.endingPhase = -1;
                            this.endingStep = -240;
                            if (this.cursor < 0) {
                                this.cursor = 6;
                                return;
                            }
                            return;
                        } else if (keyInput.isKeyPressed(8)) {
                            // From 1 going down it skips to 3, and from 6 it wraps to 0.
                            this.cursor++;
                            if (this.cursor == 2) {
                                this.cursor++;
                            }
                            this.endingPhase = 1;
                            this.endingStep = 240;
                            if (this.cursor > 6) {
                                this.cursor = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                }
                // Moves endingStep toward zero by 30 a frame in the direction of endingPhase. When
                // it reaches or passes zero, both counters are zeroed and input resumes.
                this.endingStep -= this.endingPhase * 30;
                if (this.endingPhase > 0) {
                    if (this.endingStep <= 0) {
                        this.endingStep = 0;
                        this.endingPhase = 0;
                        return;
                    }
                    return;
                } else if (this.endingStep >= 0) {
                    this.endingStep = 0;
                    this.endingPhase = 0;
                    return;
                } else {
                    return;
                }
            case 2:
                // A new carousel step starts only after the previous one has run out. Holding the
                // key keeps chaining 90-step rotations, because endingStep falls 90, 70, 50, 30,
                // 10, -10 over five frames.
                if (this.endingStep <= 0) {
                    if (keyInput.isKeyDown(1)) {
                        this.cursor--;
                        this.endingPhase = -1;
                        this.endingStep = 90;
                        if (!this.spinning) {
                            this.spinning = true;
                        }
                        if (this.cursor < 0) {
                            this.cursor = 7;
                        }
                    } else if (keyInput.isKeyDown(4)) {
                        this.endingPhase = 1;
                        this.endingStep = 90;
                        if (!this.spinning) {
                            this.spinning = true;
                        }
                        this.cursor++;
                        if (7 < this.cursor) {
                            this.cursor = 0;
                        }
                    } else {
                        this.endingPhase = 0;
                        this.endingStep = 0;
                    }
                }
                if (this.spinning) {
                    // Place the eight entries around the rotating carousel.
                    for (int i = 0; i < 8; i++) {
                        // Each entry sits 90 of the 720 steps apart, so the eight entries span a
                        // full cycle. Adding 180 gives the Y term a quarter-cycle shift. The >> 7
                        // scaling turns table value 127 times 50 into 49. Forward rotation counts
                        // endingStep down toward each entry's slot, while reverse uses 90 -
                        // endingStep to run the same offsets the other way.
                        if (this.endingPhase >= 0) {
                            this.rotX[i] = (sine((this.endingStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((this.endingStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                            this.rotY[i] = sine((this.endingStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                        } else {
                            this.rotX[i] = (sine((90 - this.endingStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((90 - this.endingStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                            this.rotY[i] = sine((90 - this.endingStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                        }
                    }
                }
                // When the carousel is at rest, key 48 starts the highlighted stage only if its
                // index does not exceed checksum. Switching gameMode to 2 makes update() call
                // tick() from the next frame on.
                if (this.endingPhase == 0) {
                    this.spinning = false;
                    if (keyInput.isKeyPressed(48)) {
                        if (this.cursor <= this.checksum) {
                            this.musicOn = false;
                            this.gameMode = 2;
                            this.gameState = 30;
                            this.currentStage = this.cursor;
                            this.sound.stopMusic();
                            this.sound.play(7, false);
                            return;
                        }
                        return;
                    } else if (keyInput.isKeyPressed(64)) {
                        this.musicOn = false;
                        resetToTitle();
                        return;
                    } else {
                        return;
                    }
                }
                // Reached only mid-rotation. It shrinks the remaining step until the check at the
                // top of this state runs again.
                this.endingStep -= 20;
                return;
            case 3:
                // Nine pages are indexed 0..8, and the cursor wraps at both ends.
                if (this.endingPhase == 0) {
                    if (keyInput.isKeyPressed(8)) {
                        this.cursor++;
                        if (this.cursor > 8) {
                            this.cursor = 0;
                        }
                        this.endingPhase = 1;
                        return;
                    } else if (keyInput.isKeyPressed(2)) {
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = 8;
                        }
                        this.endingPhase = -1;
                        return;
                    } else if (keyInput.isKeyPressed(64)) {
                        // Returns to the main menu with the cursor on the entry that opened this
                        // screen.
                        this.nextState = 1;
                        this.cursor = 1;
                        this.endingPhase = 0;
                        this.endingStep = 0;
                        showMessage(2, 3);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Slides 20 a frame until endingStep reaches ±240 (12 frames), then zeroes
                    // both counters so the page accepts keys again.
                    if (this.endingPhase > 0) {
                        this.endingStep -= 20;
                    } else {
                        this.endingStep += 20;
                    }
                    if (this.endingStep >= 240) {
                        this.endingStep = 0;
                        this.endingPhase = 0;
                    }
                    if (this.endingStep <= -240) {
                        this.endingStep = 0;
                        this.endingPhase = 0;
                        return;
                    }
                    return;
                }
            case 5:
                // handleOptions() returns true only on key 64. The menu then resumes on entry 3,
                // which opened it.
                if (handleOptions()) {
                    this.cursor = 3;
                    this.nextState = 1;
                    showMessage(2, 3);
                    return;
                }
                return;
            case 6:
            case 7:
                // Held keys scroll the text continuously instead of once per press.
                if (keyInput.isKeyDown(4)) {
                    this.renderer.scrollDown();
                    return;
                } else if (keyInput.isKeyDown(1)) {
                    this.renderer.scrollUp();
                    return;
                } else if (keyInput.isKeyPressed(64)) {
                    this.renderer.clearLines();
                    // nextState is 6 or 7 here, so the cursor returns to main menu entry 4 or 5,
                    // whichever opened the page.
                    this.cursor = this.nextState - 2;
                    this.nextState = 1;
                    this.keys2.releaseString(8);
                    this.keys2.releaseString(9);
                    showMessage(2, 3);
                    return;
                } else {
                    return;
                }
            case 8:
                if (this.endingPhase == 0 && this.endingStep == 0) {
                    // Keys 2 and 8 both toggle the two-entry cursor; only the slide direction
                    // differs.
                    if (keyInput.isKeyPressed(2)) {
                        this.cursor++;
                        this.cursor %= 2;
                        this.endingPhase = -1;
                        this.endingStep = -240;
                        return;
                    } else if (keyInput.isKeyPressed(8)) {
                        this.cursor++;
                        this.cursor %= 2;
                        this.endingPhase = 1;
                        this.endingStep = 240;
                        return;
                    } else if (keyInput.isKeyPressed(48) && this.cursor == 1) {
                        this.finished2 = true;
                        return;
                    } else if (keyInput.isKeyPressed(64) || (keyInput.isKeyPressed(48) && this.cursor == 0)) {
                        this.cursor = 6;
                        this.nextState = 1;
                        showMessage(2, 3);
                        return;
                    } else {
                        return;
                    }
                }
                // Moves endingStep toward zero by 20 a frame, finishing a ±240 slide in 12 frames.
                this.endingStep -= this.endingPhase * 20;
                if (this.endingPhase > 0) {
                    if (this.endingStep <= 0) {
                        this.endingStep = 0;
                        this.endingPhase = 0;
                        return;
                    }
                    return;
                } else if (this.endingStep >= 0) {
                    this.endingStep = 0;
                    this.endingPhase = 0;
                    return;
                } else {
                    return;
                }
            case 9:
                // Waits for the loads queued by menu entry 0. When they finish, it starts the
                // looping track 0 and precomputes the carousel positions so the first frame of
                // state 2 already has them.
                if (this.keys2.advance() == 1) {
                    keyInput.frameDelay = 100;
                    this.nextState = 2;
                    this.sound.playMusic(0, true);
                    for (int i = 0; i < 8; i++) {
                        this.rotX[i] = (sine((this.endingStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((this.endingStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                        this.rotY[i] = sine((this.endingStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                    }
                    showMessage(2, 3);
                    this.musicOn = true;
                    return;
                }
                return;
        }
    }

    private boolean handleOptions() {
        // Adding the length before the modulo keeps the cursor non-negative. With four channels,
        // -1 becomes 3.
        if (keyInput.isKeyPressed(1)) {
            this.cursor--;
            this.cursor = (this.cursor + GameHost.channelIds.length) % GameHost.channelIds.length;
        } else if (keyInput.isKeyPressed(4)) {
            this.cursor++;
            this.cursor = (this.cursor + GameHost.channelIds.length) % GameHost.channelIds.length;
        } else if (keyInput.isKeyPressed(48)) {
            // Each entry is identified by its value in GameHost.channelIds, not by its position,
            // so that array decides both the order and the set of options shown.
            switch (GameHost.channelIds[this.cursor]) {
                case 0:
                    this.sound.setBgmOn(!this.sound.isBgmOn());
                    break;
                case 1:
                    this.sound.setSfxOn(!this.sound.isSfxOn());
                    break;
                case 2:
                    // Step the volume down by 40, wrapping back to 100.
                    int volume = GameHost.getVolume() - 40;
                    if (volume < 0) {
                        volume = 100;
                    }
                    this.sound.setVolume(volume);
                    break;
                case 3:
                    this.sound.setVibrateOn(!this.sound.isVibrateOn());
                    break;
            }
        } else if (keyInput.isKeyPressed(64)) {
            return true;
        }
        return false;
    }

}
