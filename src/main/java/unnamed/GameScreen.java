/*
 * Runs a J2ME game screen as a per-frame state machine. update() switches on gameMode to load
 * resources, run the menus, or run gameplay through tick(), and returns whether the host should
 * keep running, exit, or pause. Loading never stops the frame loop after startup: resources are
 * requested from the LoadingCanvas held in loader, and advance() is polled until it returns 1. The
 * menus are selected by menuScreen, and they all share cursor, animPhase and animStep, the last
 * two acting as slide and rotation counters. initGame() must run first, because it fetches the
 * singletons every other method uses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance owns the whole menu flow, and its methods talk to each other only through these
 * fields. When changing one mode or state variable, keep gameMode, subState and menuScreen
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
    /**
     * Pixel progress of the bar and band animations in scene 2; a value of 240 brings a sliding
     * element from its off-screen start to its resting place.
     */
    private int fadeCounter = 0;
    private int delay = 0;
    /**
     * Each row is indexed by currentStage for the 8 stages. Only stage 6 reads past the first two
     * entries of its row.
     */
    // sprite ids per stage: first entry faces one way, second the other
    private final int[][] stageSpriteIds = {
            {210, 212}, {210, 214}, {210, 216},
            {218, 220}, {222, 224}, {210, 214},
            {218, 220, 222, 224, 210, 214},
            {226, 220}
    };
    /**
     * Once the confirm menu (state 8) sets this, every later update() returns 1.
     */
    private boolean exitRequested = false;
    /**
     * Makes update() return 2, unless exitRequested is also set, which takes precedence.
     */
    private boolean paused = false;
    /**
     * Holds the string ids last passed to showMessage, title id first.
     */
    private int[] messageIds = new int[2];
    /**
     * Step within gameMode 0: 0 issues the load requests and 1 polls them until they finish.
     */
    private int subState;
    /**
     * Set by the countdown timer once it runs out. In the boss phase it sends the boss off screen
     * and stops projectiles from lowering bossHealth.
     */
    private boolean timeUp;
    // エンディング演出終了フラグ（キー入力待ち）
    private boolean endingFinished;
    /**
     * Strength of the beam in slot i: 0 is off, 1 is the single edge frame at either end of a
     * beam, and 2 is full. Any value above 0 harms the player and clears enemies.
     *
     * The five line arrays below share an index (0 to 2); beamLevel picks the depth row, and
     * beamStrength picks how the line is drawn.
     */
    private int[] beamStrength = new int[3];
    private int[] beamEndX = new int[3];
    /**
     * Screen y of the beam in slot i, where its line and sprite are drawn. The beam's hit test also
     * destroys enemies in its sub-lane whose x is below this value.
     */
    private int[] beamY = new int[3];
    /**
     * Vertical level of the beam in barLevel units (0 to 80). Dividing by 10 gives the enemy
     * sub-lane and dividing by 20 gives the player lane.
     */
    private int[] beamLevel = new int[3];
    private boolean[] beamActive = new boolean[3];
    private boolean sparkShown = false;
    private int sparkX;
    private int sparkY;
    /**
     * Floating combo labels. labelActive marks a used slot, labelTexts holds text such as "x3", and
     * labelBaseY holds the playerY at which the label was made.
     *
     * Labels for floating text share an index: labelActive enables an entry, and its y is labelBaseY
     * plus labelOffsetY; x is always playerX.
     *
     * labelActive, labelTexts, labelBaseY and labelOffsetY form one ten-slot list, where labelActive marks the
     * slots in use.
     */
    private boolean[] labelActive = new boolean[10];
    private String[] labelTexts = new String[10];
    private int[] labelBaseY = new int[10];
    private int[] labelOffsetY = new int[10];
    /**
     * Number of gates crashed through in a row above speed 20. It resets on slow tiles, on a
     * normal gate collision, when the speed snaps back to 20 and during endings.
     */
    private int crashCombo;
    /**
     * Post-hit grace flag. While it is set, enemies, beams and gates cannot hurt the player;
     * graceFrames counts its frames and clears it after 21 of them.
     */
    private boolean graceActive;
    private byte graceFrames;
    private boolean bossExploding;
    /**
     * Explosion sprites shown after the boss is beaten. bossExplosionSpot holds a random 0-15 index
     * and bossExplosionFrame the frame 0-3 before the slot frees itself.
     */
    private boolean[] bossExplosionActive = new boolean[6];
    private int[] bossExplosionFrame = new int[6];
    private int[] bossExplosionSpot = new int[6];
    /**
     * One-frame trigger, consumed near the end of updateGame. It starts the grace period and the
     * particle burst.
     */
    private boolean hitPending;
    private boolean particlesFlying;
    /**
     * Particle count captured from bonusCount when the burst starts. Values of 1 or less move one
     * particle and 4 or more move all four.
     */
    private byte particleCount;
    /**
     * Positions for the flashing sprites; only indices 0 to particleCount are drawn, never more than
     * four.
     */
    private int[] particleX = new int[4];
    private int[] particleY = new int[4];
    private byte particleFrame;
    private int spawnCount;
    /**
     * The enemy arrays are parallel: slot i in enemyAlive, enemyRow, enemyX, enemyToughness and
     * enemyHits describes one enemy, so all five must keep the same length of 10.
     *
     * Boss-phase enemies; enemyRow is used as the depth row the enemy is drawn on, and
     * enemyToughness selects one of the two sprite ids of the pair.
     */
    private boolean[] enemyAlive = new boolean[10];
    /**
     * Enemy sub-lane 0 to 8, taken from barLevel / 10 at spawn. The player lane it occupies is
     * enemyRow / 2.
     */
    private byte[] enemyRow = new byte[10];
    private int[] enemyX = new int[10];
    /**
     * Extra hits an enemy survives. A projectile kill needs enemyHits to exceed this, so a value of
     * 1 means two hits.
     */
    private byte[] enemyToughness = new byte[10];
    /**
     * Hits taken so far, counted upward by projectile hits.
     */
    private byte[] enemyHits = new byte[10];
    private boolean[] itemActive = new boolean[6];
    private byte[] itemRow = new byte[6];
    /**
     * Horizontal position of a dropped item, scrolled left at half the scroll speed.
     */
    private int[] itemX = new int[6];
    /**
     * Short burst sprites left where enemies die in the boss phase. enemyBurstX is the x position and
     * enemyBurstLane the lane; the frame lives in burstFrame.
     */
    private boolean[] enemyBurstActive = new boolean[6];
    private int[] enemyBurstX = new int[6];
    private byte[] enemyBurstLane = new byte[6];
    private boolean[] explosionActive = new boolean[6];
    private int[] explosionX = new int[6];
    /**
     * Copies the collected item's itemRow. The frame counter for these explosions lives in
     * fxFrame.
     */
    private byte[] explosionRow = new byte[6];
    /**
     * Remaining entrance slide of the boss. While it is nonzero, the attack patterns are skipped
     * and projectiles cannot lower bossHealth.
     */
    private int bossEntrance;
    /**
     * Boss hits remaining. It is lowered only by projectile hits on the boss and is halved when
     * the next form begins.
     */
    private int bossHealth;
    /**
     * Reference total for the half-health test bossHealth <= bossMaxHealth / 2. That test doubles barSpeed and
     * changes the spawn rules.
     */
    private int bossMaxHealth;
    private int bossYOffset;
    /**
     * Step of barLevel per frame: 2 normally, 4 at half health.
     */
    private int barSpeed;
    private boolean barRising;
    /**
     * Horizontal position of the boss. Enemies spawn at offsets of 0, 9 or 18 from it, and it
     * drifts right once the boss leaves.
     */
    private int bossX;
    /**
     * Vertical level of the boss, 0 to 80 (20 to 60 for kinds 0 and 1). Spawns and pattern steps
     * happen when it lands on a multiple of 20.
     */
    private int barLevel;
    /**
     * Attack pattern of the boss. Branches exist for 0 to 5 and 7.
     */
    private int attackKind;
    private boolean[] markerShown = new boolean[3];
    private int[] markerX = new int[3];
    /**
     * Row of marker k in barLevel units, a multiple of 20 for lane-aligned markers. The marker's x
     * is markerX[k] + markerRow[k] * 45 / 100.
     */
    private int[] markerRow = new int[3];
    /**
     * Horizontal offset of each of the eight carousel entries, recomputed every frame while
     * spinning is true.
     *
     * Per-slot offsets subtracted from the stage ring's base position on menu screen 2, indexed by
     * ring slot 0..7, so both arrays need eight entries.
     */
    private int[] rotX = new int[8];
    private int[] rotY = new int[8];
    /**
     * While true, updateMenu() recomputes rotX and rotY. It is cleared once the carousel comes to
     * rest.
     */
    private boolean spinning;
    /**
     * Scroll segments left before the boss phase. It is decremented each time scroll[2] passes the
     * end of a segment.
     */
    private int segmentsLeft;
    private boolean bossPhase;
    /**
     * Quarter wave of 180 signed byte values, filled from data block 0. sine() mirrors and negates
     * it to cover a full 720-step cycle.
     */
    private int[] sineTable = new int[180];
    /**
     * Direction of the current menu animation (-1, 0 or 1), or the countdown for the title. When
     * it and animStep are both zero, the menu is idle and reads keys.
     *
     * Both update methods use this counter with different meanings: the ending runs it from 0 to
     * 36, and the tutorial from 0 to 4.
     *
     * Direction of the current slide. Zero means idle. A positive value draws the neighbouring
     * entry 240 to the left and steps the cursor backwards, and a negative value does the
     * opposite. Scene code also reuses it as a step counter.
     */
    // 演出フェーズ
    private int animPhase;
    /**
     * Remaining slide or rotation offset. The title counts it down from 240, the submenus from
     * ±240, and the carousel from 90, each ending at zero.
     *
     * Horizontal shift added to the items that are sliding. Scene 20 multiplies it by 10 for its
     * closing and opening bars.
     */
    // フェーズ内ステップ
    private int animStep;
    /**
     * Step of the stage-intro sequence in scene 2, running from -1 to 4. Any other value draws
     * only the stage background.
     */
    private int introStep;
    private int introSlide;
    /**
     * Loaded from the CS preference. Carousel entries with an index above it ignore the start key.
     *
     * This is the furthest stage index unlocked, raised only in results phase 6.
     *
     * Highest stage index whose real icon and preview are shown; any stage above it gets frame 56
     * instead.
     */
    // 0より大きいとキーでスキップ可能
    private int unlockedStage;
    private int courseLength;
    private int courseProgress;
    private int segmentCount;
    private Image backImage;
    private int segmentLength;
    /**
     * Frame counter shared by the boss-phase explosions (indices 0-5) and the gate-phase fxActive
     * effects (0-11). The two phases never run in the same frame.
     *
     * fxFrame, fxActive, fxLane and fxColumn form a twelve-slot effect pool, where fxActive marks the
     * claimed slots.
     */
    private byte[] fxFrame = new byte[12];
    private boolean[] fxActive = new boolean[12];
    private byte[] fxLane = new byte[12];
    private short[] fxColumn = new short[12];
    private boolean[] burstActive = new boolean[12];
    /**
     * Gate column the burst came from. burstRow holds the lane, gatePositions / 2.
     */
    private short[] burstX = new short[12];
    private byte[] burstRow = new byte[12];
    private byte[] burstFrame = new byte[12];
    /**
     * Number of tiles in each of the five lanes. tileX[c][j] is a tile column, and
     * tileKind[c][j] + 1 becomes the hit code; both need at least five rows before the gate
     * phase runs.
     */
    private int[] tileCount = new int[5];
    private byte[][] tileKind = new byte[2][2];
    private short[][] tileX = new short[2][2];
    private int[] cellCount = new int[5];
    /**
     * cellX and cellDone are indexed [row][cell], and collectCells reads cellCount[row] as the number
     * of cells it tests in that row.
     */
    private short[][] cellX = new short[2][2];
    /**
     * Starts as 2 by 2, but in stage 6 resetState replaces it with a 5 by maxCellCount grid.
     */
    private boolean[][] cellDone = new boolean[2][2];
    private int maxCellCount;
    private int maxTileCount;
    /**
     * Frames a gate has waited on its current position. It is reallocated with gateHits at each
     * segment.
     */
    private byte[] gateWait = new byte[2];
    /**
     * Hits each gate has taken. A gate is destroyed once this exceeds gateTypes[g].
     */
    private byte[] gateHits = new byte[2];
    private byte[] gateTypes = new byte[2];
    /**
     * Gate column in 32-pixel tiles. Its screen x is (gateXs << 5) + scroll[2].
     */
    private short[] gateXs = new short[2];
    private byte[] gateLanes = new byte[2];
    private byte[] gateHeights = new byte[2];
    /**
     * A gate moves only when gateHeights[g] differs from gateFlags[g]. Otherwise it stays at its
     * gatePositions position.
     */
    private byte[] gateFlags = new byte[2];
    /**
     * Direction of a moving gate: false steps gatePositions down, true steps it up, flipping at 0 and
     * 8.
     */
    private boolean[] gateRising = new boolean[2];
    /**
     * Vertical position of a gate, 0 to 8. Even values sit on lane value / 2 and odd values are
     * between lanes.
     */
    private byte[] gatePositions = new byte[2];
    /**
     * Carousel index chosen when play starts.
     */
    private int currentStage;
    private int distanceTravelled;
    private int baseScore;
    /**
     * Loaded from preferences S0 to S7, defaulting to 0 when a key is absent.
     *
     * These are per-stage record totals. The matching packed tie-break value for each record is kept
     * in bestTimes.
     *
     * One score and one rating per stage, indexed 0..7. The totals page sums them only once index
     * 7 holds a positive score.
     */
    private int[] stageScores = new int[8];
    /**
     * Loaded from preferences T0 to T7, defaulting to 0.
     */
    private int[] bestTimes = new int[8];
    private int bonusCount;
    /**
     * Clear time shown on the result breakdown. Each part is drawn as two digits, so only values
     * 0..99 display in full.
     */
    private int timeMinutes;
    private int timeSeconds;
    private int timeHundredths;
    /**
     * These are the three scroll layer offsets, and they only ever decrease while scrolling.
     *
     * Parallax offsets. scroll[0] moves at a tenth of the speed, while scroll[1] and scroll[2]
     * move at full speed, and scroll[2] also positions tiles and gates.
     */
    private int[] scroll = new int[3];
    private int gateCount;
    /**
     * Grace frames after a speed tile. The speed holds until this drops below 15, then drifts by 1
     * per frame toward 20.
     */
    private int speedHold;
    /**
     * Pixels scrolled per frame. It is normally 20, clamped to 5-35 by tiles, and 0 during
     * endings.
     */
    private int scrollSpeed;
    private boolean finished;
    private boolean endingShown;
    private int endingDelay;
    private boolean goalReached;
    // 表示スプライト番号
    private int playerFrame;
    // キャラクターX座標
    private int playerX;
    private int playerY;
    /**
     * Player's vertical step 0 to 12. Lanes sit at multiples of 3 and three steps separate lanes.
     */
    private int laneStep;
    /**
     * Target step that laneStep glides toward one step per frame. It is updated whenever laneStep
     * lands on a multiple of 3.
     */
    private int targetStep;
    /**
     * Frames left in a jump. It is set to 17 and counted down; while it is nonzero, firing, lane
     * input and tile effects are off.
     */
    private int jumpFrames;
    /**
     * Height subtracted from playerY during a jump. It follows a symmetric table peaking at 20.
     */
    private int jumpHeight;
    /**
     * Firing cooldown. It is set to 3 on a shot, counted down each frame, and the projectile is
     * spawned when it reads 2.
     */
    private int fireCooldown;
    /**
     * Projectile x positions. Together with shotY and shotActive, it must hold at least five
     * entries before updateGame runs.
     */
    private int[] shotX;
    private int[] shotY;
    private boolean[] shotActive;
    /**
     * scrollSpeed at the moment of the last shot, shared by every projectile in flight.
     */
    private int shotSpeedAtFire;
    /**
     * Selects which menu screen updateMenu() runs while gameMode is 1.
     */
    private int menuScreen;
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
     *
     * Frame counter used for blinking, through (frame & 6), and for three-frame cycles, through
     * frame % 3.
     */
    // フレームカウンタ
    private int frame;
    /**
     * 0 loads resources, 1 runs menus through updateMenu(), and 2 runs gameplay through tick().
     */
    private int gameMode;
    // 車X座標
    private int carX;
    // 車Y座標
    private int carY;
    // 停止待ちカウンタ
    private int holdCounter;
    /**
     * Set together with animStep during the pose. They run from 10 to 50 in the tutorial and from
     * -10 to -50 in the ending, where companionX + 200 later becomes the character's stopping point.
     */
    private int companionX;
    private int companionY;
    private int activeCount;
    /**
     * Each slot is 0 when off and 1 to 4 while animating; a slot that passes 4 drops back to 0.
     *
     * Indexed by power-up type 0 to 4; a positive value picks that type's icon frame and zero
     * hides it.
     */
    // インジケータのアニメーションフレーム
    private int[] indicatorFrames = new int[5];
    // インジケータ点灯順の位置
    private int indicatorSequence;
    /**
     * Counts pattern steps of the current attack (bar passes or stops) until the threshold that
     * starts a beam.
     */
    private int patternCount;
    /**
     * Sub-stage of a beam attack. In kinds 4, 5 and 7, 0 is the blinking warning, 1 the beam and 2
     * the blinking cool-down; in kinds 2 and 3 it plays other roles.
     */
    private int attackStage;
    /**
     * Frame counter of an active beam. Frames 11 to 33 are live and anything past 38 ends the
     * beam.
     */
    private int beamFrame;
    /**
     * Frame counter of the blinking warning and cool-down stages. Even counts change the markers
     * and 16 ends the stage.
     */
    private int blinkCount;
    /**
     * Wind-down counter for beams after time-up or boss defeat. It drops each live beam to
     * strength 1, then 0, then removes it.
     */
    private int beamFade;
    /**
     * This is the current results or ending phase, from 0 to 13; 0 is also where it returns to after
     * leaving.
     *
     * Step of the result sequence in scene 3, running from 0 to 13. The four fields below hold the
     * separate slide distances that let its rows arrive at different times.
     */
    private int resultPhase = 0;
    /**
     * animX to animW are shared by all the results and ending phases, and each phase gives them its
     * own meaning.
     */
    private int animX = 0;
    private int animY = 0;
    private int animZ = 0;
    private int animW = 0;
    private long resultWaitStart = 0;
    private long resultWaitNow = 0;
    /**
     * This toggles between 0 and 1 so the scroll layers advance on alternate ticks.
     */
    private int scrollToggle = 0;
    /**
     * Shared generator. Each draw adds LoadingCanvas.currentTime() before the remainder is taken.
     */
    private static Random random = new Random();

    // サウンドインスタンス
    private GameHost sound;

    private Renderer renderer;

    private RecordStorage preferences;

    private LoadingCanvas loader;

    /**
     * Fetches the four singletons, queues strings 0 to 7 and images 0 and 32, and spins on
     * advance() until they are ready. It then loads string 10. Unlike the later loading steps,
     * this blocks the caller, so it must run before the first update().
     */
    public final void initGame() {
        this.preferences = RecordStorage.getInstance();
        this.loader = LoadingCanvas.getInstance();
        this.renderer = Renderer.getInstance();
        this.sound = GameHost.getInstance();
        for (int i = 0; i <= 7; i++) {
            this.loader.loadString(i);
        }
        this.loader.requestImage(0);
        this.loader.requestImage(32);
        // Block until the initial resources have finished loading.
        while (this.loader.advance() != 1) {
        }
        this.loader.loadString(10);
    }

    /**
     * Advances one frame and returns 1 when the confirm menu has ended the screen, 2 when paused
     * is set, and 0 otherwise. The mode handlers only change fields; the return value is read from
     * exitRequested and paused after they run.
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
                        KeyInput.frameDelay = 10;
                        this.loader.requestData(0);
                        for (int i = 0; i <= 59; i++) {
                            this.loader.requestImage(i);
                        }
                        this.loader.requestImage(85);
                        this.loader.requestImage(86);
                        this.loader.requestImage(92);
                        for (int i = 95; i <= 105; i++) {
                            this.loader.requestImage(i);
                        }
                        this.loader.requestSound(7);
                        // Set now so the carousel computes its positions on its first active
                        // frame.
                        this.spinning = true;
                        this.subState = 1;
                        break;
                    case 1:
                        // Polled once per frame, so the screen keeps updating while loading
                        // continues.
                        if (this.loader.advance() == 1) {
                            byte[] sineBytes = this.loader.getBlock(0);
                            for (int i = 0; i < 180; i++) {
                                // Each entry is signed, in -128..127. Callers scale a
                                // product by >> 7, which uses the value as a fraction of 128.
                                this.sineTable[i] = sineBytes[i];
                            }
                            // Both counters start at 240 so the title's slide-in animation of menu
                            // state 0 runs before input is read.
                            this.animPhase = 240;
                            this.animStep = 240;
                            // The preference reads below default to 0, so a first run has CS 0 and
                            // zeroed score and time tables.
                            this.unlockedStage = this.preferences.getInt("CS", 0);
                            for (int i = 0; i < 8; i++) {
                                this.stageScores[i] = this.preferences.getInt("S" + i, 0);
                            }
                            for (int i = 0; i < 8; i++) {
                                this.bestTimes[i] = this.preferences.getInt("T" + i, 0);
                            }
                            showMessage(2, 0);
                            // Hands control to updateMenu() on the title screen. Later frames no
                            // longer enter this branch.
                            this.gameMode = 1;
                            this.menuScreen = 0;
                            KeyInput.frameDelay = 10;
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
        if (this.exitRequested) {
            return 1;
        }
        if (!this.paused) {
            return 0;
        }
        return 2;
    }

    /**
     * Opens the in-game menu only when active is set and no ending is shown. Music is stopped and
     * vibration stopped in every case, so a pause during the menus only silences them.
     */
    public final void pause() {
        if (this.active && !this.endingShown) {
            this.menuPhase = 1;
            this.cursor = 0;
            showMessage(2, 3);
        }
        this.sound.stopMusic();
        this.sound.stopVibration();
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
        for (int i = 0; i < 228; i++) {
            this.loader.releaseImage(i);
        }
        for (int i = 0; i < 17; i++) {
            this.loader.releaseSound(i);
        }
        for (int i = 0; i < 8; i++) {
            this.loader.releaseData(i);
        }
        if (this.backImage != null) {
            this.backImage = null;
        }
        this.loader.requestImage(0);
        this.loader.requestImage(32);
        System.gc();
    }

    /**
     * Records both ids in messageIds, then looks up their strings in loader and passes them to
     * KeyInput.showMessage, so the strings must already be loaded.
     */
    private void showMessage(int titleId, int subtitleId) {
        this.messageIds[0] = titleId;
        this.messageIds[1] = subtitleId;
        String title = this.loader.getString(this.messageIds[0]);
        String subtitle = this.loader.getString(this.messageIds[1]);
        KeyInput.showMessage(title, subtitle);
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
        this.menuScreen = 1;
        this.cursor = 0;
        showMessage(0, 0);
    }

    private void updateMenu() {
        switch (this.menuScreen) {
            case 0:
                // Once the title slide-in has finished, the frame delay drops to 80. It stays
                // there, because both counters remain zero afterwards.
                if (this.animPhase == 0 && this.animStep == 0) {
                    KeyInput.frameDelay = 80;
                }
                // With the slide done, only key 48 is read. It opens the main menu at entry 0 and
                // plays sound 7.
                if (this.animStep == 0) {
                    if (KeyInput.isKeyPressed(48)) {
                        this.menuScreen = 1;
                        this.cursor = 0;
                        showMessage(2, 3);
                        this.sound.play(7, false);
                        return;
                    }
                    return;
                }
                // animPhase counts down first and animStep only after it reaches zero, 20 per
                // frame each. From 240 and 240 that takes 12 frames plus 12 frames.
                if (this.animPhase != 0) {
                    this.animPhase -= 20;
                    if (this.animPhase < 0) {
                        this.animPhase = 0;
                    }
                }
                if (this.animPhase == 0) {
                    this.animStep -= 20;
                    if (this.animStep < 0) {
                        this.animStep = 0;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Keys are read only when no slide is running, so presses during the 8-frame slide
                // are ignored.
                if (this.animPhase == 0 && this.animStep == 0) {
                    if (KeyInput.isKeyPressed(64)) {
                        this.menuScreen = 0;
                        this.cursor = 0;
                        showMessage(2, 0);
                        return;
                    } else if (KeyInput.isKeyPressed(48)) {
                        switch (this.cursor) {
                            case 0:
                                // Frees everything, reconfigures keys, and waits in state 9 for
                                // the loads that requestCarouselResources() is expected to queue.
                                releaseResources();
                                requestCarouselResources();
                                this.menuScreen = 9;
                                showMessage(0, 0);
                                break;
                            case 1:
                                showMessage(0, 3);
                                this.menuScreen = 3;
                                break;
                            case 2:
                                showMessage(0, 0);
                                this.paused = true;
                                break;
                            case 3:
                                showMessage(2, 3);
                                this.menuScreen = 5;
                                break;
                            case 4:
                                showMessage(0, 3);
                                // Text pages: string 8 or 9 is loaded and laid out by the renderer
                                // before state 6 or 7 shows it. That state releases both strings
                                // when it exits.
                                this.loader.loadString(8);
                                this.renderer.setText(8, 180, 165);
                                this.menuScreen = 6;
                                break;
                            case 5:
                                showMessage(0, 3);
                                this.loader.loadString(9);
                                this.renderer.setText(9, 180, 165);
                                this.menuScreen = 7;
                                break;
                            case 6:
                                showMessage(2, 3);
                                this.menuScreen = 8;
                                break;
                        }
                        // Every confirmed choice resets the cursor and plays sound 7, so each
                        // submenu starts at its first entry.
                        this.cursor = 0;
                        this.sound.play(7, false);
                        return;
                    } else {
                        if (KeyInput.isKeyPressed(2)) {
                            // Cursor runs 0..6 with entry 2 never selectable. For example, from 3
                            // going up it lands on 1, and from 0 going up it wraps to 6.
                            this.cursor--;
                            // Entry 2 is skipped in this menu.
                            if (this.cursor == 2) {
                                this.cursor--;
                            }
                            // Starts a downward slide from -240. The code below adds 30 a frame,
                            // so the slide ends after 8 frames.
                            this.animPhase = -1;
                            this.animStep = -240;
                            if (this.cursor < 0) {
                                this.cursor = 6;
                                return;
                            }
                            return;
                        } else if (KeyInput.isKeyPressed(8)) {
                            // From 1 going down it skips to 3, and from 6 it wraps to 0.
                            this.cursor++;
                            if (this.cursor == 2) {
                                this.cursor++;
                            }
                            this.animPhase = 1;
                            this.animStep = 240;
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
                // Moves animStep toward zero by 30 a frame in the direction of animPhase. When
                // it reaches or passes zero, both counters are zeroed and input resumes.
                this.animStep -= this.animPhase * 30;
                if (this.animPhase > 0) {
                    if (this.animStep <= 0) {
                        this.animStep = 0;
                        this.animPhase = 0;
                        return;
                    }
                    return;
                } else if (this.animStep >= 0) {
                    this.animStep = 0;
                    this.animPhase = 0;
                    return;
                } else {
                    return;
                }
            case 2:
                // A new carousel step starts only after the previous one has run out. Holding the
                // key keeps chaining 90-step rotations, because animStep falls 90, 70, 50, 30,
                // 10, -10 over five frames.
                if (this.animStep <= 0) {
                    if (KeyInput.isKeyDown(1)) {
                        this.cursor--;
                        this.animPhase = -1;
                        this.animStep = 90;
                        if (!this.spinning) {
                            this.spinning = true;
                        }
                        if (this.cursor < 0) {
                            this.cursor = 7;
                        }
                    } else if (KeyInput.isKeyDown(4)) {
                        this.animPhase = 1;
                        this.animStep = 90;
                        if (!this.spinning) {
                            this.spinning = true;
                        }
                        this.cursor++;
                        if (7 < this.cursor) {
                            this.cursor = 0;
                        }
                    } else {
                        this.animPhase = 0;
                        this.animStep = 0;
                    }
                }
                if (this.spinning) {
                    // Place the eight entries around the rotating carousel.
                    for (int i = 0; i < 8; i++) {
                        // Each entry sits 90 of the 720 steps apart, so the eight entries span a
                        // full cycle. Adding 180 gives the Y term a quarter-cycle shift. The >> 7
                        // scaling turns table value 127 times 50 into 49. Forward rotation counts
                        // animStep down toward each entry's slot, while reverse uses 90 -
                        // animStep to run the same offsets the other way.
                        if (this.animPhase >= 0) {
                            this.rotX[i] = (sine((this.animStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((this.animStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                            this.rotY[i] = sine((this.animStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                        } else {
                            this.rotX[i] = (sine((90 - this.animStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((90 - this.animStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                            this.rotY[i] = sine((90 - this.animStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                        }
                    }
                }
                // When the carousel is at rest, key 48 starts the highlighted stage only if its
                // index does not exceed unlockedStage. Switching gameMode to 2 makes update() call
                // tick() from the next frame on.
                if (this.animPhase == 0) {
                    this.spinning = false;
                    if (KeyInput.isKeyPressed(48)) {
                        if (this.cursor <= this.unlockedStage) {
                            this.musicOn = false;
                            this.gameMode = 2;
                            this.gameState = 30;
                            this.currentStage = this.cursor;
                            this.sound.stopMusic();
                            this.sound.play(7, false);
                            return;
                        }
                        return;
                    } else if (KeyInput.isKeyPressed(64)) {
                        this.musicOn = false;
                        resetToTitle();
                        return;
                    } else {
                        return;
                    }
                }
                // Reached only mid-rotation. It shrinks the remaining step until the check at the
                // top of this state runs again.
                this.animStep -= 20;
                return;
            case 3:
                // Nine pages are indexed 0..8, and the cursor wraps at both ends.
                if (this.animPhase == 0) {
                    if (KeyInput.isKeyPressed(8)) {
                        this.cursor++;
                        if (this.cursor > 8) {
                            this.cursor = 0;
                        }
                        this.animPhase = 1;
                        return;
                    } else if (KeyInput.isKeyPressed(2)) {
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = 8;
                        }
                        this.animPhase = -1;
                        return;
                    } else if (KeyInput.isKeyPressed(64)) {
                        // Returns to the main menu with the cursor on the entry that opened this
                        // screen.
                        this.menuScreen = 1;
                        this.cursor = 1;
                        this.animPhase = 0;
                        this.animStep = 0;
                        showMessage(2, 3);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Slides 20 a frame until animStep reaches ±240 (12 frames), then zeroes
                    // both counters so the page accepts keys again.
                    if (this.animPhase > 0) {
                        this.animStep -= 20;
                    } else {
                        this.animStep += 20;
                    }
                    if (this.animStep >= 240) {
                        this.animStep = 0;
                        this.animPhase = 0;
                    }
                    if (this.animStep <= -240) {
                        this.animStep = 0;
                        this.animPhase = 0;
                        return;
                    }
                    return;
                }
            case 5:
                // handleOptions() returns true only on key 64. The menu then resumes on entry 3,
                // which opened it.
                if (handleOptions()) {
                    this.cursor = 3;
                    this.menuScreen = 1;
                    showMessage(2, 3);
                    return;
                }
                return;
            case 6:
            case 7:
                // Held keys scroll the text continuously instead of once per press.
                if (KeyInput.isKeyDown(4)) {
                    this.renderer.scrollDown();
                    return;
                } else if (KeyInput.isKeyDown(1)) {
                    this.renderer.scrollUp();
                    return;
                } else if (KeyInput.isKeyPressed(64)) {
                    this.renderer.clearLines();
                    // menuScreen is 6 or 7 here, so the cursor returns to main menu entry 4 or 5,
                    // whichever opened the page.
                    this.cursor = this.menuScreen - 2;
                    this.menuScreen = 1;
                    this.loader.releaseString(8);
                    this.loader.releaseString(9);
                    showMessage(2, 3);
                    return;
                } else {
                    return;
                }
            case 8:
                if (this.animPhase == 0 && this.animStep == 0) {
                    // Keys 2 and 8 both toggle the two-entry cursor; only the slide direction
                    // differs.
                    if (KeyInput.isKeyPressed(2)) {
                        this.cursor++;
                        this.cursor %= 2;
                        this.animPhase = -1;
                        this.animStep = -240;
                        return;
                    } else if (KeyInput.isKeyPressed(8)) {
                        this.cursor++;
                        this.cursor %= 2;
                        this.animPhase = 1;
                        this.animStep = 240;
                        return;
                    } else if (KeyInput.isKeyPressed(48) && this.cursor == 1) {
                        this.exitRequested = true;
                        return;
                    } else if (KeyInput.isKeyPressed(64) || (KeyInput.isKeyPressed(48) && this.cursor == 0)) {
                        this.cursor = 6;
                        this.menuScreen = 1;
                        showMessage(2, 3);
                        return;
                    } else {
                        return;
                    }
                }
                // Moves animStep toward zero by 20 a frame, finishing a ±240 slide in 12 frames.
                this.animStep -= this.animPhase * 20;
                if (this.animPhase > 0) {
                    if (this.animStep <= 0) {
                        this.animStep = 0;
                        this.animPhase = 0;
                        return;
                    }
                    return;
                } else if (this.animStep >= 0) {
                    this.animStep = 0;
                    this.animPhase = 0;
                    return;
                } else {
                    return;
                }
            case 9:
                // Waits for the loads queued by menu entry 0. When they finish, it starts the
                // looping track 0 and precomputes the carousel positions so the first frame of
                // state 2 already has them.
                if (this.loader.advance() == 1) {
                    KeyInput.frameDelay = 100;
                    this.menuScreen = 2;
                    this.sound.playMusic(0, true);
                    for (int i = 0; i < 8; i++) {
                        this.rotX[i] = (sine((this.animStep + (i % 8) * 90) % 720 + 60) * 20 >> 7) - (sine((this.animStep + ((i + 3) % 8) * 90) % 720 + 60) * 50 >> 7);
                        this.rotY[i] = sine((this.animStep + (i % 8) * 90) % 720 + 60 + 180) * 50 >> 7;
                    }
                    showMessage(2, 3);
                    this.musicOn = true;
                    return;
                }
                return;
        }
    }

    private boolean handleOptions() {
        // Adding the length before the modulo keeps the cursor non-negative. With four options,
        // -1 becomes 3.
        if (KeyInput.isKeyPressed(1)) {
            this.cursor--;
            this.cursor = (this.cursor + GameHost.menuOptions.length) % GameHost.menuOptions.length;
        } else if (KeyInput.isKeyPressed(4)) {
            this.cursor++;
            this.cursor = (this.cursor + GameHost.menuOptions.length) % GameHost.menuOptions.length;
        } else if (KeyInput.isKeyPressed(48)) {
            // Each entry is identified by its value in GameHost.menuOptions, not by its position,
            // so that array decides both the order and the set of options shown.
            switch (GameHost.menuOptions[this.cursor]) {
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
        } else if (KeyInput.isKeyPressed(64)) {
            return true;
        }
        return false;
    }


/*
 * Runs one screen's per-frame state machine: tick() switches on gameState and moves the screen
 * through stage loading (30, then 40), a stage-start transition (2), play with a four-entry menu
 * (1), stage-clear results and ending (3), the tutorial (10) and the ending (20). Each call does
 * one small step and returns, so every multi-frame sequence is spread over counters that persist
 * between calls, such as fadeCounter, introSlide, animStep and animX to animW. Several of these
 * counters are reused with different meanings in different phases. Resources are queued through
 * loader in state 30 and consumed in state 40 once loading reports completion.
 */

    /**
     * Advances exactly one frame of the phase selected by gameState; phases hand over by assigning
     * gameState or menuScreen, so the next call picks up the new phase.
     */
    private void tick() {
        switch (gameState) {
        case 20:
            updateEnding();
            break;
        case 10:
            updateTutorial();
            break;
        case 1:
            active = true;
            // menuPhase 0 runs play, 1 runs the four-entry menu below, and 2 runs the options screen
            // through handleOptions.
            switch (menuPhase) {
            case 0:
                updateGame();
                break;
            case 1:
                // While a slide is running, input is ignored and animStep moves 30 per tick toward
                // zero in the direction given by animPhase. For example, after key 8 it goes 240,
                // 210, ... 30, 0, which takes 8 ticks; after key 2 it goes from -240 up by 30 in the
                // same way.
                if (animPhase != 0 || animStep != 0) {
                    animStep -= 30 * animPhase;
                    if (animPhase > 0)
                    {
                        // Once zero is reached or crossed, both values are reset, which is what lets
                        // the next tick read input again.
                        if (animStep <= 0) {
                            animStep = 0;
                            animPhase = 0;
                        }
                    }
                    else
                    if (animStep >= 0) {
                        animStep = 0;
                        animPhase = 0;
                    }
                } else
                if (KeyInput.isKeyPressed(48)) {
                    // Entry 0 resumes play, 1 opens the options, 2 releases resources and hands over
                    // to state 9 through menuScreen with gameMode 1, and 3 calls resetToTitle.
                    switch (cursor) {
                    case 0:
                        menuPhase = 0;
                        showMessage(5, 0);
                        sound.replayLast();
                        animPhase = 1;
                        animStep = 0;
                        break;

                    case 1:
                        menuPhase = 2;
                        showMessage(2, 3);
                        break;

                    case 2:
                        gameMode = 1;
                        releaseResources();
                        requestCarouselResources();
                        menuScreen = 9;
                        showMessage(0, 0);
                        break;

                    case 3:
                        resetToTitle();
                        break;

                    }
                    cursor = 0;
                } else
                if (KeyInput.isKeyPressed(2)) {
                    // Moving up wraps from entry 0 to entry 3 and starts a slide from -240.
                    cursor--;
                    animPhase = -1;
                    animStep = -240;
                    if (cursor < 0) {
                        cursor = 3;
                    }
                } else
                if (KeyInput.isKeyPressed(8)) {
                    cursor++;
                    animPhase = 1;
                    animStep = 240;
                    if (cursor > 3) {
                        cursor = 0;
                    }
                } else
                if (KeyInput.isKeyPressed(64)) {
                    menuPhase = 0;
                    showMessage(5, 0);
                    animPhase = 1;
                    animStep = 0;
                    sound.replayLast();
                }
                break;

            case 2:
                // handleOptions returning true closes the options and puts the cursor back on the
                // options entry.
                if (handleOptions()) {
                    menuPhase = 1;
                    showMessage(2, 3);
                    cursor = 1;
                }
                break;
            }
            break;
        case 2:
            // introStep steps through 0, 1, 2, 3, 4, -1 and then 100. Step 0 raises fadeCounter by 50
            // and clamps it at 240, giving 50, 100, 150, 200, 240, which takes 5 ticks.
            if (introStep == 0) {
                if (fadeCounter < 240) {
                    fadeCounter += 50;
                    if (fadeCounter > 240)
                        fadeCounter = 240;
                }
                if (fadeCounter == 240) {
                    fadeCounter = 0;
                    introStep = 1;
                }
            } else if (introStep == -1) {
                // There is no clamp here; 200 + 50 = 250 satisfies the >= test and ends the step.
                if (fadeCounter < 240)
                    fadeCounter += 50;
                if (fadeCounter >= 240) {
                    fadeCounter = 0;
                    introStep = 100;
                }
            } else if (introStep == 1) {
                // In steps 1 and 4, fadeCounter counts plain ticks, and > 4 means a hold of five
                // ticks.
                fadeCounter++;
                if (fadeCounter > 4) {
                    fadeCounter = 0;
                    introStep = 2;
                }
            } else
            if (introStep == 2) {
                // introSlide reaches 240 first; only then does fadeCounter rise. After both sit at 240,
                // delay must exceed 5, which adds six more ticks before step 3.
                if (introSlide < 240) {
                    introSlide += 50;
                }
                if (introSlide > 240)
                    introSlide = 240;
                if (introSlide == 240 && fadeCounter < 240)
                    fadeCounter += 50;
                if (fadeCounter > 240)
                    fadeCounter = 240;
                if (fadeCounter == 240)
                    delay++;
                if (delay > 5) {
                    delay = 0;
                    fadeCounter = 0;
                    introSlide = 0;
                    introStep = 3;
                }
            } else
            if (introStep == 3) {
                introSlide += 50;
                fadeCounter += 50;
                if (fadeCounter > 240) {
                    fadeCounter = 240;
                    fadeCounter = 0;
                    introSlide = 0;
                    introStep = 4;
                }
            } else
            if (introStep == 4) {
                fadeCounter++;
                if (fadeCounter > 4) {
                    fadeCounter = 0;
                    introStep = -1;
                }
            }
            // This is tested after the chain so that the tick on which step -1 sets 100 starts play in
            // the same call.
            if (introStep == 100) {
                frame = 0;
                gameState = 1;
                menuPhase = 0;
                showMessage(5, 0);
                scrollSpeed = 5;
                distanceTravelled = 0;
                speedHold = 20;
                introStep = 0;
                introSlide = 0;
                System.gc();
                animPhase = 1;
                animStep = 0;
                // Stages 0 to 3 play music 0 and later stages play music 1, matching the sounds
                // requested in state 30.
                if (currentStage < 4) {
                    sound.playMusic(0, true);
                } else {
                    sound.playMusic(1, true);
                }
            }
            break;
        case 3:
            // resultPhase runs the results and ending phases 0 to 13. Unless a phase returns, every tick
            // also falls through to the scroll update below, so the backdrop keeps moving during
            // results.
            if (resultPhase == 0) {
                animX += 50;
                if (animX > 240) {
                    animX = 240;
                    resultPhase = 1;
                }
            } else
            if (resultPhase == 1) {
                animY++;
                if (animY > 4) {
                    animY = 0;
                    animX = 0;
                    resultPhase = 2;
                }
            } else
            if (resultPhase == 2) {
                // The four counters fill in a cascade: each rises by 50 only once the one before it
                // has reached 240. Because animW is tested before it is updated, the phase ends on the
                // tick after animW reaches 240.
                if (animX < 240)
                    animX += 50;
                if (animW == 240)
                    resultPhase = 3;
                if (animX >= 240) {
                    animX = 240;
                    if (animY < 240)
                        animY += 50;
                }
                if (animY >= 240) {
                    animY = 240;
                    if (animZ < 240)
                        animZ += 50;
                }
                if (animZ >= 240) {
                    animZ = 240;
                    if (animW < 240)
                        animW += 50;
                }
                if (animW >= 240)
                    animW = 240;
                if (resultPhase == 3) {
                    animX = 0;
                    animY = 0;
                    animZ = 0;
                    animW = 0;
                    showMessage(4, 0);
                    // This timestamp starts the wait in phase 3, which ends on key 48 or once more
                    // than 5000 has elapsed on LoadingCanvas.currentTime.
                    resultWaitStart = LoadingCanvas.currentTime();
                }
            } else
            if (resultPhase == 3) {
                resultWaitNow = LoadingCanvas.currentTime();
                if (resultWaitNow - resultWaitStart <= 5000L) {
                    if (KeyInput.isKeyPressed(48)) {
                        resultPhase = 4;
                        showMessage(0, 0);
                    }
                } else {
                    resultPhase = 4;
                    showMessage(0, 0);
                }
            } else
            if (resultPhase == 4) {
                // animY starts rising only after animX passes 100. animX goes 50, 100, 150, so animY
                // first rises on tick 3 and passes 240 on tick 7.
                animX += 50;
                if (animX > 100)
                    animY += 50;
                if (animY > 240) {
                    resultPhase = 5;
                    animX = 0;
                    animY = 0;
                }
            } else
            if (resultPhase == 5) {
                // animY goes 4, 7, so this phase ends on its second tick, and both counters are reset.
                if (animX < 33) {
                    animX += 10;
                    if (animX > 33)
                        animX = 33;
                }
                if (animY < 7) {
                    animY += 4;
                    if (animY > 7)
                        animY = 7;
                }
                if (animY == 7) {
                    resultPhase = 6;
                    animX = 0;
                    animY = 0;
                    resultWaitStart = LoadingCanvas.currentTime();
                    showMessage(4, 0);
                }
            } else
            if (resultPhase == 6) {
                // The stage total is baseScore + bonusCount*50 + (timeMinutes*600 +
                // timeSeconds*10 + timeHundredths/10)*10. For example, baseScore 1000, bonusCount 3,
                // timeMinutes 1, timeSeconds 20 and timeHundredths 45 give 1000 + 150 + 804*10 = 9190.
                int itemBonus = bonusCount * 50;
                int minuteTenths = timeMinutes * 60 * 10;
                int secondTenths = timeSeconds * 10;
                int tenths = timeHundredths / 10;
                int timeBonus = ((minuteTenths + secondTenths) + tenths) * 10;
                int total = baseScore + itemBonus + timeBonus;
                // A higher total replaces the stage record. On a tie, the larger packed value
                // timeMinutes*6000 + timeSeconds*100 + timeHundredths is kept; this is 8045 for the
                // example above. The phase repeats every tick until it exits, but the same inputs give
                // the same result.
                if (stageScores[currentStage] < total) {
                    stageScores[currentStage] = total;
                    bestTimes[currentStage] = timeMinutes * 60 * 100 + timeSeconds * 100 + timeHundredths;
                } else
                if (stageScores[currentStage] == total && bestTimes[currentStage] < timeMinutes * 60 * 100 + timeSeconds * 100 + timeHundredths)
                    bestTimes[currentStage] = timeMinutes * 60 * 100 + timeSeconds * 100 + timeHundredths;
                // The cursor is preset to the next stage, and stage 7 wraps to 0.
                cursor = (currentStage + 1) % 8;
                // unlockedStage only grows, at most to 7, and records the furthest stage index reached. For
                // example, clearing stage 2 raises it to 3 if it was lower.
                if (currentStage + 1 > unlockedStage && currentStage < 7)
                    unlockedStage = currentStage + 1;
                resultWaitNow = LoadingCanvas.currentTime();
                if (resultWaitNow - resultWaitStart > 5000L || KeyInput.isKeyPressed(48))
                {
                    // The state is saved before anything else, so the record and unlockedStage updated
                    // above are stored on both exit paths.
                    saveState();
                    animX = 0;
                    // Clearing any stage but 7 hands over to state 9 in the same way as menu entry 2;
                    // stage 7 goes on to ending phases 7 to 13.
                    if (currentStage != 7)
                    {
                        resultPhase = 0;
                        showMessage(0, 0);
                        gameMode = 1;
                        releaseResources();
                        requestCarouselResources();
                        menuScreen = 9;
                        return;
                    }
                    resultPhase = 7;
                    showMessage(0, 0);
                }
            } else
            if (resultPhase == 7) {
                animX += 50;
                if (animX > 240) {
                    animX = 240;
                    resultPhase = 8;
                }
                // The counter is cleared on the same tick it completes, so phase 8 starts counting
                // from zero.
                if (resultPhase == 8)
                    animX = 0;
            } else
            if (resultPhase == 8) {
                animY++;
                if (animY > 4) {
                    animY = 0;
                    animX = 0;
                    resultPhase = 9;
                }
            } else
            if (resultPhase == 9) {
                if (animX < 240)
                    animX += 50;
                if (animX >= 240) {
                    animX = 0;
                    resultPhase = 10;
                }
            } else
            if (resultPhase == 10) {
                // animX counts plain ticks here, and >= 10 means a hold of ten ticks.
                animX++;
                if (animX >= 10) {
                    animX = 0;
                    resultPhase = 11;
                }
            } else
            if (resultPhase == 11) {
                if (animX < 240)
                    animX += 50;
                if (animX >= 240) {
                    animX = 0;
                    resultPhase = 12;
                }
            } else
            if (resultPhase == 12) {
                animY++;
                if (animY > 4) {
                    animY = 0;
                    animX = 0;
                    resultPhase = 13;
                }
            } else
            if (resultPhase == 13) {
                animX += 50;
                if (animX > 240) {
                    animX = 0;
                    resultPhase = 0;
                    gameState = 20;
                    animPhase = 0;
                    animStep = 0;
                    // The ending starts with playerX = 32 + 6*3 = 50 and playerY 114, then hands over
                    // to state 20.
                    laneStep = 6;
                    targetStep = 6;
                    playerY = 114;
                    playerX = 32 + laneStep * 3;
                    return;
                }
            }
            // the scroll layers advance on every other tick only
            if (scrollToggle == 0) {
                frame++;
                // frame % 20 is 0 to 19, and halving it gives 0 to 9, so playerFrame cycles through 62
                // to 71. Because this only runs on every other tick, each value is shown for four
                // ticks.
                playerFrame = 62 + (frame % 20) / 2;
                // Layer 0 moves at a tenth of scrollSpeed. Below a speed of 10 that rounds to zero, so
                // it instead moves one step on odd frames; layers 1 and 2 move at full speed.
                scroll[0] -= scrollSpeed / 10;
                if (scrollSpeed / 10 == 0 && frame % 2 == 1) {
                    scroll[0]--;
                }
                scroll[1] -= scrollSpeed;
                scroll[2] -= scrollSpeed;
            }
            scrollToggle = (scrollToggle + 1) % 2;
            break;
        case 30:
            // Resets every per-stage value and only queues the resources with loader. The actual
            // loading happens through loader.advance() in state 40.
            indicatorFrames = null;
            indicatorFrames = new int[5];
            bossPhase = false;
            exitRequested = false;
            graceFrames = 0;
            scroll[0] = 0;
            scroll[1] = 0;
            scroll[2] = 0;
            carX = 0;
            carY = 0;
            holdCounter = 0;
            companionX = 0;
            companionY = 0;
            indicatorSequence = 0;
            // The enemy arrays hold 10 slots, and the item, enemy burst and explosion arrays hold 6 each.
            enemyAlive = new boolean[10];
            enemyRow = new byte[10];
            enemyX = new int[10];
            enemyToughness = new byte[10];
            enemyHits = new byte[10];
            itemActive = new boolean[6];
            itemRow = new byte[6];
            itemX = new int[6];
            enemyBurstActive = new boolean[6];
            enemyBurstX = new int[6];
            enemyBurstLane = new byte[6];
            explosionActive = new boolean[6];
            explosionX = new int[6];
            explosionRow = new byte[6];
            baseScore = 0;
            distanceTravelled = 0;
            scroll[0] = 0;
            scroll[1] = 0;
            scroll[2] = 0;
            speedHold = 0;
            scrollSpeed = 0;
            playerFrame = 0;
            jumpFrames = 0;
            jumpHeight = 0;
            fireCooldown = 0;
            shotX = new int[5];
            shotY = new int[5];
            shotActive = new boolean[5];
            for (int i = 0; i < 5; i++)
            {
                shotX[i] = 0;
                shotY[i] = 0;
                shotActive[i] = false;
            }

            shotSpeedAtFire = 0;
            // The previous stage's map arrays are dropped before System.gc() so their memory can be
            // reclaimed before loading.
            tileKind = null;
            tileX = null;
            cellX = null;
            cellDone = null;
            gateWait = null;
            gateHits = null;
            gateTypes = null;
            gateXs = null;
            gateLanes = null;
            gateHeights = null;
            gateFlags = null;
            gateHits = null;
            gateRising = null;
            gatePositions = null;
            gateCount = 0;
            maxTileCount = 0;
            tileCount = null;
            cellCount = null;
            tileCount = new int[5];
            cellCount = new int[5];
            System.gc();
            releaseResources();
            // The frame delay stays at 10 while loading and is set back to 100 once loading completes.
            KeyInput.frameDelay = 10;
            int resourceStage = currentStage;
            if (currentStage == 7)
                resourceStage = 6;
            loader.requestImage(8);
            loader.requestImage(33);
            loader.requestImage(34);
            for (int i = 12; i <= 25; i++)
                loader.requestImage(i);

            // This data block is the one read back with getBlock(mapStage + 1) in state 40.
            loader.requestData(resourceStage + 1);
            for (int i = 60; i <= 84; i++)
                loader.requestImage(i);

            for (int i = 35; i <= 46; i++)
                loader.requestImage(i);

            loader.requestImage(48 + currentStage);
            if (currentStage == 0 || currentStage == 7)
            {
                loader.requestImage(32);
                for (int i = 127; i <= 129; i++)
                    loader.requestImage(i);

                loader.requestImage(188);
            }
            if (currentStage == 7)
            {
                for (int i = 156; i <= 164; i++)
                    loader.requestImage(i);

            }
            for (int i = 151; i <= 155; i++)
                loader.requestImage(i);

            for (int i = 86; i <= 105; i++)
                loader.requestImage(i);

            for (int i = 106; i <= 126; i++)
                loader.requestImage(i);

            // Each stage has three consecutive images here; for example, resourceStage 2 requests 136 to 138.
            for (int i = 130 + resourceStage * 3; i <= 132 + resourceStage * 3; i++)
                loader.requestImage(i);

            for (int i = 165; i <= 186; i++)
                loader.requestImage(i);

            loader.requestImage(187);
            // Stage 6 requests the fixed range 198 to 206 instead of its own group of three.
            if (currentStage == 6)
            {
                for (int i = 198; i <= 200; i++)
                    loader.requestImage(i);

                for (int i = 201; i <= 203; i++)
                    loader.requestImage(i);

                for (int i = 204; i <= 206; i++)
                    loader.requestImage(i);

            } else
            {
                for (int i = 189 + resourceStage * 3; i <= 191 + resourceStage * 3; i++)
                    loader.requestImage(i);

            }
            if (currentStage != 6)
            {
                // Each listed sprite id is requested together with the id after it. Most stages have
                // one pair of ids, and stage 6 has three pairs.
                loader.requestImage(stageSpriteIds[currentStage][0]);
                loader.requestImage(stageSpriteIds[currentStage][1]);
                loader.requestImage(stageSpriteIds[currentStage][0] + 1);
                loader.requestImage(stageSpriteIds[currentStage][1] + 1);
            } else
            {
                loader.requestImage(stageSpriteIds[currentStage][0]);
                loader.requestImage(stageSpriteIds[currentStage][1]);
                loader.requestImage(stageSpriteIds[currentStage][0] + 1);
                loader.requestImage(stageSpriteIds[currentStage][1] + 1);
                loader.requestImage(stageSpriteIds[currentStage][2]);
                loader.requestImage(stageSpriteIds[currentStage][3]);
                loader.requestImage(stageSpriteIds[currentStage][2] + 1);
                loader.requestImage(stageSpriteIds[currentStage][3] + 1);
                loader.requestImage(stageSpriteIds[currentStage][4]);
                loader.requestImage(stageSpriteIds[currentStage][5]);
                loader.requestImage(stageSpriteIds[currentStage][4] + 1);
                loader.requestImage(stageSpriteIds[currentStage][5] + 1);
            }
            if (currentStage < 4)
                loader.requestSound(0);
            else
                loader.requestSound(1);
            loader.requestSound(2);
            for (int i = 3; i <= 6; i++)
                loader.requestSound(i);
            loader.requestSound(8);
            for (int i = 10; i <= 16; i++)
                loader.requestSound(i);
            gameState = 40;
            showMessage(0, 0);
            break;

        case 40:
            // The state stays at 40, and this test repeats every tick, until advance() returns 1.
            if (loader.advance() != 1)
                break;

            KeyInput.frameDelay = 100;
            int mapStage = currentStage;
            System.gc();
            // Stage 6 skips map parsing, so its map arrays keep what state 30 left in them.
            if (currentStage != 6) {

            try {
                if (currentStage == 7)
                    mapStage = 6;
                // DataInputStream reads big-endian data. The block holds five int column counts, then
                // (byte kind, short x) records for each column; five int cell counts, then short x
                // values for each cell; and finally an int gate count followed by, for each gate, byte
                // type, short x, byte lane, byte height and byte flags.
                DataInputStream mapReader = new DataInputStream(new ByteArrayInputStream(loader.getBlock(mapStage + 1)));
                maxTileCount = 0;
                int i = 0;


                for (i = 0; i < 5; i++) {
                    tileCount[i] = mapReader.readInt();

                    // maxTileCount is the longest column, so the rectangular arrays fit every column;
                    // shorter columns leave trailing zeros.
                    if (maxTileCount < tileCount[i])
                        maxTileCount = tileCount[i];
                }

                tileKind = new byte[5][maxTileCount];
                tileX = new short[5][maxTileCount];
                segmentLength = 0;
                for (i = 0; i < 5; i++) {
                    if (tileCount[i] > 0) {
                        for (int j = 0; j < tileCount[i]; j++) {
                            tileKind[i][j] = (byte) mapReader.read();
                            tileX[i][j] = mapReader.readShort();
                        }

                        // segmentLength is compared with the last x of each list so that it ends up
                        // holding the largest of those last entries.
                        if (segmentLength < tileX[i][tileCount[i] - 1])
                            segmentLength = tileX[i][tileCount[i] - 1];
                    }
                }

                maxCellCount = 0;
                for (i = 0; i < 5; i++) {
                    cellCount[i] = mapReader.readInt();

                    if (maxCellCount < cellCount[i])
                        maxCellCount = cellCount[i];
                }

                cellX = new short[5][maxCellCount];
                cellDone = new boolean[5][maxCellCount];

                for (i = 0; i < 5; i++) {
                    for (int j = 0; j < cellCount[i]; j++) {
                        cellX[i][j] = mapReader.readShort();
                    }

                    if (cellCount[i] > 0 && segmentLength < cellX[i][cellCount[i] - 1])
                        segmentLength = cellX[i][cellCount[i] - 1];
                }

                gateCount = mapReader.readInt();
                gateHits = new byte[gateCount];
                gateTypes = new byte[gateCount];
                gateXs = new short[gateCount];
                gateLanes = new byte[gateCount];
                gateHeights = new byte[gateCount];
                gateFlags = new byte[gateCount];
                gateRising = new boolean[gateCount];
                gatePositions = new byte[gateCount];
                gateWait = new byte[gateCount];
                for (i = 0; i < gateCount; i++)
                {
                    gateTypes[i] = (byte) mapReader.read();
                    gateXs[i] = mapReader.readShort();
                    gateLanes[i] = (byte) mapReader.read();
                    gateHeights[i] = (byte) mapReader.read();
                    gateFlags[i] = (byte) mapReader.read();

                    int seed = random.nextInt();
                    // Math.abs keeps a negative remainder of -1 equal to 1, so each gate gets an
                    // independent random open or closed start.
                    if (Math.abs((seed + (int) LoadingCanvas.currentTime()) % 2) == 0)
                        gateRising[i] = false;
                    else
                        gateRising[i] = true;
                    // gatePositions is twice the lane, cast to a byte, so lanes of 64 or more wrap
                    // around.
                    gatePositions[i] = (byte) (gateLanes[i] << 1);
                }

                if (gateCount > 0 && segmentLength < gateXs[gateCount - 1])
                    segmentLength = gateXs[gateCount - 1];
                // segmentLength is multiplied by 32; for example, 100 becomes 3200.
                segmentLength <<= 5;
                mapReader.close();
                }
                catch(Exception ignored) { }
            }
            mapStage = currentStage;
            if (currentStage == 7)
            {
                mapStage = 6;
            }
            // This builds a 128 by 100 image in five rows of 20 pixels. Each row has six tiles spaced
            // 32 apart, starting at x = -60 and shifted right 9 pixels per row, and frames 173+2k and
            // 174+2k alternate in a checkerboard. For example, row 1, column 0 lands at x = -51, y =
            // 20 and uses frame 174+2k.
            backImage = Renderer.createBuffer(128, 100);
            Graphics graphics = backImage.getGraphics();
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 6; j++)
                    if ((j + i) % 2 == 0)
                        renderer.drawFrame(graphics, 173 + (mapStage << 1), -60 + (j << 5) + i * 9, i * 20, 20);
                    else
                        renderer.drawFrame(graphics, 174 + (mapStage << 1), -60 + (j << 5) + i * 9, i * 20, 20);

            System.gc();

            segmentCount = 2;
            if (currentStage == 6)
                segmentsLeft = 0;
            // courseLength starts at segmentLength times segmentCount, which is 2.
            courseLength = segmentLength * segmentCount;
            jumpFrames = 0;
            gameState = 2;
            // Stage 0 goes to the tutorial in state 10; every other stage plays sound 3 and goes to
            // the start transition in state 2.
            if (currentStage == 0)
            {
                gameState = 10;
                animPhase = 0;
                if (unlockedStage > 0)
                {
                    showMessage(4, 0);
                }
            } else
            {
                sound.play(3, false);
            }
            activeCount = -100;
            resetState();
            break;
        }
    }

/*
 * Runs two scripted animations, the ending and the tutorial, as state machines that move one
 * step per call. Both share the animPhase and animStep counters, the vehicle and character coordinates,
 * the sprite number and the five-slot indicator array. In each sequence a bobbing vehicle crosses
 * the screen while indicators light in a fixed order, the character walks, poses or runs off, and
 * sounds play at animPhase changes. The ending waits for key 32 before returning to the title. The
 * tutorial ends by clearing its flags and setting gameState to 2.
 */
/**
 * ゲーム画面クラス
 */

   /**
    * エンディング演出の更新
    * キー32が押され、演出が終わっていればタイトルに戻る
    */
   private void updateEnding() {
      // A press always ends this call, so before the ending finishes it only holds the animation
      // for one call.
      if (KeyInput.isKeyPressed(32)) {
         if (this.endingFinished) {
            this.endingFinished = false;
            this.resetToTitle();
         }
         return;
      }

      // Phases 0 and 1 are each a wait of 12 calls; the second also starts sound 8.
      if (this.animPhase == 0) {
         this.animStep++;
         if (this.animStep >= 12) {
            this.animStep = 0;
            this.animPhase = 1;
            this.carX = -30;
         }
      } else if (this.animPhase == 1) {
         this.animStep++;
         if (this.animStep >= 12) {
            this.animStep = 0;
            this.animPhase = 2;
            this.carX = -30;
            this.sound.play(8, false); // サウンド8を再生
         }
      } else if (this.animPhase <= 3) {
         // 車を右へ進め、上下に揺らす
         this.carY = 90;
         this.carX += 5;

         if (this.frame % 4 == 0) {
            this.carY -= 3;
         }
         if (this.frame % 4 == 2) {
            this.carY += 3;
         }

         // Past x = 160, animStep rises once per call up to 4, so starting from -30 at 5 per call it
         // reaches 4 at x = 180. Setting animPhase 3 changes nothing, because phases 2 and 3 share
         // this branch.
         if (this.carX > 160) {
            if (this.animStep == 0) {
               this.animStep++;
               this.companionX = -10;
               this.companionY = -10;
            } else if (this.animStep == 1) {
               this.animStep++;
               this.companionX = -20;
               this.companionY = -20;
            } else if (this.animStep == 2) {
               this.animStep++;
               this.companionX = -30;
               this.companionY = -18;
            } else if (this.animStep == 3) {
               this.animStep++;
               this.companionX = -40;
               this.companionY = -10;
            } else if (this.animStep == 4) {
               this.companionX = -50;
               this.companionY = 0;
            }

            this.animPhase = 3;
         }

         // インジケータのアニメーションを進める
         boolean anim = false;
         // A lamp set to 1 needs four more calls to reach 5 and switch off.
         for (int i = 0; i < 5; i++) {
            if (this.indicatorFrames[i] > 0) {
               this.indicatorFrames[i]++;
               if (this.indicatorFrames[i] > 4) {
                  this.indicatorFrames[i] = 0;
               } else {
                  anim = true;
               }
            }
         }

         // 全て消えたら次のインジケータを点灯する
         if (!anim) {
            if (this.indicatorSequence == 0) {
               this.indicatorFrames[1] = 1;
            } else if (this.indicatorSequence == 1) {
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 2) {
               this.indicatorFrames[0] = 1;
            } else if (this.indicatorSequence == 3) {
               this.indicatorFrames[2] = 1;
            } else if (this.indicatorSequence == 4) {
               this.indicatorFrames[3] = 1;
            } else if (this.indicatorSequence == 5) {
               this.indicatorFrames[2] = 1;
               this.indicatorSequence = -1;
            }
            this.indicatorSequence++;
         }

         // 車が画面外へ出たら次のフェーズへ
         if (this.carX > 260 && this.animStep == 4) {
            this.animPhase = 4;
            this.animStep = 0;
         }
      } else if (this.animPhase == 4) {
         // キャラクターを目標位置まで進める
         this.playerX += 10;
         this.playerFrame = 62 + this.frame % 20 / 2;
         // With companionX at -50 the character stops at x = 150.
         if (this.playerX > this.companionX + 160 + 40) {
            this.playerX = this.companionX + 160 + 40;
            this.animPhase++;
            this.playerFrame = 61;
            this.sound.play(12, false); // サウンド12を再生
         }
      } else if (this.animPhase < 23) {
         // 立ち止まってのアニメーション
         this.animPhase++;
         if (this.animPhase < 14) {
            this.playerFrame = 156;
         }
         if (this.animPhase == 14 || this.animPhase == 16) {
            this.playerFrame = 157;
         }
         if (this.animPhase == 15 || this.animPhase == 17) {
            this.playerFrame = 158;
         }
         if (this.animPhase >= 18 && this.animPhase < 22) {
            this.playerFrame = 159;
         }
         if (this.animPhase == 23) {
            this.playerFrame = 159;
            this.animStep = 0;
            this.sound.play(13, false); // サウンド13を再生
         }
      } else {
         // キャラクターが右へ走り去る
         this.playerX += 20;
         // Step stops at 5, so the run uses sprites 160 to 165 and then repeats 165.
         this.playerFrame = 160 + this.animStep;

         if (this.animStep < 5) {
            this.animStep++;
         }

         // 画面外へ出たらフェーズを進め、所定回数で終了
         if (-40 + this.playerX - 12 > 300) {
            if (this.animPhase == 36) {
               this.showMessage(7, 0);
               this.endingFinished = true;
               return;
            }
            this.animPhase++;
         }
      }
   }

   /**
    * 勝利演出の更新
    * スキップ可能な状態でキー32が押されるか、演出が終わると通常状態に戻る
    */
   private void updateTutorial() {
      // Skipping works only while unlockedStage is positive. Otherwise the sequence ends by itself one
      // call after animPhase 4 sets animStep to 3.
      if ((this.unlockedStage > 0 && KeyInput.isKeyPressed(32)) || (this.animStep == 3 && this.animPhase == 4)) {
         this.introStep = 0;
         this.introSlide = 0;
         this.fadeCounter = 0;
         this.delay = 0;
         this.gameState = 2;
         this.sound.play(3, false); // サウンド3を再生
         this.sound.stopVibration();
         this.playerFrame = 61;
         this.showMessage(0, 0);
         return;
      }

      if (this.animPhase == 0) {
         // キャラクターを所定位置まで進める
         this.playerFrame = 62 + this.frame % 20 / 2;
         this.playerX += 10;

         // The stop at x = 140 holds from any start. Resetting animStep makes the pose below begin at
         // its first frame.
         if (this.playerX >= 140) {
            this.animPhase = 1;
            this.animStep = 0;
            // A new array starts the lamps with every slot off.
            this.indicatorFrames = null;
            System.gc();
            this.indicatorFrames = new int[5];
            this.playerX = 140;
            this.sound.play(8, false);
            this.sound.vibrateContinuously();
            return;
         }
      } else if (this.animPhase == 1) {
         // インジケータのアニメーションを進める
         boolean anim = false;

         for (int i = 0; i < 5; i++) {
            if (this.indicatorFrames[i] > 0) {
               this.indicatorFrames[i]++;
               if (this.indicatorFrames[i] > 4) {
                  this.indicatorFrames[i] = 0;
               } else {
                  anim = true;
               }
            }
         }

         // Unlike the ending, some steps light two lamps and the order runs only once: 1, 4, 1+0,
         // 2+3, 0+4, 2. The next time all lamps are off, the sound stops and the vehicle is placed
         // at (-30, 0).
         if (!anim) {
            if (this.indicatorSequence == 0) {
               this.indicatorFrames[1] = 1;
            } else if (this.indicatorSequence == 1) {
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 2) {
               this.indicatorFrames[1] = 1;
               this.indicatorFrames[0] = 1;
            } else if (this.indicatorSequence == 3) {
               this.indicatorFrames[2] = 1;
               this.indicatorFrames[3] = 1;
            } else if (this.indicatorSequence == 4) {
               this.indicatorFrames[0] = 1;
               this.indicatorFrames[4] = 1;
            } else if (this.indicatorSequence == 5) {
               this.indicatorFrames[2] = 1;
            } else {
               // 点灯順が終わったら車の登場へ
               this.sound.stopVibration();
               this.animPhase = 2;
               this.carX = -30;
               this.carY = 0;
            }
            this.indicatorSequence++;
         }

         // キャラクターのポーズアニメーション
         if (this.animStep == 0) {
            this.animStep++;
            this.playerX -= 5;
            this.playerFrame = 79;
            this.companionX = 10;
            this.companionY = -5;
         } else if (this.animStep == 1) {
            this.animStep++;
            this.playerX -= 5;
            this.playerFrame = 80;
            this.companionX = 20;
            this.companionY = -10;
         } else if (this.animStep == 2) {
            this.playerX = 90;
            this.animStep++;
            this.playerFrame = 81;
            this.companionX = 30;
            this.companionY = -8;
         } else if (this.animStep == 3) {
            this.animStep++;
            this.playerFrame = 82;
            this.companionX = 40;
            this.companionY = -5;
         } else if (this.animStep == 4) {
            this.playerFrame = 83;
            this.companionX = 50;
            this.companionY = 0;
         }

      } else if (this.animPhase == 2) {
         // 車が入ってきて停止する
         if (this.carX < 150) {
            this.carX += 5;
         } else {
            this.holdCounter++;
            if (this.holdCounter == 5) {
               this.animPhase = 3;
               this.sound.play(12, false);
            }
         }

         // Y falls from 0 in steps of 5 and is clamped at 90, and the bob is applied after the
         // clamp.
         if (this.carY < 90) {
            this.carY += 5;
            if (this.carY > 90) {
               this.carY = 90;
            }
         }

         // 車を上下に揺らす
         if (this.frame % 4 == 0) {
            this.carY -= 3;
         }
         if (this.frame % 4 == 2) {
            this.carY += 3;
         }

      } else if (this.animPhase == 3) {
         // 車が走り去る
         this.carX += 5;

         // Resetting animStep lets animPhase 4 play its pose frames in reverse.
         if (this.carX > 260) {
            this.animPhase = 4;
            this.animStep = 0;
         }

         if (this.frame % 4 == 0) {
            this.carY -= 3;
         }
         if (this.frame % 4 == 2) {
            this.carY += 3;
         }
      } else if (this.animPhase == 4) {
         // キャラクターのポーズを戻す
         if (this.animStep == 0) {
            this.playerFrame = 82;
            this.animStep++;
            return;
         } else if (this.animStep == 1) {
            this.playerFrame = 81;
            this.animStep++;
            return;
         } else if (this.animStep == 2) {
            this.playerFrame = 61;
            this.animStep++;
            return;
         }
      }
   }

/*
 * Runs one frame of a lane-based side-scroller. The player steps between five lanes (laneStep 0 to
 * 12, settled at multiples of 3), fires projectiles, and the world scrolls by scrollSpeed. While
 * bossPhase is false, scroll[2] carries tiles and gates through a visibility window, and tile hits
 * change the speed. When the segment counter segmentsLeft runs out, bossPhase switches to a boss whose
 * attack pattern is chosen by attackKind. Both regimes then share the projectile, effect-slot,
 * invulnerability and lane-movement code, and the countdown timer runs last, so the order of steps
 * matters.
 */
/**
 * Keeps all game state in fixed-size parallel arrays. A slot is free while its active flag is
 * false; spawners take the first free slot and drop the spawn when none is free. There are 10
 * enemies, 6 enemy bursts, explosions and items, 12 bursts, 5 projectiles and 3 beam or marker slots.
 * cellDone, gateHits and gateWait are reallocated whenever a segment or boss form begins.
 */

    // Per-frame update: input, scrolling, boss phase, collisions and the countdown timer.
    private void updateGame() {
        // While finished is set, endingDelay is counted down every other frame further below, and
        // each remaining value picks playerFrame. Before endingShown, the values 3, 2 and 1 give
        // frames 61, 79 and 80, and reaching 0 clears finished. The scrollSpeed override below
        // runs afterwards, so any motion replaces the frame chosen here.
        if (this.finished) {
            if (!this.endingShown) {
                if (this.endingDelay == 3) {
                    this.playerFrame = 61;
                } else if (this.endingDelay == 2) {
                    this.playerFrame = 79;
                } else if (this.endingDelay == 1) {
                    this.playerFrame = 80;
                } else {
                    // Reaching 0 closes the finished state. Outside the boss phase, speed 5 with
                    // speedHold 20 holds for five frames, then the recovery code adds 1 per frame
                    // until speedHold hits 0 and snaps the speed to 20.
                    this.playerFrame = 60;
                    this.finished = false;
                    if (!this.bossPhase) {
                        this.scrollSpeed = 5;
                        this.crashCombo = 0;
                        this.speedHold = 20;
                    }
                }
            } else if (this.endingDelay == 6) {
                // Once endingShown is set, the delay runs 6 down to 1 through frames 61, 79, 80,
                // 81, 82 and 83. At 0 nothing here changes, so the last frame stays.
                this.playerFrame = 61;
            } else if (this.endingDelay == 5) {
                this.playerFrame = 79;
            } else if (this.endingDelay == 4) {
                this.playerFrame = 80;
            } else if (this.endingDelay == 3) {
                this.playerFrame = 81;
            } else if (this.endingDelay == 2) {
                this.playerFrame = 82;
            } else if (this.endingDelay == 1) {
                this.playerFrame = 83;
            }
        }
        // Any motion overrides the ending frame. Above 20 the sprite cycles 75 to 77, advancing
        // every second frame; otherwise (frame % 20) / 2 walks 62 to 71 over twenty frames.
        if (this.scrollSpeed != 0) {
            if (this.scrollSpeed > 20) {
                this.playerFrame = (75 + ((this.frame / 2) % 3));
            } else {
                this.playerFrame = (62 + ((this.frame % 20) / 2));
            }
        }
        // While finished, the countdown advances only on even frames, so each ending frame shows
        // for two frames.
        if (this.finished && (this.frame % 2) == 0) {
            this.endingDelay--;
        }
        // With goalReached, a delay of exactly 2 drops to 1 on the next frame. Other values drop
        // only when (frame / 3) % 3 is 0, which happens three frames in nine.
        if (this.goalReached) {
            if (this.endingDelay == 2) {
                this.endingDelay--;
            } else if (((this.frame / 3) % 3) == 0) {
                this.endingDelay--;
            }
        }
        // Both countdowns can run in one frame, so the value is floored at 0. The ending screen
        // near the end waits for endingDelay to be exactly 0.
        if (this.endingDelay < 0) {
            this.endingDelay = 0;
        }
        // Key code 32 opens the menu: menuPhase 1 skips the whole gameplay branch for this frame
        // and stops the timer at the bottom, which needs menuPhase 0. The key is ignored once the
        // ending is shown.
        if (KeyInput.isKeyPressed(32) && !this.endingShown) {
            this.menuPhase = 1;
            this.cursor = 0;
            this.showMessage(2, 3);
            this.sound.stopMusic();
        } else {
            // Shooting is allowed only when the player is not jumping, the speed is at most 20 and
            // no ending countdown runs. fireCooldown is decremented first so that a fresh shot can
            // be taken once it reaches 0.
            if ((this.jumpFrames == 0) && (this.scrollSpeed <= 20) && (this.finished == false)) {
                if (this.fireCooldown > 0) {
                    this.fireCooldown--;
                }
                // Key code 16 fires only when the player is settled on a lane (laneStep % 3 == 0),
                // the cooldown is over and, in the boss phase, bossHealth is still above 0. Any free
                // projectile slot arms the cooldown at 3.
                if (KeyInput.isKeyPressed(16) && !this.endingShown && (this.bossHealth > 0 || !this.bossPhase) && (this.fireCooldown <= 0) && (this.laneStep % 3 == 0)) {
                    for (int i = 0; i < 5; i++) {
                        if (!this.shotActive[i]) {
                            this.fireCooldown = 3;
                        }
                    }
                }
                // Cooldown trace: the press sets 3 (frame 72); the next frame decrements to 2,
                // spawns the projectile and shows 73; the next is 1 (72); then 0, ready again. The
                // shot leaves one frame after the press.
                if (this.fireCooldown == 3) {
                    this.playerFrame = 72;
                } else if (this.fireCooldown == 2) {
                    this.playerFrame = 73;
                    // Only the first free slot is filled. The projectile starts at playerX with y
                    // = playerY - 7, which puts it at 67 + lane * 20 for a settled, grounded
                    // player, matching the (y - 67) / 20 lane tests below.
                    for (int i = 0; i < 5; i++) {
                        if (!this.shotActive[i]) {
                            this.shotActive[i] = true;
                            this.shotX[i] = this.playerX;
                            this.shotY[i] = this.playerY - 7;
                            this.shotSpeedAtFire = this.scrollSpeed;
                            this.sound.playEffect(10, false);
                            break;
                        }
                    }
                } else if (this.fireCooldown == 1) {
                    this.playerFrame = 72;
                }
            }
            // Projectiles move 35 + shotSpeedAtFire - scrollSpeed per frame. Fired at 20 and now
            // at 35, one moves 20. A slot is freed on the first frame it starts at x 320 or more.
            for (int i = 0; i < 5; i++) {
                if (this.shotActive[i]) {
                    if (this.shotX[i] < 320) {
                        this.shotX[i] += 35 + this.shotSpeedAtFire - this.scrollSpeed;
                    } else {
                        this.shotActive[i] = false;
                    }
                }
            }
            // Boss phase. kind is read once, so an attackKind change made by setLevel later in this
            // frame does not switch patterns until the next frame.
            if (this.bossPhase) {
                int kind = this.attackKind;

                // Time-up exit: the boss stops attacking, lets its beams wind down and drifts
                // right. The ending starts once bossX passes 250.
                if (this.timeUp) {
                    // Beam wind-down, shared with the defeat branch. A live beam at strength 0
                    // forces beamFade to 5, so the next increment reaches 6 and removes it. From beamFade
                    // 0, a strength-2 beam goes to 1, then 0, then is removed, taking three
                    // frames.
                    int anyShown = 0;
                    for (int i = 0; i < 3; i++) {
                        if (this.beamActive[i]) {
                            anyShown = 1;
                            if (this.beamStrength[i] == 0) {
                                this.beamFade = 5;
                            }
                        }
                    }
                    if (anyShown == 1) {
                        this.beamFade++;
                        for (int i = 0; i < 3; i++) {
                            if (this.beamActive[i]) {
                                if (this.beamFade == 1) {
                                    this.beamStrength[i] = 1;
                                } else {
                                    this.beamStrength[i] = 0;
                                    if (this.beamFade == 6) {
                                        this.beamActive[i] = false;
                                    }
                                }
                            }
                        }
                    }
                    // The boss moves right 4 per frame, and the markers 6. Starting from 160, bossX
                    // passes 250 after 23 frames.
                    this.bossX += 4;
                    this.markerX[0] += 6;
                    this.markerX[1] += 6;
                    this.markerX[2] += 6;
                    // Enemies keep scrolling at half speed and are dropped once x + 56 falls below
                    // 0.
                    for (int i = 0; i < 10; i++) {
                        if (this.enemyAlive[i]) {
                            this.enemyX[i] -= this.scrollSpeed / 2;
                            if ((this.enemyX[i] + 36 + 20) < 0) {
                                this.enemyAlive[i] = false;
                            }
                        }
                    }
                    // endingDelay 0 lets the ending screen start on this same frame, and
                    // animPhase 1 then waits three frames before showing the results message.
                    if ((this.bossX > 250) && !this.endingShown) {
                        this.endingShown = true;
                        this.showMessage(0, 0);
                        this.scrollSpeed = 0;
                        this.crashCombo = 0;
                        this.animPhase = 1;
                        this.animStep = 0;
                        this.endingDelay = 0;
                    }
                } else if (this.bossHealth <= 0) {
                    // Defeat branch, entered while bossHealth is 0 or less. It winds beams down,
                    // scatters explosion sprites, converts every enemy into a burst, and walks the
                    // boss off to the right.
                    this.bossExploding = true;
                    int anyShown = 0;
                    for (int i = 0; i < 3; i++) {
                        if (this.beamActive[i]) {
                            anyShown = 1;
                            if (this.beamStrength[i] == 0) {
                                this.beamFade = 5;
                            }
                        }
                    }
                    if (anyShown == 1) {
                        this.beamFade++;
                        for (int i = 0; i < 3; i++) {
                            if (this.beamActive[i]) {
                                if (this.beamFade == 1) {
                                    this.beamStrength[i] = 1;
                                } else {
                                    this.beamStrength[i] = 0;
                                    if (this.beamFade == 6) {
                                        this.beamActive[i] = false;
                                    }
                                }
                            }
                        }
                    }
                    // Keeps two explosions started in the same frame from reusing one index. It
                    // resets to -1 each frame.
                    int lastIndex = -1;
                    // Each sprite shows frames 0 to 3 and frees its slot on the fourth advance.
                    for (int i = 0; i < 6; i++) {
                        if (this.bossExplosionActive[i]) {
                            this.bossExplosionFrame[i]++;
                            if (this.bossExplosionFrame[i] > 3) {
                                this.bossExplosionFrame[i] = 0;
                                this.bossExplosionActive[i] = false;
                            }
                        }
                    }
                    // Two passes, each working on the first free slot only. A coin flip decides
                    // whether it starts, and up to three draws avoid repeating lastIndex, so at
                    // most two explosions begin per frame.
                    for (int n = 0; n < 2; n++) {
                        for (int i = 0; i < 6; i++) {
                            if (!this.bossExplosionActive[i]) {
                                // The remainder by 2 is -1, 0 or 1, so abs == 0 is the coin flip.
                                // After Math.abs, the remainder by 16 gives 0 to 15.
                                if (Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 2) == 0) {
                                    for (int tries = 0; tries < 3; tries++) {
                                        int index = Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 16);
                                        if (lastIndex != index) {
                                            lastIndex = index;
                                            this.bossExplosionSpot[i] = lastIndex;
                                            this.bossExplosionFrame[i] = 0;
                                            this.bossExplosionActive[i] = true;
                                            break;
                                        }
                                    }
                                }
                                // Stops after the first free slot whether or not it was filled, so
                                // a failed coin flip leaves it for the second pass.
                                break;
                            }
                        }
                    }
                    // Every live enemy is removed this frame. It gets a burst only if one of the
                    // six enemy burst slots is free, and the sound is skipped while finished.
                    for (int i = 0; i < 10; i++) {
                        if (this.enemyAlive[i]) {
                            this.enemyAlive[i] = false;
                            for (int s = 0; s < 6; s++) {
                                if (!this.enemyBurstActive[s]) {
                                    this.enemyBurstActive[s] = true;
                                    this.burstFrame[s] = 0;
                                    this.enemyBurstX[s] = this.enemyX[i];
                                    this.enemyBurstLane[s] = (byte) (this.enemyRow[i] / 2);
                                    if (!this.finished) {
                                        this.sound.playEffect(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Slower exit than time-up: the boss moves 1 per frame and the markers 2.
                    this.bossX++;
                    this.markerX[0] += 2;
                    this.markerX[1] += 2;
                    this.markerX[2] += 2;
                    // The boss has left the screen. Either the stage ends or, in stage 6, the next
                    // form begins.
                    if (this.bossX > 250) {
                        this.sound.stopMusic();
                        // Results path: any stage but 6, or the kind 5 form, resets the bonus
                        // counters, shows message 0 and sets gameState to 3.
                        if ((this.currentStage != 6) || (this.attackKind == 5)) {
                            this.sound.stopMusic();
                            this.sound.play(4, false);
                            this.resultPhase = 0;
                            this.animX = 0;
                            this.animY = 0;
                            this.animZ = 0;
                            this.animW = 0;
                            this.resultWaitStart = 0L;
                            this.resultWaitNow = 0L;
                            this.scrollToggle = 0;
                            this.showMessage(0, 0);
                            System.gc();
                            this.gameState = 3;
                        } else {
                            // Next form of the stage-6 boss. The sprite and cell buffers are
                            // rebuilt, every pattern counter goes back to 0, and
                            // setLevel(attackKind + 1) loads the following form.
                            this.sound.playMusic(1, true);
                            this.bossExploding = false;
                            // The fields are nulled before System.gc so the old arrays can be
                            // reclaimed before the replacements are allocated. The new arrays
                            // start all false or zero.
                            this.bossExplosionActive = null;
                            this.bossExplosionFrame = null;
                            this.bossExplosionSpot = null;
                            System.gc();
                            this.bossExplosionActive = new boolean[6];
                            this.bossExplosionFrame = new int[6];
                            this.bossExplosionSpot = new int[6];
                            this.bossPhase = true;
                            this.cellDone = null;
                            this.gateHits = null;
                            this.gateWait = null;
                            System.gc();
                            // cellDone becomes five rows of maxCellCount, and gateHits and gateWait
                            // become gateCount entries long, so per-gate hit counts and step
                            // timers restart at 0.
                            this.cellDone = new boolean[5][this.maxCellCount];
                            this.gateHits = new byte[this.gateCount];
                            this.gateWait = new byte[this.gateCount];
                            this.patternCount = 0;
                            this.attackStage = 0;
                            this.beamFrame = 0;
                            this.blinkCount = 0;
                            this.beamFade = 0;
                            this.setLevel(this.attackKind + 1);
                            // Integer halving, for example 7 becomes 3. If attackKind reads 5
                            // after setLevel, bossMaxHealth takes the halved value, so the half-health
                            // test is measured against the new total.
                            this.bossHealth /= 2;
                            if (this.attackKind == 5) {
                                this.bossMaxHealth = this.bossHealth;
                            }
                        }
                    }
                } else {
                    // Active fight: enemies scroll, the bar speed follows health, the entrance
                    // slide finishes, and then the pattern for kind runs.
                    for (int i = 0; i < 10; i++) {
                        if (this.enemyAlive[i]) {
                            this.enemyX[i] -= this.scrollSpeed / 2;
                            if ((this.enemyX[i] + 36 + 20) < 0) {
                                this.enemyAlive[i] = false;
                            }
                        }
                    }
                    // With bossMaxHealth 20, bossHealth 10 or fewer doubles barSpeed to 4. The same test
                    // switches every pattern to its low-health spawns.
                    if (this.bossHealth <= (this.bossMaxHealth / 2)) {
                        this.barSpeed = 4;
                    } else {
                        this.barSpeed = 2;
                    }
                    if (this.bossEntrance != 0) {
                        // boss is still sliding in
                        this.bossEntrance -= 3;
                        // The boss's x tracks the slide, approaching 160 by 3 per frame.
                        this.bossX = 160 + this.bossEntrance;
                        // The slide can overshoot past 0, so it is clamped. Music 2 starts here
                        // except in stage 6.
                        if (this.bossEntrance <= 0) {
                            this.bossEntrance = 0;
                            if (this.currentStage != 6) {
                                this.sound.playMusic(2, true);
                            }
                        }
                    } else if (kind == 0) {
                        // Kind 0: the bar bounces between 20 and 60, and every landing on 20, 40
                        // or 60 spawns enemies.
                        if (!this.barRising) {
                            this.barLevel -= this.barSpeed;
                            if (this.barLevel <= 20) {
                                this.barLevel = 20;
                                this.barRising = true;
                            }
                        } else {
                            this.barLevel += this.barSpeed;
                            if (this.barLevel >= 60) {
                                this.barLevel = 60;
                                this.barRising = false;
                            }
                        }
                        // At high health spawnCount is reset so each spawn point makes a pair. At
                        // low health it stays in 0 to 4 and counts single spawns.
                        if ((this.barLevel % 20) == 0) {
                            if (this.bossHealth > (this.bossMaxHealth / 2)) {
                                this.spawnCount = 0;
                            } else {
                                this.spawnCount %= 5;
                            }
                            for (int i = 0; i < 10; i++) {
                                if (!this.enemyAlive[i]) {
                                    this.enemyAlive[i] = true;
                                    // Low health: one enemy in the bar's own sub-lane at bossX + 9.
                                    // When spawnCount reads 4 it needs two hits, so every fifth
                                    // spawn is tougher.
                                    if (this.bossHealth <= (this.bossMaxHealth / 2)) {
                                        this.enemyRow[i] = (byte) (this.barLevel / 10);
                                        this.enemyX[i] = this.bossX + 9;
                                        this.enemyHits[i] = 0;
                                        if (this.spawnCount == 4) {
                                            this.enemyToughness[i] = 1;
                                        } else {
                                            this.enemyToughness[i] = 0;
                                        }
                                        this.spawnCount++;
                                        break;
                                    }
                                    // Reached with spawnCount already 1, for the second enemy of a
                                    // high-health pair: sub-lane +2 (one lane lower) at bossX + 18.
                                    // It is tougher while the bar falls.
                                    this.enemyHits[i] = 0;
                                    if (this.spawnCount != 0) {
                                        this.enemyRow[i] = (byte) ((this.barLevel / 10) + 2);
                                        this.enemyX[i] = this.bossX + 18;
                                        if (!this.barRising) {
                                            this.enemyToughness[i] = 1;
                                            break;
                                        }
                                        this.enemyToughness[i] = 0;
                                        break;
                                    }
                                    // The first enemy of a high-health pair goes one lane up, at
                                    // bossX. For barLevel 40 the pair lands in sub-lanes 2 and 6,
                                    // lanes 1 and 3. This one is tougher while the bar rises.
                                    this.enemyRow[i] = (byte) ((this.barLevel / 10) - 2);
                                    this.enemyX[i] = this.bossX;
                                    if (!this.barRising) {
                                        this.enemyToughness[i] = 0;
                                    } else {
                                        this.enemyToughness[i] = 1;
                                    }
                                    this.spawnCount++;
                                    // no break: the next free slot takes the second enemy of the pair
                                }
                            }
                        }
                    } else if (kind == 1) {
                        // Kind 1: the bar bounces between 20 and 60 until patternCount reaches 5, then
                        // freezes for a beam.
                        if (this.patternCount < 5) {
                            if (!this.barRising) {
                                this.barLevel -= this.barSpeed;
                                if (this.barLevel <= 20) {
                                    this.barLevel = 20;
                                    this.barRising = true;
                                }
                            } else {
                                this.barLevel += this.barSpeed;
                                if (this.barLevel >= 60) {
                                    this.barLevel = 60;
                                    this.barRising = false;
                                }
                            }
                        }
                        // Beam timeline, counted by beamFrame: frames 1 to 10 leave strength 0, 11
                        // is 1, 12 to 32 are 2, 33 is 1, and 34 to 38 are 0. At 39 the beam ends
                        // and patternCount resets, so the bar moves again.
                        if (this.patternCount == 5) {
                            this.beamFrame++;
                            this.beamActive[0] = true;
                            // patternCount only reaches 5 on a pass through 40, so the beam fires at
                            // barLevel 40. Its origin is bossX + 20 + 18, and beamLevel 40 targets
                            // sub-lane 4, lane 2.
                            this.beamEndX[0] = (this.bossX + 20) + ((this.barLevel * 45) / 100);
                            this.beamY[0] = ((this.barLevel + 100) - this.bossYOffset) + 30;
                            this.beamLevel[0] = this.barLevel;
                            if (this.beamFrame > 38) {
                                this.beamFrame = 0;
                                this.patternCount = 0;
                                this.beamStrength[0] = 0;
                                this.beamActive[0] = false;
                            } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                    this.beamStrength[0] = 1;
                                } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                    this.beamStrength[0] = 2;
                                }
                            } else {
                                this.beamStrength[0] = 0;
                            }
                        }
                        // Same spawns as kind 0 but with no tough enemies. When only one slot is
                        // free, spawnCount stays 1 and the next spawn point starts with the lower
                        // enemy.
                        if ((this.patternCount < 5) && ((this.barLevel % 20) == 0)) {
                            for (int i = 0; i < 10; i++) {
                                if (!this.enemyAlive[i]) {
                                    this.enemyAlive[i] = true;
                                    this.enemyToughness[i] = 0;
                                    this.enemyHits[i] = 0;
                                    if (this.bossHealth <= (this.bossMaxHealth / 2)) {
                                        this.enemyRow[i] = (byte) (this.barLevel / 10);
                                        this.enemyX[i] = this.bossX + 9;
                                        break;
                                    }
                                    if (this.spawnCount != 0) {
                                        this.enemyRow[i] = (byte) ((this.barLevel / 10) + 2);
                                        this.enemyX[i] = this.bossX + 18;
                                        this.spawnCount = 0;
                                        break;
                                    }
                                    this.enemyRow[i] = (byte) ((this.barLevel / 10) - 2);
                                    this.enemyX[i] = this.bossX;
                                    this.spawnCount++;
                                    // no break: the next free slot takes the second enemy of the pair
                                }
                            }
                        }
                        // Counts passes through the middle (barLevel 40). The fifth freezes the
                        // bar there and arms the beam from the next frame.
                        if (((this.barLevel / 20) == 2) && ((this.barLevel % 20) == 0) && (this.patternCount != 5)) {
                            this.patternCount++;
                        }
                    } else if (kind == 2) {
                        // Kind 2: the bar bounces between 0 and 80 and keeps moving during a beam
                        // while attackStage is nonzero, so the beam sweeps.
                        if ((this.patternCount < 3) || (this.attackStage != 0)) {
                            if (!this.barRising) {
                                this.barLevel -= this.barSpeed;
                                if (this.barLevel <= 0) {
                                    this.barLevel = 0;
                                    this.barRising = true;
                                }
                            } else {
                                this.barLevel += this.barSpeed;
                                if (this.barLevel >= 80) {
                                    this.barLevel = 80;
                                    this.barRising = false;
                                }
                            }
                        }
                        // The beam follows the bar: beamLevel is the current barLevel and the
                        // horizontal limit uses +18 rather than +30.
                        if (this.patternCount == 3) {
                            this.beamFrame++;
                            this.beamActive[0] = true;
                            this.beamEndX[0] = (this.bossX + 20) + ((this.barLevel * 45) / 100);
                            this.beamY[0] = ((this.barLevel + 100) - this.bossYOffset) + 18;
                            this.beamLevel[0] = this.barLevel;
                            if (this.beamFrame > 38) {
                                this.beamFrame = 0;
                                this.patternCount = 0;
                                this.beamStrength[0] = 0;
                                this.beamActive[0] = false;
                            } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                    this.beamStrength[0] = 1;
                                } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                    // Holding beamFrame at 11 keeps the beam at full strength every
                                    // frame, while attackStage 1 lets the bar carry it along.
                                    this.beamStrength[0] = 2;
                                    this.attackStage = 1;
                                    this.beamFrame = 11;
                                    // When the bar reaches exactly 40, the sweep stops and
                                    // beamFrame jumps to 32. The next frame gives the tail at 33,
                                    // and the beam is gone by 39. From 80 at speed 2, the sweep
                                    // takes 20 frames.
                                    if (((this.barLevel / 10) == 4) && ((this.barLevel % 20) == 0)) {
                                        this.attackStage = 0;
                                        this.beamFrame = 32;
                                    }
                                }
                            } else {
                                this.beamStrength[0] = 0;
                            }
                        }
                        // A single enemy spawns in the bar's sub-lane at each stop on a multiple
                        // of 20, but only before the beam.
                        if ((this.patternCount < 3) && ((this.barLevel % 20) == 0)) {
                            for (int i = 0; i < 10; i++) {
                                if (this.enemyAlive[i]) {
                                    continue;
                                }

                                this.enemyAlive[i] = true;
                                this.enemyRow[i] = (byte) (this.barLevel / 10);
                                this.enemyX[i] = this.bossX + 9;
                                this.enemyHits[i] = 0;
                                this.enemyToughness[i] = 0;
                                break;
                            }
                        }
                        // Counts stops at the ends (0 and 80). The third stop freezes the bar at
                        // that end and the beam starts there.
                        if ((((this.barLevel / 20) == 0) || ((this.barLevel / 20) == 4)) && ((this.barLevel % 20) == 0) && (this.patternCount != 3)) {
                            this.patternCount++;
                        }
                    } else if (kind == 3) {
                        // Kind 3: a marker blinks at row 40 for 16 frames, then moves opposite the
                        // bar. Nothing in this branch sets attackStage back to 0, so the warning runs
                        // once.
                        if (this.attackStage == 0) {
                            this.markerX[0] = 140;
                            this.markerRow[0] = 40;
                            this.blinkCount++;
                            // The marker is shown on even counts. Count 16 is even, so it stays
                            // visible when attackStage turns to 1.
                            if ((this.blinkCount % 2) == 0) {
                                this.markerShown[0] = true;
                                if (this.blinkCount == 16) {
                                    this.attackStage = 1;
                                }
                            } else {
                                this.markerShown[0] = false;
                            }
                        } else {
                            // After the first bounce, markerRow stays at 80 - barLevel. The clamps
                            // at the ends set both values together, so their sum remains 80.
                            if (this.patternCount < 5) {
                                if (!this.barRising) {
                                    this.barLevel -= this.barSpeed;
                                    this.markerRow[0] += this.barSpeed;
                                    if (this.barLevel <= 0) {
                                        this.barLevel = 0;
                                        this.markerRow[0] = 80;
                                        this.barRising = true;
                                    }
                                } else {
                                    this.barLevel += this.barSpeed;
                                    this.markerRow[0] -= this.barSpeed;
                                    if (this.barLevel >= 80) {
                                        this.barLevel = 80;
                                        this.markerRow[0] = 0;
                                        this.barRising = false;
                                    }
                                }
                            }
                            // The beam comes from the marker, at its row. Because patternCount counts
                            // passes through 40, marker and bar both sit at 40 when it fires.
                            if (this.patternCount == 5) {
                                this.beamFrame++;
                                this.beamActive[0] = true;
                                this.beamEndX[0] = (this.markerX[0] + ((this.barLevel * 45) / 100)) - 10;
                                this.beamY[0] = ((this.markerRow[0] - 18) + 109) - 20;
                                this.beamLevel[0] = this.markerRow[0];
                                if (this.beamFrame > 38) {
                                    this.beamFrame = 0;
                                    this.patternCount = 0;
                                    this.beamStrength[0] = 0;
                                    this.beamActive[0] = false;
                                } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                    if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                        this.beamStrength[0] = 1;
                                    } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                        this.beamStrength[0] = 2;
                                    }
                                } else {
                                    this.beamStrength[0] = 0;
                                }
                            }
                            if ((this.patternCount < 5) && ((this.barLevel % 20) == 0)) {
                                for (int i = 0; i < 10; i++) {
                                    if (this.enemyAlive[i]) {
                                        continue;
                                    }

                                    this.enemyAlive[i] = true;
                                    this.enemyHits[i] = 0;
                                    // spawnCount cycles 1, 2, 0, so every third enemy spawned
                                    // needs two hits.
                                    this.spawnCount = (this.spawnCount + 1) % 3;
                                    if (this.spawnCount == 0) {
                                        this.enemyToughness[i] = 1;
                                    } else {
                                        this.enemyToughness[i] = 0;
                                    }
                                    this.enemyRow[i] = (byte) (this.barLevel / 10);
                                    this.enemyX[i] = this.bossX + 9;
                                    break;
                                }
                            }
                            if (((this.barLevel / 20) == 2) && ((this.barLevel % 20) == 0) && (this.patternCount != 5)) {
                                this.patternCount++;
                            }
                        }
                    } else if (kind == 4) {
                        // Kind 4: the bar never stops. patternCount counts every stop on a multiple of
                        // 20, so an attack comes three stops after the last one ended.
                        if (!this.barRising) {
                            this.barLevel -= this.barSpeed;
                            if (this.barLevel <= 0) {
                                this.barLevel = 0;
                                this.barRising = true;
                            }
                        } else {
                            this.barLevel += this.barSpeed;
                            if (this.barLevel >= 80) {
                                this.barLevel = 80;
                                this.barRising = false;
                            }
                        }
                        // Attack in three stages: 16 frames of blinking warning, the
                        // beamFrame-timed beam, and 16 frames of blinking cool-down.
                        if (this.patternCount == 3) {
                            if (this.attackStage == 0) {
                                if (this.blinkCount == 0) {
                                    this.markerX[0] = 140;
                                    // Rows are chosen only on the first warning frame: each marker
                                    // gets 20 times a random 0 to 4. When both draws agree, a
                                    // single marker and beam are used.
                                    this.markerRow[0] = 20 * Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 5);
                                    this.markerX[1] = 140;
                                    this.markerRow[1] = 20 * Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 5);
                                }
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    this.markerShown[0] = true;
                                    // The second marker blinks only when its row differs, so equal
                                    // rows show one marker.
                                    if (this.markerRow[0] != this.markerRow[1]) {
                                        this.markerShown[1] = true;
                                    }
                                    if (this.blinkCount == 16) {
                                        this.attackStage = 1;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    this.markerShown[0] = false;
                                    if (this.markerRow[0] != this.markerRow[1]) {
                                        this.markerShown[1] = false;
                                    }
                                }
                            } else if (this.attackStage == 2) {
                                // Cool-down blinks in the opposite phase, so the markers end
                                // hidden at count 16. patternCount, attackStage and blinkCount are then reset for
                                // the next attack.
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    this.markerShown[0] = false;
                                    this.markerShown[1] = false;
                                    if (this.blinkCount == 16) {
                                        this.patternCount = 0;
                                        this.attackStage = 0;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    this.markerShown[0] = true;
                                    if (this.markerRow[0] != this.markerRow[1]) {
                                        this.markerShown[1] = true;
                                    }
                                }
                            } else {
                                // Beam from each marker at its own row, using markerRow rather
                                // than barLevel for both the origin and the level.
                                this.beamFrame++;
                                this.beamActive[0] = true;
                                this.beamEndX[0] = (this.markerX[0] + ((this.markerRow[0] * 45) / 100)) - 13;
                                this.beamY[0] = ((this.markerRow[0] - 18) + 109) - 20;
                                this.beamLevel[0] = this.markerRow[0];
                                if (this.markerRow[0] != this.markerRow[1]) {
                                    this.beamActive[1] = true;
                                    this.beamEndX[1] = (this.markerX[1] + ((this.markerRow[1] * 45) / 100)) - 13;
                                    this.beamY[1] = ((this.markerRow[1] - 18) + 109) - 20;
                                    this.beamLevel[1] = this.markerRow[1];
                                }
                                // Past frame 38, both beams end and attackStage moves to the cool-down.
                                if (this.beamFrame > 38) {
                                    this.beamFrame = 0;
                                    this.beamStrength[0] = 0;
                                    this.beamActive[0] = false;
                                    if (this.markerRow[0] != this.markerRow[1]) {
                                        this.beamStrength[1] = 0;
                                        this.beamActive[1] = false;
                                    }
                                    this.attackStage = 2;
                                } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                    if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                        this.beamStrength[0] = 1;
                                        if (this.markerRow[0] != this.markerRow[1]) {
                                            this.beamStrength[1] = 1;
                                        }
                                    } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                        this.beamStrength[0] = 2;
                                        if (this.markerRow[0] != this.markerRow[1]) {
                                            this.beamStrength[1] = 2;
                                        }
                                    }
                                } else {
                                    this.beamStrength[0] = 0;
                                    if (this.markerRow[0] != this.markerRow[1]) {
                                        this.beamStrength[1] = 0;
                                    }
                                }
                            }
                        }
                        if ((this.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (this.enemyAlive[i]) {
                                    continue;
                                }

                                this.enemyAlive[i] = true;
                                this.enemyHits[i] = 0;
                                // Spawning does not depend on the attack stage. Every third enemy
                                // needs two hits.
                                this.spawnCount = (this.spawnCount + 1) % 3;
                                if (this.spawnCount == 0) {
                                    this.enemyToughness[i] = 1;
                                } else {
                                    this.enemyToughness[i] = 0;
                                }
                                this.enemyRow[i] = (byte) (this.barLevel / 10);
                                this.enemyX[i] = this.bossX + 9;
                                break;
                            }
                        }
                        if (((this.barLevel % 20) == 0) && (this.patternCount != 3)) {
                            this.patternCount++;
                        }
                    } else if (kind == 5) {
                        // Kind 5: the bar is clamped to 0-80 and changes direction only when it
                        // lands on a multiple of 20, steering toward the player's lane.
                        if (!this.barRising) {
                            this.barLevel -= this.barSpeed;
                            if (this.barLevel < 0) {
                                this.barLevel = 0;
                            }
                        } else {
                            this.barLevel += this.barSpeed;
                            if (this.barLevel > 80) {
                                this.barLevel = 80;
                            }
                        }
                        if ((this.barLevel % 20) == 0) {
                            if (this.patternCount != 5) {
                                this.patternCount++;
                            }
                            // Example: bar at 60 (lane 3) with the player at laneStep 3 (lane 1)
                            // turns the bar down. Once equal, it keeps falling, passes the player
                            // and only turns at 0.
                            if (this.barLevel == 80) {
                                this.barRising = false;
                            } else if (this.barLevel == 0) {
                                this.barLevel = 0;
                                this.barRising = true;
                            } else if ((this.barLevel > 0) && (this.barLevel < 80)) {
                                // move towards the player's lane
                                if ((this.barLevel / 10 / 2) > (this.laneStep / 3)) {
                                    this.barRising = false;
                                } else if ((this.barLevel / 10 / 2) < (this.laneStep / 3)) {
                                    this.barRising = true;
                                }
                            }
                        }
                        // The same three stages as kind 4, with one marker locked to the player's
                        // lane on the first warning frame.
                        if (this.patternCount == 5) {
                            if (this.attackStage == 0) {
                                if (this.blinkCount == 0) {
                                    this.markerX[0] = 140;
                                    // laneStep / 3 rounds down, so a player between lanes targets
                                    // the lower-numbered one.
                                    this.markerRow[0] = 20 * (this.laneStep / 3);
                                }
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    this.markerShown[0] = true;
                                    if (this.blinkCount == 16) {
                                        this.attackStage = 1;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    this.markerShown[0] = false;
                                }
                            } else if (this.attackStage == 2) {
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    this.markerShown[0] = false;
                                    if (this.blinkCount == 16) {
                                        this.patternCount = 0;
                                        this.attackStage = 0;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    this.markerShown[0] = true;
                                }
                            } else {
                                this.beamFrame++;
                                this.beamActive[0] = true;
                                this.beamEndX[0] = (this.markerX[0] + ((this.markerRow[0] * 45) / 100)) - 13;
                                this.beamY[0] = ((this.markerRow[0] - 18) + 109) - 20;
                                this.beamLevel[0] = this.markerRow[0];
                                if (this.beamFrame > 38) {
                                    this.beamFrame = 0;
                                    this.beamStrength[0] = 0;
                                    this.beamActive[0] = false;
                                    this.attackStage = 2;
                                } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                    if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                        this.beamStrength[0] = 1;
                                    } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                        this.beamStrength[0] = 2;
                                    }
                                } else {
                                    this.beamStrength[0] = 0;
                                }
                            }
                        }
                        // One ordinary enemy in the bar's sub-lane at each multiple of 20, with no
                        // tough variant.
                        if ((this.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (this.enemyAlive[i]) {
                                    continue;
                                }

                                this.enemyAlive[i] = true;
                                this.enemyHits[i] = 0;
                                this.enemyToughness[i] = 0;
                                this.enemyRow[i] = (byte) (this.barLevel / 10);
                                this.enemyX[i] = this.bossX + 9;
                                break;
                            }
                        }
                    } else if (kind == 7) {
                        // Kind 7: the bar steers like kind 5, patternCount counts up to 3, and the attack
                        // uses three markers.
                        if (!this.barRising) {
                            this.barLevel -= this.barSpeed;
                            if (this.barLevel < 0) {
                                this.barLevel = 0;
                            }
                        } else {
                            this.barLevel += this.barSpeed;
                            if (this.barLevel > 80) {
                                this.barLevel = 80;
                            }
                        }
                        if ((this.barLevel % 20) == 0) {
                            if (this.patternCount != 3) {
                                this.patternCount++;
                            }
                            if (this.barLevel == 80) {
                                this.barRising = false;
                            } else if (this.barLevel == 0) {
                                this.barLevel = 0;
                                this.barRising = true;
                            } else if ((this.barLevel > 0) && (this.barLevel < 80)) {
                                if ((this.barLevel / 10 / 2) > (this.laneStep / 3)) {
                                    this.barRising = false;
                                } else if ((this.barLevel / 10 / 2) < (this.laneStep / 3)) {
                                    this.barRising = true;
                                }
                            }
                        }
                        if (this.patternCount == 3) {
                            if (this.attackStage == 0) {
                                if (this.blinkCount == 0) {
                                    this.markerX[0] = 140;
                                    this.markerRow[0] = 20 * (this.laneStep / 3);
                                    this.markerX[1] = 140;
                                    // Offsets from the player's lane are 0, then 1 or 2, then 3 or
                                    // 4, modulo 5, so the three rows always differ. For lane 2
                                    // with both draws 0, the rows are 40, 60 and 0.
                                    this.markerRow[1] = 20 * ((((this.laneStep / 3) + Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 2)) + 1) % 5);
                                    this.markerX[2] = 140;
                                    this.markerRow[2] = 20 * ((((this.laneStep / 3) + Math.abs((random.nextInt() + (int) LoadingCanvas.currentTime()) % 2)) + 3) % 5);
                                }
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    for (int i = 0; i < 3; i++) {
                                        this.markerShown[i] = true;
                                    }
                                    if (this.blinkCount == 16) {
                                        this.attackStage = 1;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    for (int i = 0; i < 3; i++) {
                                        this.markerShown[i] = false;
                                    }
                                }
                            } else if (this.attackStage == 2) {
                                this.blinkCount++;
                                if ((this.blinkCount % 2) == 0) {
                                    for (int i = 0; i < 3; i++) {
                                        this.markerShown[i] = false;
                                    }
                                    if (this.blinkCount == 16) {
                                        this.patternCount = 0;
                                        this.attackStage = 0;
                                        this.blinkCount = 0;
                                    }
                                } else {
                                    for (int i = 0; i < 3; i++) {
                                        this.markerShown[i] = true;
                                    }
                                }
                            } else {
                                // All three beams share one timeline. The end check fires while
                                // slot 0 is processed, then the loop breaks, so no slot stays on.
                                this.beamFrame++;
                                for (int i = 0; i < 3; i++) {
                                    this.beamActive[i] = true;
                                    this.beamEndX[i] = (this.markerX[i] + ((this.markerRow[i] * 45) / 100)) - 13;
                                    this.beamY[i] = ((this.markerRow[i] - 18) + 109) - 20;
                                    this.beamLevel[i] = this.markerRow[i];
                                    if (this.beamFrame > 38) {
                                        this.beamFrame = 0;
                                        this.beamStrength[0] = 0;
                                        this.beamActive[0] = false;
                                        this.beamStrength[1] = 0;
                                        this.beamActive[1] = false;
                                        this.beamStrength[2] = 0;
                                        this.beamActive[2] = false;
                                        this.attackStage = 2;
                                        break;
                                    } else if ((this.beamFrame >= 10) && (this.beamFrame <= 33)) {
                                        if ((this.beamFrame == 11) || (this.beamFrame == 33)) {
                                            this.beamStrength[i] = 1;
                                        } else if ((this.beamFrame > 11) && (this.beamFrame < 33)) {
                                            this.beamStrength[i] = 2;
                                        }
                                    } else {
                                        this.beamStrength[i] = 0;
                                    }
                                }
                            }
                        }
                        if ((this.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (this.enemyAlive[i]) {
                                    continue;
                                }

                                this.enemyAlive[i] = true;
                                this.enemyHits[i] = 0;
                                this.enemyToughness[i] = 0;
                                this.enemyRow[i] = (byte) (this.barLevel / 10);
                                this.enemyX[i] = this.bossX + 9;
                                break;
                            }
                        }
                    }
                }
                // Effect slots: enemy bursts and explosions advance frames 0 to 3 and free on the
                // fourth advance. Items last until their x + 40 falls below 0, and all three drift
                // at half the scroll speed.
                for (int i = 0; i < 6; i++) {
                    if (this.enemyBurstActive[i]) {
                        this.burstFrame[i]++;
                        this.enemyBurstX[i] -= this.scrollSpeed / 2;
                        if (this.burstFrame[i] > 3) {
                            this.enemyBurstActive[i] = false;
                        }
                    }
                    if (this.explosionActive[i]) {
                        this.fxFrame[i]++;
                        this.explosionX[i] -= this.scrollSpeed / 2;
                        if (this.fxFrame[i] > 3) {
                            this.explosionActive[i] = false;
                        }
                    }
                    if (this.itemActive[i]) {
                        this.itemX[i] -= this.scrollSpeed / 2;
                        if ((this.itemX[i] + 8 + 32) < 0) {
                            this.itemActive[i] = false;
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    // Projectile lane from its y: y 107 gives (107 - 67) / 20 = 2.
                    int lane = (this.shotY[i] - 67) / 20;
                    if (this.shotActive[i]) {
                        for (int k = 0; k < 10; k++) {
                            // An enemy is hit when it is in the same lane and the projectile span
                            // [x-36, x+16] overlaps the enemy span [ex-12, ex+12]. The four cases
                            // cover either edge inside or one span containing the other, and exact
                            // edge contact does not count.
                            if (this.enemyAlive[k] && lane == this.enemyRow[k] / 2
                                    && ((((this.shotX[i] - 6) - 30) > (this.enemyX[k] - 12)) && (((this.shotX[i] - 6) - 30) < (this.enemyX[k] + 12))
                                    || (((this.shotX[i] + 6) + 10) > (this.enemyX[k] - 12)) && (((this.shotX[i] + 6) + 10) < (this.enemyX[k] + 12))
                                    || (((this.shotX[i] - 6) - 30) < (this.enemyX[k] - 12)) && (((this.shotX[i] + 6) + 10) > (this.enemyX[k] + 12))
                                    || (((this.shotX[i] - 6) - 30) > (this.enemyX[k] - 12)) && (((this.shotX[i] + 6) + 10) < (this.enemyX[k] + 12)))) {
                                // The projectile is used up on any hit; enemyHits counts hits until
                                // it exceeds enemyToughness.
                                this.shotActive[i] = false;
                                this.enemyHits[k]++;
                                if (this.enemyHits[k] > this.enemyToughness[k]) {
                                    this.enemyAlive[k] = false;
                                    for (int s = 0; s < 6; s++) {
                                        if (!this.enemyBurstActive[s]) {
                                            this.enemyBurstActive[s] = true;
                                            this.burstFrame[s] = 0;
                                            this.enemyBurstX[s] = this.enemyX[k];
                                            this.enemyBurstLane[s] = (byte) (this.enemyRow[k] / 2);
                                            if (!this.finished) {
                                                this.sound.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }
                                    // A killed enemy drops an item in its sub-lane at its x, if an
                                    // item slot is free.
                                    for (int s = 0; s < 6; s++) {
                                        if (!this.itemActive[s]) {
                                            this.itemActive[s] = true;
                                            this.itemRow[s] = this.enemyRow[k];
                                            this.itemX[s] = this.enemyX[k];
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // A surviving enemy gets showHitSpark at its next-frame x and the
                                // projectile's y. Only the first enemy matched per projectile is
                                // handled.
                                this.showHitSpark(this.enemyX[k] - (this.scrollSpeed / 2), this.shotY[i]);
                                break;
                            }
                        }
                    }
                    if (this.shotActive[i]) {
                        for (int k = 0; k < 3; k++) {
                            // Markers absorb projectiles: the row test uses tenths, so y 107
                            // matches markerRow 40. The horizontal span [x-21, x+6] is tested
                            // against the marker centre ±12.
                            if (this.markerShown[k] && ((this.shotY[i] - 67) / 10) == (this.markerRow[k] / 10)
                                    && (((((this.shotX[i] - 6) - 15) > ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) - 12)) && (((this.shotX[i] - 6) - 15) < ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) + 12))) || (((this.shotX[i] + 6) > ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) - 12)) && ((this.shotX[i] + 6) < ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) + 12))) || ((((this.shotX[i] - 6) - 15) < ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) - 12)) && ((this.shotX[i] + 6) > ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) + 12))) || ((((this.shotX[i] - 6) - 15) > ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) - 12)) && ((this.shotX[i] + 6) < ((this.markerX[k] + ((this.markerRow[k] * 45) / 100)) + 12))))) {
                                this.shotActive[i] = false;
                                this.showHitSpark(this.markerX[k] + ((this.markerRow[k] * 45) / 100), this.shotY[i]);
                            }
                        }
                    }
                    // The boss is hit when its sub-lane barLevel / 10 is 2 * lane or 2 * lane + 1
                    // and its x plus lane * 9 is left of the projectile. With barLevel 45 the boss
                    // is in lane 2, and with bossX 160 the projectile must be past 178.
                    if (this.shotActive[i] && ((this.barLevel / 10) == (((this.shotY[i] - 67) / 20) << 1)
                            || (this.barLevel / 10) == (((this.shotY[i] - 67) / 20) << 1) + 1)
                            && (this.bossX + (lane * 9)) < this.shotX[i]) {
                        this.shotActive[i] = false;
                        this.showHitSpark(this.bossX + ((this.barLevel * 45) / 100) + 18, this.shotY[i]);
                        // Damage counts only after the entrance slide, while bossHealth is positive and
                        // before time-up. The last hit adds 10000 to baseScore, and the next frame
                        // enters the defeat branch.
                        if ((this.bossEntrance == 0) && (this.bossHealth > 0) && !this.timeUp) {
                            this.bossHealth--;
                            if (this.bossHealth <= 0) {
                                this.baseScore += 10000;
                                this.sound.stopMusic();
                                this.sound.play(8, false);
                            }
                        }
                    }
                }
                // Player damage in the boss phase. It is skipped during the post-hit grace period
                // and after the ending starts.
                if (!this.graceActive && !this.endingShown) {
                    for (int i = 0; i < 10; i++) {
                        // The laneStep ranges equal (laneStep + 1) / 3 == enemyRow / 2. Steps 0-1
                        // count as lane 0, 2-4 as lane 1, 5-7 as lane 2, 8-10 as lane 3 and 11-12
                        // as lane 4.
                        if (this.enemyAlive[i] && ((((this.enemyRow[i] / 2) == 0) && ((this.laneStep == 0) || (this.laneStep == 1))) || (((this.enemyRow[i] / 2) == 1) && ((this.laneStep == 2) || (this.laneStep == 3) || (this.laneStep == 4))) || (((this.enemyRow[i] / 2) == 2) && ((this.laneStep == 5) || (this.laneStep == 6) || (this.laneStep == 7))) || (((this.enemyRow[i] / 2) == 3) && ((this.laneStep == 8) || (this.laneStep == 9) || (this.laneStep == 10))) || (((this.enemyRow[i] / 2) == 4) && ((this.laneStep == 11) || (this.laneStep == 12))))
                                && this.isCollidingAt(this.enemyX[i])) {
                            this.hitPlayer(true);
                            // Pushes the hit count past enemyToughness, the same state a
                            // projectile kill leaves.
                            this.enemyHits[i] = (byte) (this.enemyToughness[i] + 1);
                            this.enemyAlive[i] = false;
                            for (int s = 0; s < 6; s++) {
                                if (!this.enemyBurstActive[s]) {
                                    this.enemyBurstActive[s] = true;
                                    this.burstFrame[s] = 0;
                                    this.enemyBurstX[s] = this.enemyX[i];
                                    this.enemyBurstLane[s] = (byte) (this.enemyRow[i] / 2);
                                    if (!this.finished) {
                                        this.sound.playEffect(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (this.beamActive[i] && (this.beamStrength[i] > 0)) {
                            // A live beam hurts the player when beamLevel / 20 equals laneStep /
                            // 3.
                            if ((this.beamLevel[i] / 10 / 2) == (this.laneStep / 3)) {
                                this.hitPlayer(true);
                            }
                            for (int k = 0; k < 10; k++) {
                                // A beam also clears enemies in exactly its sub-lane that are left
                                // of beamY; beamLevel 40 removes type-4 enemies.
                                if (this.enemyAlive[k] && ((this.beamLevel[i] / 10) == this.enemyRow[k]) && (this.enemyX[k] < this.beamY[i])) {
                                    this.enemyAlive[k] = false;
                                    for (int s = 0; s < 6; s++) {
                                        if (!this.enemyBurstActive[s]) {
                                            this.enemyBurstActive[s] = true;
                                            this.burstFrame[s] = 0;
                                            this.enemyBurstX[s] = this.enemyX[k];
                                            this.enemyBurstLane[s] = (byte) (this.enemyRow[k] / 2);
                                            if (!this.finished) {
                                                this.sound.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Jump countdown in the boss phase. Heights rise 4, 8, 11, 14, 16, 18, 19, 20 and
                // fall back in mirror order, so the player is airborne for 16 frames.
                if (this.jumpFrames != 0) {
                    this.jumpFrames--;
                    if (this.jumpFrames == 17) {
                        this.jumpHeight = 0;
                        this.playerFrame = 61;
                    } else if (this.jumpFrames != 0) {
                        this.playerFrame = 75 + (this.jumpFrames % 4);
                        if ((this.jumpFrames == 1) || (this.jumpFrames == 16)) {
                            this.jumpHeight = 4;
                        } else if ((this.jumpFrames == 2) || (this.jumpFrames == 15)) {
                            this.jumpHeight = 8;
                        } else if ((this.jumpFrames == 3) || (this.jumpFrames == 14)) {
                            this.jumpHeight = 11;
                        } else if ((this.jumpFrames == 4) || (this.jumpFrames == 13)) {
                            this.jumpHeight = 14;
                        } else if ((this.jumpFrames == 5) || (this.jumpFrames == 12)) {
                            this.jumpHeight = 16;
                        } else if ((this.jumpFrames == 6) || (this.jumpFrames == 11)) {
                            this.jumpHeight = 18;
                        } else if ((this.jumpFrames == 7) || (this.jumpFrames == 10)) {
                            this.jumpHeight = 19;
                        } else if ((this.jumpFrames == 8) || (this.jumpFrames == 9)) {
                            this.jumpHeight = 20;
                        }
                    } else if (this.jumpFrames == 0) {
                        this.jumpHeight = 0;
                    }
                }
            } else {
                // Gate phase. A gate moves only inside the window of columns strictly between
                // -(scroll[2] / 32) - 2 and -(scroll[2] / 32) + 10. For scroll[2] -320 that is
                // columns 9 to 19.
                for (int g = 0; g < this.gateCount; g++) {
                    if (this.gateXs[g] > ((-(this.scroll[2] / 32)) - 2) && this.gateXs[g] < ((-(this.scroll[2] / 32)) + 10)
                            && this.gateHeights[g] != this.gateFlags[g]) {
                        if (!this.gateRising[g]) {
                            this.gateWait[g]++;
                            // A gate steps when its timer reaches 5 or its position is odd. It
                            // rests five frames on each lane, crosses between lanes in one frame,
                            // and reverses at 0 and 8.
                            if ((this.gateWait[g] == 5) || ((this.gatePositions[g] % 2) == 1)) {
                                this.gateWait[g] = 0;
                                this.gatePositions[g]--;
                                if (this.gatePositions[g] < 0) {
                                    this.gatePositions[g] = 0;
                                    this.gateRising[g] = true;
                                }
                            }
                        } else {
                            this.gateWait[g]++;
                            if ((this.gateWait[g] == 5) || ((this.gatePositions[g] % 2) == 1)) {
                                this.gateWait[g] = 0;
                                this.gatePositions[g]++;
                                if (this.gatePositions[g] > 8) {
                                    this.gatePositions[g] = 8;
                                    this.gateRising[g] = false;
                                }
                            }
                        }
                    }
                }
                int hit = 0;
                if (this.jumpFrames == 0) {
                    // Only tiles in the player's rounded lane (laneStep + 1) / 3 are tested.
                    int row = (this.laneStep + 1) / 3 * 3;
                    for (int c = 0; c < 5; c++) {
                        if ((row / 3) == c) {
                            for (int j = 0; j < this.tileCount[c]; j++) {
                                // Tile box on screen. With column 10, scroll[2] -320, laneStep 6
                                // and speed 20, left is 18 and right is 50, which touches the
                                // player span [50, 62].
                                int left = (this.tileX[c][j] << 5) + this.scroll[2] + (this.laneStep * 3) - (this.scrollSpeed - 20);
                                int right = left + 32;
                                // Above speed 20 the box moves left by speed - 20 twice for its
                                // left edge, widening it to 32 + speed - 20, or 47 at speed 35.
                                if (this.scrollSpeed > 20) {
                                    left -= (this.scrollSpeed - 20);
                                }
                                // The assignment runs only for a visible, overlapping tile. hit
                                // keeps the last such tile's kind + 1, and the loop stops early
                                // only for codes 3 and above.
                                if ((this.tileX[c][j] > ((-(this.scroll[2] / 32)) - 2)) && (this.tileX[c][j] < ((-(this.scroll[2] / 32)) + 10))
                                        && (((left <= (this.playerX + 12)) && (left >= this.playerX)) || ((right <= (this.playerX + 12)) && (right >= this.playerX)) || ((left <= this.playerX) && (right >= this.playerX)))
                                        && (hit = this.tileKind[c][j] + 1) >= 3) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    this.jumpFrames--;
                }
                // No tile effects apply once the ending is shown.
                if (this.endingShown) {
                    hit = 0;
                }
                // Code 1 adds 15 to the speed up to 35, restarts the grace period and cancels a
                // pending shot.
                if (hit == 1) {
                    this.scrollSpeed += 15;
                    this.speedHold = 20;
                    if (this.scrollSpeed > 35) {
                        this.scrollSpeed = 35;
                    }
                    this.sound.playEffect(13, false);
                    this.fireCooldown = 0;
                } else if (hit == 2) {
                    // Code 2 removes 15 down to 5 and also ends the crash chain.
                    this.scrollSpeed -= 15;
                    this.speedHold = 20;
                    this.crashCombo = 0;
                    if (this.scrollSpeed < 5) {
                        this.scrollSpeed = 5;
                    }
                    this.sound.playEffect(14, false);
                } else if (hit == 4) {
                    // Code 4 starts a 17-frame jump and snaps laneStep to (laneStep + 1) / 3 * 3,
                    // so the player lands centred in the nearest lane.
                    this.jumpFrames = 17;
                    this.fireCooldown = 0;
                    if (this.laneStep < 2) {
                        this.laneStep = 0;
                    } else if (this.laneStep < 5) {
                        this.laneStep = 3;
                    } else if (this.laneStep < 8) {
                        this.laneStep = 6;
                    } else if (this.laneStep < 11) {
                        this.laneStep = 9;
                    } else {
                        this.laneStep = 12;
                    }
                    this.targetStep = this.laneStep;
                    this.sound.playEffect(16, false);
                } else if ((hit == 3) && !this.goalReached) {
                    // Code 3 starts the finish: delay 2 and goalReached make the speed 0 below. The
                    // player is snapped to the nearest lane, and it takes effect only once.
                    this.endingShown = true;
                    this.showMessage(0, 0);
                    this.endingDelay = 2;
                    this.animPhase = 1;
                    this.animStep = 0;
                    this.goalReached = true;
                    this.laneStep = (this.laneStep + 1) / 3 * 3;
                    this.targetStep = this.laneStep;
                    this.sound.vibrate(10);
                }
                // Jump display for the gate phase. A fresh jump shows frame 61 at height 0, then
                // the same 16-frame arc as the boss phase.
                if (this.jumpFrames == 17) {
                    this.jumpHeight = 0;
                    this.playerFrame = 61;
                } else if (this.jumpFrames != 0) {
                    this.playerFrame = 75 + (this.jumpFrames % 4);
                    if ((this.jumpFrames == 1) || (this.jumpFrames == 16)) {
                        this.jumpHeight = 4;
                    } else if ((this.jumpFrames == 2) || (this.jumpFrames == 15)) {
                        this.jumpHeight = 8;
                    } else if ((this.jumpFrames == 3) || (this.jumpFrames == 14)) {
                        this.jumpHeight = 11;
                    } else if ((this.jumpFrames == 4) || (this.jumpFrames == 13)) {
                        this.jumpHeight = 14;
                    } else if ((this.jumpFrames == 5) || (this.jumpFrames == 12)) {
                        this.jumpHeight = 16;
                    } else if ((this.jumpFrames == 6) || (this.jumpFrames == 11)) {
                        this.jumpHeight = 18;
                    } else if ((this.jumpFrames == 7) || (this.jumpFrames == 10)) {
                        this.jumpHeight = 19;
                    } else if ((this.jumpFrames == 8) || (this.jumpFrames == 9)) {
                        this.jumpHeight = 20;
                    }
                } else if (this.jumpFrames == 0) {
                    this.jumpHeight = 0;
                }
                // Bursts and fxActive effects each show four frames and then free their slot.
                for (int i = 0; i < 12; i++) {
                    if (this.burstActive[i]) {
                        this.burstFrame[i]++;
                        if (this.burstFrame[i] > 3) {
                            this.burstActive[i] = false;
                        }
                    }
                    if (this.fxActive[i]) {
                        this.fxFrame[i]++;
                        if (this.fxFrame[i] > 3) {
                            this.fxActive[i] = false;
                        }
                    }
                }
                for (int g = 0; g < this.gateCount; g++) {
                    // Only gates that are still standing and inside the visible window are tested.
                    // The i loop just finds the gate's position gatePositions[g].
                    if (this.gateHits[g] < this.gateTypes[g] + 1
                            && this.gateXs[g] > ((-(this.scroll[2] / 32)) - 2)
                            && this.gateXs[g] < ((-(this.scroll[2] / 32)) + 10)) {
                        for (int position = 0; position < 9; position++) {
                            if (this.gatePositions[g] == position) {
                                // Projectiles can strike a gate only while it rests on a lane
                                // (even position), and the gate's lane is position / 2.
                                if (position % 2 == 0) {
                                    for (int j = 0; j < 5; j++) {
                                        // The projectile span runs from x - (6 + shotSpeedAtFire
                                        // + scrollSpeed) to x + 6, tested against the gate centre
                                        // (column * 32) + scroll[2] + 20, ±12.
                                        if (this.shotActive[j]
                                                && (this.shotY[j] - 67) / 20 == position / 2
                                                && (this.shotX[j] - (6 + this.shotSpeedAtFire + this.scrollSpeed) <= (this.gateXs[g] << 5) + this.scroll[2] + 20 + 12
                                                        && this.shotX[j] - (6 + this.shotSpeedAtFire + this.scrollSpeed) >= (this.gateXs[g] << 5) + this.scroll[2] + 20 - 12
                                                        || this.shotX[j] + 6 >= (this.gateXs[g] << 5) + this.scroll[2] + 20 - 12 && this.shotX[j] + 6 <= (this.gateXs[g] << 5) + this.scroll[2] + 20 + 12
                                                        || this.shotX[j] - (6 + this.shotSpeedAtFire + this.scrollSpeed) <= (this.gateXs[g] << 5) + this.scroll[2] + 20 - 12 && this.shotX[j] + 6 >= (this.gateXs[g] << 5) + this.scroll[2] + 20 + 12)) {
                                            this.shotActive[j] = false;
                                            this.gateHits[g]++;
                                            // A gate falls when its hits exceed gateTypes. With
                                            // gateTypes 2, the third hit destroys it and scores
                                            // 300; earlier hits only call showHitSpark.
                                            if (this.gateHits[g] > this.gateTypes[g]) {
                                                for (int k = 0; k < 12; k++) {
                                                    if (!this.burstActive[k]) {
                                                        this.burstActive[k] = true;
                                                        this.burstFrame[k] = 0;
                                                        this.burstX[k] = this.gateXs[g];
                                                        this.burstRow[k] = (byte) (this.gatePositions[g] / 2);
                                                        if (!this.finished) {
                                                            this.sound.playEffect(11, false);
                                                        }
                                                        break;
                                                    }
                                                }
                                                this.baseScore += (this.gateTypes[g] + 1) * 100;
                                            } else {
                                                this.showHitSpark(this.gateXs[g], this.shotY[j]);
                                            }
                                        }
                                    }
                                }
                                // The player hits a standing gate in lane position / 2. An odd
                                // position counts as the lower-numbered lane, tested at the gate x
                                // plus lane * 9.
                                if (!this.graceActive && this.gateHits[g] <= this.gateTypes[g]
                                        && (this.laneStep / 3) == position / 2
                                        && this.isCollidingAt((this.gateXs[g] << 5) + this.scroll[2] + ((position / 2) * 9))) {
                                    // At cruising speed on the ground, the collision calls
                                    // hitPlayer(false) and ends the chain.
                                    if (this.jumpFrames == 0 && this.scrollSpeed <= 20) {
                                        this.hitPlayer(false);
                                        this.crashCombo = 0;
                                    } else if (this.scrollSpeed > 20) {
                                        // Above speed 20 the player smashes through. From the
                                        // second crash in a row, a label "x" plus the chain count
                                        // appears in the first free label slot.
                                        this.crashCombo++;
                                        if (this.crashCombo > 1) {
                                            for (int j = 0; j < 10; j++) {
                                                if (!this.labelActive[j]) {
                                                    this.labelActive[j] = true;
                                                    this.labelBaseY[j] = this.playerY;
                                                    this.labelOffsetY[j] = 0;
                                                    this.labelTexts[j] = new StringBuffer().append("x").append(this.crashCombo).toString();
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Airborne at normal speed, the gate is passed without
                                        // a hit but the chain resets.
                                        this.crashCombo = 0;
                                    }
                                    // In every case the gate counts as destroyed, so it cannot
                                    // trigger again.
                                    this.gateHits[g] = (byte) (this.gateTypes[g] + 1);
                                    for (int j = 0; j < 12; j++) {
                                        if (!this.burstActive[j]) {
                                            this.burstActive[j] = true;
                                            this.burstFrame[j] = 0;
                                            this.burstX[j] = this.gateXs[g];
                                            this.burstRow[j] = (byte) (this.gatePositions[g] / 2);
                                            if (!this.finished) {
                                                this.sound.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }
                                    // The chain multiplies the score. gateTypes 1 with crashCombo 3
                                    // adds 2 * 100 * 3 = 600.
                                    if (this.crashCombo > 0) {
                                        this.baseScore += ((this.gateTypes[g] + 1) * 100) * this.crashCombo;
                                    } else {
                                        this.baseScore += (this.gateTypes[g] + 1) * 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.ageLabels(0);
            // Particle burst timeline: the counter is reset at the top of the frame after it
            // passes 20. After a trigger it gives 4 rising frames and 17 falling ones.
            if (this.particleFrame > 20) {
                this.particleFrame = 0;
                this.particlesFlying = false;
                this.particleCount = 0;
            }
            // Particles rise 5 or 10 per frame for the first four frames, then fall 20 per frame,
            // while the outer pairs spread sideways.
            if (this.particlesFlying) {
                this.particleFrame++;
                if (this.particleCount > 3) {
                    if (this.particleFrame < 5) {
                        this.particleY[0] -= 5;
                        this.particleY[1] -= 5;
                        this.particleY[2] -= 10;
                        this.particleY[3] -= 10;
                    } else {
                        this.particleY[0] += 20;
                        this.particleY[1] += 20;
                        this.particleY[2] += 20;
                        this.particleY[3] += 20;
                    }
                    this.particleX[0] += 8;
                    this.particleX[1] -= 8;
                    this.particleX[2] += 3;
                    this.particleX[3] -= 3;
                } else if (this.particleCount > 2) {
                    if (this.particleFrame < 5) {
                        this.particleY[0] -= 5;
                        this.particleY[1] -= 5;
                        this.particleY[2] -= 10;
                    } else {
                        this.particleY[0] += 20;
                        this.particleY[1] += 20;
                        this.particleY[2] += 20;
                    }
                    this.particleX[0] += 5;
                    this.particleX[1] -= 5;
                } else if (this.particleCount > 1) {
                    if (this.particleFrame < 5) {
                        this.particleY[0] -= 10;
                        this.particleY[1] -= 10;
                    } else {
                        this.particleY[0] += 20;
                        this.particleY[1] += 20;
                    }
                    this.particleX[0] += 3;
                    this.particleX[1] -= 3;
                } else if (this.particleFrame < 5) {
                    this.particleY[0] -= 10;
                } else {
                    this.particleY[0] += 20;
                }
            }
            // The grace period lasts 21 frames and is frozen while finished.
            if (this.graceActive && !this.finished) {
                this.graceFrames++;
                if (this.graceFrames > 20) {
                    this.graceActive = false;
                    this.graceFrames = 0;
                }
            }
            // The trigger starts the grace period and, unless particles are already flying, bursts
            // one to four particles from the player based on the collected count.
            if (this.hitPending) {
                this.hitPending = false;
                this.graceActive = true;
                if (!this.particlesFlying) {
                    this.particlesFlying = true;
                    this.particleCount = (byte) this.bonusCount;
                    this.particleFrame = 0;
                    for (int i = 0; i < 4; i++) {
                        this.particleX[i] = this.playerX;
                        this.particleY[i] = this.playerY;
                    }
                }
                // The collected count is lost even when no new burst starts.
                this.bonusCount = 0;
            }
            if (this.bossPhase) {
                for (int i = 0; i < 6; i++) {
                    // Items are collected in the player's rounded lane, tested at the item x minus
                    // 20. Each one adds to bonusCount, capped at 99.
                    if (this.itemActive[i] && (this.itemRow[i] / 2) == ((this.laneStep + 1) / 3)
                            && this.isCollidingAt(this.itemX[i] - 20)) {
                        for (int s = 0; s < 6; s++) {
                            if (!this.explosionActive[s]) {
                                this.explosionActive[s] = true;
                                this.explosionX[s] = this.itemX[i];
                                this.explosionRow[s] = this.itemRow[i];
                                this.fxFrame[s] = 0;
                                // The pickup sound plays only while the boss still has health.
                                if (this.bossHealth > 0) {
                                    this.sound.playEffect(12, false);
                                }
                                break;
                            }
                        }
                        this.bonusCount++;
                        if (this.bonusCount > 99) {
                            this.bonusCount = 99;
                        }
                        this.itemActive[i] = false;
                    }
                }
            } else {
                // The gate phase hands the player's rounded lane to collectCells.
                this.collectCells((this.laneStep + 1) / 3);
            }
            // Lane glide: a key press moves laneStep one step off the lane, and these steps
            // continue one per frame until the next multiple of 3. From 6, pressing key 1 gives 5,
            // 4, then 3, where targetStep becomes 3.
            if (this.laneStep > this.targetStep) {
                this.laneStep++;
                if ((this.laneStep % 3) == 0) {
                    this.targetStep = this.laneStep;
                }
            }
            if (this.laneStep < this.targetStep) {
                this.laneStep--;
                if ((this.laneStep % 3) == 0) {
                    this.targetStep = this.laneStep;
                }
            }
            // Held keys 1 and 4 move only a settled, grounded player with no shot pending, before
            // any ending. laneStep is kept in 0 to 12.
            if ((this.laneStep % 3) == 0 && (this.jumpFrames == 0) && (this.fireCooldown == 0) && !this.finished && !this.goalReached) {
                if (KeyInput.isKeyDown(1)) {
                    this.laneStep--;
                    if (this.laneStep < 0) {
                        this.laneStep = 0;
                    }
                } else if (KeyInput.isKeyDown(4)) {
                    this.laneStep++;
                    if (this.laneStep > 12) {
                        this.laneStep = 12;
                    }
                }
            }
            // Position from the step. laneStep 7 gives x 53 and y 74 + 40 + 7 = 121, minus the
            // jump height.
            this.playerX = 32 + (this.laneStep * 3);
            this.playerY = 74 + ((this.laneStep / 3) * 20) - this.jumpHeight;
            if ((this.laneStep % 3) != 0) {
                this.playerY += ((this.laneStep % 3) * 7);
            }
            // Speed recovery pauses during jumps. After a boost to 35 with speedHold 20, the speed
            // holds for five frames and then drops 1 per frame, reaching 20 exactly as speedHold
            // hits 0.
            if (this.jumpFrames == 0) {
                if (this.speedHold != 0) {
                    this.speedHold--;
                    if (this.speedHold < 0) {
                        this.speedHold = 0;
                    }
                }
                // Both drifts need speedHold below 15, which gives the five-frame hold after any
                // speed tile.
                if (this.scrollSpeed > 20 && this.speedHold < 15) {
                    this.scrollSpeed--;
                }
                if (this.scrollSpeed < 20 && this.speedHold < 15) {
                    this.scrollSpeed++;
                }
                // During the ending the speed stays 0 until the delay has counted down below 4.
                if (this.endingShown && this.endingDelay < 4) {
                    this.scrollSpeed = 0;
                    this.crashCombo = 0;
                }
                // speedHold 0 forces the cruising speed, and reaching exactly 20 clears any
                // remaining grace.
                if (!this.finished) {
                    if (this.speedHold == 0) {
                        this.scrollSpeed = 20;
                        this.crashCombo = 0;
                    }
                    if (this.scrollSpeed == 20) {
                        this.speedHold = 0;
                    }
                }
                // After the finish tile the ride stays stopped.
                if (this.goalReached) {
                    this.scrollSpeed = 0;
                    this.crashCombo = 0;
                }
            }
            // Far layer: a tenth of the speed, plus one extra step on odd frames when that rounds
            // to 0. That includes speed 0, so it drifts even when stopped.
            this.scroll[0] -= this.scrollSpeed / 10;
            if ((this.scrollSpeed / 10) == 0 && (this.frame % 2) == 1) {
                this.scroll[0]--;
            }
            // scroll[1] and scroll[2] move at full speed, and courseProgress is reduced by the same
            // distance.
            this.scroll[1] -= this.scrollSpeed;
            this.scroll[2] -= this.scrollSpeed;
            this.courseProgress -= this.scrollSpeed;
            // A segment has scrolled past once segmentLength + scroll[2] + 64 drops below 0.
            if (this.segmentsLeft >= 0) {
                if ((this.segmentLength + this.scroll[2] + 64) < 0) {
                    this.segmentsLeft--;
                    if (this.segmentsLeft >= 0) {
                        // Wraps scroll[2] into the next segment. -600 % 248 is -104 in Java, so
                        // the result is -104 + 310 = 206.
                        this.scroll[2] = (this.scroll[2] % 248) + 248 + 62;
                    }
                    // Gate state is rebuilt for the new segment, so every gate starts with no hits
                    // and step timer 0.
                    this.cellDone = null;
                    this.gateHits = null;
                    this.gateWait = null;
                    System.gc();
                    this.cellDone = new boolean[5][this.maxCellCount];
                    this.gateHits = new byte[this.gateCount];
                    this.gateWait = new byte[this.gateCount];
                }
            } else if (!this.bossPhase) {
                // With no segments left, the boss phase starts: setLevel loads the current stage
                // and fresh cell and gate buffers are made.
                this.bossPhase = true;
                this.cellDone = null;
                this.gateHits = null;
                this.gateWait = null;
                System.gc();
                this.cellDone = new boolean[5][this.maxCellCount];
                this.gateHits = new byte[this.gateCount];
                this.gateWait = new byte[this.gateCount];
                this.setLevel(this.currentStage);
                if (this.currentStage != 6) {
                    this.sound.stopMusic();
                    this.sound.play(6, false);
                }
            }
        }
        // Ending screen. It runs once the delay is exactly 0 and the menu is closed.
        if ((this.menuPhase != 1) && this.endingShown && (this.endingDelay == 0)) {
            // Three frames after the ending starts, message 6,7 and sound 5 are shown. animPhase
            // 0 then waits for a key.
            if (this.animPhase != 0) {
                this.animStep++;
                if (this.animStep > 2) {
                    this.animStep = 0;
                    this.animPhase = 0;
                    this.showMessage(6, 7);
                    this.sound.play(5, false);
                }
            } else if (KeyInput.isKeyPressed(48)) {
                // Key code 48 retries: gameState 2, beams and projectiles cleared, the gate
                // buffers rebuilt, then resetState.
                this.jumpFrames = 0;
                this.showMessage(0, 0);
                this.gameMode = 2;
                this.gameState = 2;
                this.sound.play(3, false);
                this.cellDone = null;
                this.gateHits = null;
                this.gateWait = null;
                this.beamActive[0] = false;
                this.beamActive[1] = false;
                this.beamActive[2] = false;
                this.sparkShown = false;
                for (int i = 0; i < 5; i++) {
                    this.shotActive[i] = false;
                }
                this.cellDone = new boolean[5][this.maxCellCount];
                this.gateHits = new byte[this.gateCount];
                this.gateWait = new byte[this.gateCount];
                resetState();
            } else if (KeyInput.isKeyPressed(64)) {
                // Key code 64 leaves to the title.
                resetToTitle();
            }
        }
        // The timer runs only while playing (gameState 1), with the menu closed and before the
        // ending. distanceTravelled adds up the distance scrolled.
        if ((this.gameState == 1) && (this.menuPhase == 0) && !this.endingShown) {
            this.distanceTravelled += this.scrollSpeed;
            // It stops in the boss phase once the boss is beaten.
            if (!this.bossPhase || (this.bossHealth > 0)) {
                // Three-part countdown: timeHundredths falls 10 per frame and borrows 100 from
                // timeSeconds, which borrows 60 from timeMinutes. Borrowing with
                // timeMinutes already 0 sets timeUp; for example, 0:00:05 runs out on the next
                // frame.
                if (!this.timeUp) {
                    this.timeHundredths -= 10;
                    if (this.timeHundredths < 0) {
                        this.timeHundredths += 100;
                        this.timeSeconds--;
                        if (this.timeSeconds < 0) {
                            this.timeSeconds += 60;
                            if (this.timeMinutes > 0) {
                                this.timeMinutes--;
                            } else {
                                this.timeUp = true;
                            }
                        }
                    }
                }
                // Once time is up, all three parts read 0, and the borrow above leaves them there.
                if (this.timeUp) {
                    this.timeMinutes = 0;
                    this.timeSeconds = 0;
                    this.timeHundredths = 0;
                }
            }
        }
    }

/*
 * Holds one round's play state as many fixed-size parallel arrays and scalar counters, and
 * provides the steps that reset, end and prepare a round. resetState rebuilds every array at its
 * starting size and puts counters back to their start values. On stage 6 it also switches to bonus
 * mode with grids sized from maxCellCount and gateCount. hitPlayer starts one of two ending sequences
 * depending on whether any bonus was collected. isCollidingAt tests the player's horizontal span
 * against a column, and requestCarouselResources queues the images and sounds the screen needs through loader.
 */

   /**
    * keepScroll is read only when bonusCount is positive. With no bonus, scrollSpeed is always
    * zeroed and the longer ending (endingDelay 6, animPhase 1) starts with a message.
    */
   private void hitPlayer(boolean keepScroll) {
      if (bonusCount > 0) {
         finished = true;
         endingDelay = 3;
         if (!keepScroll) {
            scrollSpeed = 0;
         }
         crashCombo = 0;
         hitPending = true;
         sound.playEffect(15, false);
      } else {
         endingDelay = 6;
         animPhase = 1;
         animStep = 0;
         finished = true;
         endingShown = true;
         showMessage(0, 0);
         scrollSpeed = 0;
         crashCombo = 0;
      }
      // Both branches reach this, so the vibration runs for 10 pulses after any hit.
      sound.vibrate(10);
   }

   /**
    * The player spans playerX-12 to playerX+12 and the column spans column to column+32, with
    * strict bounds at both ends. For example, playerX 50 and column 30 give a left edge of 38,
    * which lies inside 30..62, so the result is true. With playerX 42, the left edge 30 equals
    * column and fails, but the right edge 54 passes. Returns false at once when verifyChecksum19
    * is true.
    */
   private boolean isCollidingAt(int column) {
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
    * runs at the end. scroll is cleared in place instead. cellDone, gateHits and gateWait are
    * left as they were unless the stage is 6.
    */
   private void resetState() {
      beamStrength = null;
      beamEndX = null;
      beamY = null;
      beamLevel = null;
      beamActive = null;
      bossExploding = false;
      particleCount = 0;
      particleX = null;
      particleY = null;
      particleFrame = 0;
      markerShown = null;
      markerX = null;
      markerRow = null;
      fxFrame = null;
      fxActive = null;
      fxLane = null;
      fxColumn = null;
      burstActive = null;
      burstX = null;
      burstRow = null;
      burstFrame = null;
      enemyAlive = null;
      enemyRow = null;
      enemyX = null;
      enemyToughness = null;
      enemyHits = null;
      itemActive = null;
      itemRow = null;
      itemX = null;
      enemyBurstActive = null;
      enemyBurstX = null;
      enemyBurstLane = null;
      explosionActive = null;
      explosionX = null;
      explosionRow = null;
      bossExplosionActive = null;
      bossExplosionFrame = null;
      bossExplosionSpot = null;
      labelActive = null;
      labelTexts = null;
      labelBaseY = null;
      labelOffsetY = null;
      crashCombo = 0;
      beamStrength = new int[3];
      beamEndX = new int[3];
      beamY = new int[3];
      beamLevel = new int[3];
      beamActive = new boolean[3];
      sparkShown = false;
      sparkX = 0;
      sparkY = 0;
      particleX = new int[4];
      particleY = new int[4];
      markerShown = new boolean[3];
      markerX = new int[3];
      markerRow = new int[3];
      fxFrame = new byte[12];
      fxActive = new boolean[12];
      fxLane = new byte[12];
      fxColumn = new short[12];
      burstActive = new boolean[12];
      burstX = new short[12];
      burstRow = new byte[12];
      burstFrame = new byte[12];
      bossExplosionActive = new boolean[6];
      bossExplosionFrame = new int[6];
      bossExplosionSpot = new int[6];
      labelActive = new boolean[10];
      labelTexts = new String[10];
      labelBaseY = new int[10];
      labelOffsetY = new int[10];
      enemyAlive = new boolean[10];
      enemyRow = new byte[10];
      enemyX = new int[10];
      enemyToughness = new byte[10];
      enemyHits = new byte[10];
      itemActive = new boolean[6];
      itemRow = new byte[6];
      itemX = new int[6];
      enemyBurstActive = new boolean[6];
      enemyBurstX = new int[6];
      enemyBurstLane = new byte[6];
      explosionActive = new boolean[6];
      explosionX = new int[6];
      explosionRow = new byte[6];
      timeUp = false;
      hitPending = false;
      spawnCount = 0;
      finished = false;
      endingShown = false;
      endingDelay = 0;
      menuPhase = 0;
      frame = 0;
      laneStep = 6;
      targetStep = 6;
      playerY = 114;
      // laneStep must be set first. With laneStep 6 this gives 32 + 18 = 50.
      playerX = 32 + laneStep * 3;
      // Depends on segmentCount having been set before this call, since resetState never assigns it.
      segmentsLeft = segmentCount - 1;
      courseProgress = 0;
      timeHundredths = 0;
      timeSeconds = 0;
      timeMinutes = 3;
      particlesFlying = false;
      bossPhase = false;
      graceActive = false;
      graceFrames = 0;
      scroll[0] = 0;
      scroll[1] = 0;
      scroll[2] = 0;
      baseScore = 0;
      bonusCount = 0;
      goalReached = false;
      playerFrame = 60;
      // stage 6 switches to the boss phase with a larger grid and half the health
      if (currentStage == 6) {
         bossPhase = true;
         cellDone = null;
         gateHits = null;
         gateWait = null;
         // The old grids are nulled and collected before the larger ones are allocated, so both
         // sets need not fit in memory at once.
         System.gc();
         cellDone = new boolean[5][maxCellCount];
         gateHits = new byte[gateCount];
         gateWait = new byte[gateCount];
         setLevel(3);
         // Integer division rounds down: a health of 5 becomes 2, and 1 becomes 0.
         bossHealth /= 2;
      }
      System.gc();
   }

   /**
    * Sets the shared KeyInput.frameDelay to 10, then requests image 4, images 31 through 59 and
    * 130 through 150 inclusive (29 and 21 images), and sounds 7 and 0.
    */
   private void requestCarouselResources() {
      KeyInput.frameDelay = 10;
      loader.requestImage(4);
      int i;
      for (i = 31; i <= 59; i++) {
         loader.requestImage(i);
      }
      for (i = 130; i <= 150; i++) {
         loader.requestImage(i);
      }
      loader.requestSound(7);
      loader.requestSound(0);
   }

/*
 * Draws one frame of the game's screens onto a MIDP Graphics, choosing what to draw from a chain
 * of state fields. `gameMode` picks the top level: 0 draws the splash, 1 draws one of the menu screens
 * keyed by `menuScreen`, and 2 draws one of the scenes keyed by `gameState`. Inside each screen,
 * `animPhase`, `animStep`, `frame` and the stage-specific counters give positions and which
 * elements appear. `paint` only reads these fields and never writes one, so the counters must be
 * advanced between repaints for any slide, wipe or blink to move. All sprite drawing goes through
 * `renderer.drawFrame`, and rectangles go through `Renderer.fillRectScaled`.
 */

    /**
     * Renders the whole screen for the current state. A gameMode, menu screen or scene number without
     * a case falls through and draws nothing, which leaves whatever the Graphics already held.
     */
    public final void paint(Graphics graphics) {
        switch (gameMode) {
            case 0: {
                this.drawStatusBars(graphics);
                return;
            }
            case 1: {
                // White is made current once for every menu screen. The screens that fill coloured
                // panels set their own color before each fill.
                graphics.setColor(255, 255, 255);
                switch (menuScreen) {
                    case 0: {
                        this.drawTileRow(graphics, 0);
                        // With animStep at zero the title sits still. Any other value draws only
                        // the three sliding frames, offset by animPhase and animStep.
                        if (this.animStep == 0) {
                            this.drawTitleArt(graphics);
                            this.renderer.drawFrame(graphics, 3, 235, 238, 40);
                            // (frame & 6) is zero only when frame % 8 is 0 or 1, so frame 2 shows
                            // for six ticks out of every eight and is hidden for the other two.
                            if ((this.frame & 6) == 0) break;
                            this.renderer.drawFrame(graphics, 2, 120, 180, 17);
                            break;
                        }
                        // Frame 1 moves diagonally, because animPhase is added to both of its
                        // coordinates. Frames 26 and 28 move left by animPhase and animStep
                        // respectively.
                        this.renderer.drawFrame(graphics, 1, 3 + this.animPhase, 56 + this.animPhase, 20);
                        this.renderer.drawFrame(graphics, 26, 120 - this.animPhase, 10, 17);
                        this.renderer.drawFrame(graphics, 28, 120 - this.animStep, 10, 17);
                        break;
                    }
                    case 1: {
                        this.drawTileRow(graphics, 0);
                        this.drawTitleArt(graphics);
                        this.renderer.drawFrame(graphics, 4, 0, 200, 6);
                        // The idle state draws only the selected entry plus the two blinking
                        // frames at the screen edges. While sliding, the current entry and its
                        // neighbour are drawn 240 apart.
                        if (this.animPhase == 0 && this.animStep == 0) {
                            if ((this.frame & 6) != 0) {
                                this.renderer.drawFrame(graphics, 33, 10, 200, 6);
                                this.renderer.drawFrame(graphics, 34, 230, 200, 10);
                            }
                            this.renderer.drawFrame(graphics, 5 + this.cursor, 120, 200, 3);
                            break;
                        }
                        int current = this.cursor;
                        int next = 0;
                        // neighbour entry in the sliding direction, skipping entry 2
                        if (this.animPhase > 0) {
                            // For example, with cursor 3 moving back, next becomes 2 and is
                            // bumped to 1. With cursor 0 moving back, next is -1 and wraps to
                            // 6. Moving forward from 6 gives 7, which wraps to 0. Entry 2 is
                            // therefore never shown as a neighbour.
                            next = current - 1;
                            if (next == 2) {
                                --next;
                            }
                            if (next < 0) {
                                next = 6;
                            }
                        } else {
                            next = current + 1;
                            if (next == 2) {
                                ++next;
                            }
                            if (next > 6) {
                                next = 0;
                            }
                        }
                        // A positive animPhase places the neighbour one screen width to the left of
                        // the current entry, and otherwise to the right. As animStep grows in
                        // the matching direction, the neighbour reaches 120, the centre.
                        if (this.animPhase > 0) {
                            this.renderer.drawFrame(graphics, current + 5, 120 + this.animStep, 200, 3);
                            this.renderer.drawFrame(graphics, next + 5, 120 + this.animStep + -240, 200, 3);
                            break;
                        }
                        this.renderer.drawFrame(graphics, current + 5, 120 + this.animStep, 200, 3);
                        this.renderer.drawFrame(graphics, next + 5, 120 + this.animStep + 240, 200, 3);
                        break;
                    }
                    case 2: {
                        this.drawTileRow(graphics, 32);
                        // The preview strip is drawn only for an unlocked stage while the ring is
                        // idle. Otherwise the same area is tiled with frame 31.
                        if (this.cursor <= this.unlockedStage && this.animPhase == 0) {
                            this.drawStageBackground(graphics, this.cursor, -this.frame, 177);
                        } else {
                            // A 9 by 3 grid spaced 28 across and 20 down, starting at y 177,
                            // covers x 0..252 and y 177..237, which fills the 240-wide panel
                            // outlined below.
                            for (int i = 0; i < 9; ++i) {
                                for (int j = 0; j < 3; ++j) {
                                    this.renderer.drawFrame(graphics, 31, i * 28, 20 * j + 177, 20);
                                }
                            }
                        }
                        // ring of stage icons, drawn back to front
                        for (int n4 = 7; n4 >= 0; --n4) {
                            int slot;
                            int stage;
                            // While idle, slot n maps to stage (cursor - 1 + n) mod 8, with the
                            // +8 keeping the sum non-negative. With cursor 3, slot 1 holds
                            // stage 3, slot 0 holds stage 2 and slot 7 holds stage 1. With
                            // cursor 0, slot 0 holds stage 7.
                            if (this.animPhase == 0) {
                                slot = n4;
                                stage = (this.cursor - 1 + slot + 8) % 8;
                                // Slot 1 always holds the selected stage, so frame 57, 58 or 59 is
                                // drawn beside it, cycling with frame % 3.
                                if (slot == 1) {
                                    this.renderer.drawFrame(graphics, 57 + this.frame % 3, 35 - this.rotX[slot] + 20, 120 - this.rotY[slot] + -15, 6);
                                }
                            } else {
                                // While sliding, the slot is n4 - 1 mod 8 with 0 and 7 swapped. So
                                // n4 = 0 gives slot 0, n4 = 1 gives slot 7, and n4 = 2..7 give
                                // slots 1..6. The back-to-front order then ends with slots 7 and
                                // 0.
                                if ((slot = (n4 - 1 + 8) % 8) == 0) {
                                    slot = 7;
                                } else if (slot == 7) {
                                    slot = 0;
                                }
                                // The stage offset depends on direction. Moving back uses the same
                                // mapping as the idle ring, and moving forward shifts every stage
                                // by one, so slots keep their stage while the cursor changes.
                                if (this.animPhase > 0) {
                                    stage = (this.cursor - 1 + slot + 8) % 8;
                                } else {
                                    stage = (this.cursor + slot + 8) % 8;
                                }
                            }
                            // The second frame in each entry is 48 + stage only for unlocked
                            // stages, and otherwise frame 56. The frame 37 + stage is drawn for
                            // every stage, locked or not.
                            if (stage > this.unlockedStage) {
                                this.renderer.drawFrame(graphics, 56, 50 - this.rotX[slot] + 20 + 12, 120 - this.rotY[slot] + -15, 6);
                            } else {
                                this.renderer.drawFrame(graphics, 48 + stage, 50 - this.rotX[slot] + 20 + 12, 120 - this.rotY[slot] + -15, 6);
                            }
                            this.renderer.drawFrame(graphics, 37 + stage, 50 - this.rotX[slot] + 20 + -4, 120 - this.rotY[slot] + -15, 6);
                        }
                        // The header pair drawn here (frames 4 and 47) is the same layout that
                        // screens 3, 6 and 7 use with frames 6, 9 and 10.
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 47, 18, 14, 6);
                        this.drawFramedBox(graphics, 0, 176, 240, 64);
                        break;
                    }
                    case 3: {
                        this.drawTileRow(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 6, 18, 14, 6);
                        graphics.setColor(80, 0, 71);
                        Renderer.fillRectScaled(graphics, 0, 60, 240, 120);
                        graphics.setColor(100, 1, 89);
                        Renderer.fillRectScaled(graphics, 0, 70, 240, 100);
                        // The two edge frames blink on the same six-in-eight cycle as the title
                        // prompt, and are hidden entirely while a page slide runs.
                        if ((this.frame & 6) != 0 && this.animPhase == 0) {
                            this.renderer.drawFrame(graphics, 33, 10, 120, 20);
                            this.renderer.drawFrame(graphics, 34, 230, 120, 24);
                        }
                        // Pass 1 draws the page at offset 0, and pass 0 draws the selected page
                        // shifted by 240 × animPhase. With animPhase 0, both passes draw the
                        // selected page at the same place.
                        for (int i = 0; i < 2; ++i) {
                            int offsetX = 240 * this.animPhase * (1 - i);
                            int centerX = offsetX + 120 + this.animStep;
                            // Pages run 0..8. Page 0 is the totals and pages 1..8 are stages 0..7.
                            // Any negative page becomes 8 and any page above 8 becomes 0, so with
                            // cursor 0 and animPhase 1 the second pass shows page 8.
                            int page = this.cursor - this.animPhase * i;
                            if (page < 0) {
                                page = 8;
                            } else if (page > 8) {
                                page = 0;
                            }
                            if (page == 0) {
                                // totals page
                                this.renderer.drawFrame(graphics, 86, centerX, 85, 3);
                                int ratingTotal = 0;
                                // Until stage index 7 has a positive score, the totals page shows
                                // zero for both the rating and the score, whatever the other
                                // entries hold.
                                if (this.stageScores[7] > 0) {
                                    for (int j = 0; j < 8; ++j) {
                                        ratingTotal += this.bestTimes[j];
                                    }
                                }
                                this.drawClock(graphics, 75 + this.animStep + offsetX, 100, ratingTotal);
                                this.renderer.drawFrame(graphics, 85, centerX, 130, 3);
                                int scoreTotal = 0;
                                if (this.stageScores[7] > 0) {
                                    for (int j = 0; j < 8; ++j) {
                                        scoreTotal += this.stageScores[j];
                                    }
                                }
                                this.drawScoreDigits(graphics, scoreTotal, offsetX + 66 + this.animStep, 150, 12);
                                continue;
                            }
                            // Frame page + 36 is the same 36-plus-digit family the breakdown uses
                            // for digits, and page is 1..8 here.
                            this.renderer.drawFrame(graphics, 35, centerX - 10, 85, 3);
                            this.renderer.drawFrame(graphics, page + 36, centerX + 40, 85, 3);
                            int icon = 56;
                            // The icon for stage page - 1 follows the ring's rule: frame 47 + page
                            // when unlocked, and frame 56 otherwise.
                            if (page - 1 <= this.unlockedStage) {
                                icon = page + 48 - 1;
                            }
                            this.renderer.drawFrame(graphics, icon, centerX, 100, 17);
                            this.drawClock(graphics, offsetX + 75 + this.animStep, 130, this.bestTimes[page - 1]);
                            this.drawScoreDigits(graphics, this.stageScores[page - 1], offsetX + 66 + this.animStep, 150, 12);
                        }
                        break;
                    }
                    case 5: {
                        this.drawTileRow(graphics, 0);
                        this.drawTitleArt(graphics);
                        this.drawOptions(graphics);
                        break;
                    }
                    case 8: {
                        this.drawTileRow(graphics, 0);
                        this.drawTitleArt(graphics);
                        graphics.setColor(0, 59, 131);
                        Renderer.fillRectScaled(graphics, 0, 100, 240, 60);
                        graphics.setColor(0, 69, 149);
                        Renderer.fillRectScaled(graphics, 0, 110, 240, 40);
                        this.renderer.drawFrame(graphics, 11, 120, 120, 3);
                        if ((this.frame & 6) != 0 && this.animPhase == 0) {
                            this.renderer.drawFrame(graphics, 33, 11, 140, 6);
                            this.renderer.drawFrame(graphics, 34, 188, 140, 6);
                        }
                        if (this.animPhase > 0) {
                            // Selection 0 puts frame 25 in the centre and frame 24 beside it, and
                            // cursor 1 swaps them. Only these two entries exist, so the
                            // neighbour is always the other one.
                            this.renderer.drawFrame(graphics, this.cursor == 0 ? 25 : 24, 120 + this.animStep, 140, 3);
                            this.renderer.drawFrame(graphics, this.cursor == 0 ? 24 : 25, 120 + this.animStep + -240, 140, 3);
                            break;
                        }
                        this.renderer.drawFrame(graphics, this.cursor == 0 ? 25 : 24, 120 + this.animStep, 140, 3);
                        this.renderer.drawFrame(graphics, this.cursor == 0 ? 24 : 25, 120 + this.animStep + 240, 140, 3);
                        break;
                    }
                    case 9: {
                        this.drawStatusBars(graphics);
                        break;
                    }
                    case 6: {
                        this.drawTileRow(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 9, 18, 14, 6);
                        graphics.setColor(24, 0, 72);
                        Renderer.fillRectScaled(graphics, 7, 42, 226, 192);
                        this.drawFramedBox(graphics, 7, 42, 226, 192);
                        graphics.setColor(164, 185, 215);
                        this.renderer.drawScrollList(graphics, 120, 50, 17);
                        break;
                    }
                    case 7: {
                        this.drawTileRow(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 10, 18, 14, 6);
                        graphics.setColor(24, 0, 72);
                        Renderer.fillRectScaled(graphics, 7, 42, 226, 192);
                        this.drawFramedBox(graphics, 7, 42, 226, 192);
                        graphics.setColor(164, 185, 215);
                        this.renderer.drawScrollList(graphics, 120, 50, 17);
                    }
                }
                return;
            }
            case 2: {
                // Scene numbers are sparse (1, 2, 3, 10, 20, 30 and 40). Any other number drawn in
                // gameMode 2 leaves the screen untouched.
                switch (gameState) {
                    case 1: {
                        this.drawGameplay(graphics);
                        // Step 0 draws only the stage background. Step 1 is a four-entry carousel
                        // on a blue band, and step 2 shows the info panel over the background.
                        switch (menuPhase) {
                            case 0: {
                                return;
                            }
                            case 1: {
                                graphics.setColor(0, 59, 131);
                                Renderer.fillRectScaled(graphics, 0, 100, 240, 60);
                                graphics.setColor(0, 69, 149);
                                Renderer.fillRectScaled(graphics, 0, 110, 240, 40);
                                this.renderer.drawFrame(graphics, 121, 120, 120, 3);
                                if ((this.frame & 6) != 0 && this.animPhase == 0) {
                                    this.renderer.drawFrame(graphics, 33, 5, 140, 6);
                                    this.renderer.drawFrame(graphics, 34, 235, 140, 10);
                                }
                                int currentFrame = 0;
                                int nextFrame = 0;
                                int previousFrame = 0;
                                // The four entries form a cycle of frames 16, 8, 18 and 17 for
                                // selections 0..3. Next is the following cursor's frame and
                                // previous the preceding one, so cursor 0 has previous 17 and
                                // next 8. Any other cursor leaves all three at frame 0.
                                switch (this.cursor) {
                                    case 1: {
                                        currentFrame = 8;
                                        nextFrame = 18;
                                        previousFrame = 16;
                                        break;
                                    }
                                    case 2: {
                                        currentFrame = 18;
                                        nextFrame = 17;
                                        previousFrame = 8;
                                        break;
                                    }
                                    case 3: {
                                        currentFrame = 17;
                                        nextFrame = 16;
                                        previousFrame = 18;
                                        break;
                                    }
                                    case 0: {
                                        currentFrame = 16;
                                        nextFrame = 8;
                                        previousFrame = 17;
                                    }
                                }
                                // A positive animPhase shows the previous entry on the left, and
                                // otherwise the next entry on the right, matching the direction
                                // rule of the menu carousel.
                                if (this.animPhase > 0) {
                                    this.renderer.drawFrame(graphics, currentFrame, 120 + this.animStep, 140, 3);
                                    this.renderer.drawFrame(graphics, previousFrame, 120 + this.animStep + -240, 140, 3);
                                    break;
                                }
                                this.renderer.drawFrame(graphics, currentFrame, 120 + this.animStep, 140, 3);
                                this.renderer.drawFrame(graphics, nextFrame, 120 + this.animStep + 240, 140, 3);
                                break;
                            }
                            case 2: {
                                this.drawOptions(graphics);
                            }
                        }
                        return;
                    }
                    case 2: {
                        this.drawGameplay(graphics);
                        // Step 0 slides a 4-pixel bar in from the left. At fadeCounter 0 it
                        // is fully off screen at x -240, and at 240 it spans the screen.
                        if (this.introStep == 0) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, -240 + this.fadeCounter, 128, 240, 4);
                            return;
                        }
                        // Step -1 moves the same bar right from x 0, so it leaves the screen as
                        // fadeCounter rises to 240.
                        if (this.introStep == -1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, this.fadeCounter, 128, 240, 4);
                            return;
                        }
                        // The band opens around the bar. The outer band spans 132 - 8p to 132 + 8p
                        // and the inner 132 - 5p to 132 + 5p. At p = 4 that is y 100 height 64 and
                        // y 112 height 40, exactly the bands of steps 2 and 3.
                        if (this.introStep == 1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 128, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 122 - (this.fadeCounter << 3) + 10, 240, this.fadeCounter << 4);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 122 - this.fadeCounter * 5 + 10, 240, this.fadeCounter * 10);
                            return;
                        }
                        // The label and stage frames enter from the left. At introSlide and
                        // fadeCounter 240 they land at x 110, 160 and 120, which are the
                        // starting positions of step 3, so the two steps join without a jump.
                        if (this.introStep == 2) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 64);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 112, 240, 40);
                            this.renderer.drawFrame(graphics, 35, -130 + this.introSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 37 + this.currentStage, -80 + this.introSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 48 + this.currentStage, -120 + this.fadeCounter, 140, 3);
                            return;
                        }
                        // Starting from the positions where step 2 ended, the same three frames
                        // keep moving right as introSlide and fadeCounter grow.
                        if (this.introStep == 3) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 64);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 112, 240, 40);
                            this.renderer.drawFrame(graphics, 35, 110 + this.introSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 37 + this.currentStage, 160 + this.introSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 48 + this.currentStage, 120 + this.fadeCounter, 140, 3);
                            return;
                        }
                        // This mirrors step 1. At p = 0 the bands are the full 100/64 and 112/40,
                        // and at p = 4 both heights reach zero at y 132, leaving only the bar.
                        if (this.introStep == 4) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 128, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 90 + (this.fadeCounter << 3) + 10, 240, 64 - (this.fadeCounter << 4));
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 102 + this.fadeCounter * 5 + 10, 240, 40 - this.fadeCounter * 10);
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.drawGameplay(graphics);
                        // A blue bar slides in from the left at y 130, reaching full width when
                        // animX is 240.
                        if (this.resultPhase == 0) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, this.animX - 240, 130, 240, 4);
                            return;
                        }
                        // The bands grow from the bar as animY rises. At animY 4 the
                        // outer band is y 102 height 68 and the inner is y 110 height 44.
                        if (this.resultPhase == 1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 130, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 130 - this.animY * 7, 240, 4 + (this.animY << 4));
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 130 - this.animY * 5, 240, 4 + this.animY * 10);
                            return;
                        }
                        // Each row has its own slide distance. Every element reaches its step-3
                        // resting x at 240: -114 + 240 is 126, -234 + 240 is 6, and -180 + 240 is
                        // 60.
                        if (this.resultPhase == 2) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, -114 + this.animX, 32, 20);
                            this.renderer.drawFrame(graphics, 35, -234 + this.animY, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.currentStage, -180 + this.animY, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.currentStage, -234 + this.animZ, 140, 6);
                            this.renderer.drawFrame(graphics, 124, -234 + this.animW, 160, 6);
                            return;
                        }
                        // Every element is held at its resting position with no offsets applied.
                        if (this.resultPhase == 3) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, 126, 32, 20);
                            this.renderer.drawFrame(graphics, 35, 6, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.currentStage, 60, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.currentStage, 6, 140, 6);
                            this.renderer.drawFrame(graphics, 124, 6, 160, 6);
                            return;
                        }
                        // Adding animX and animY to the resting positions moves
                        // everything right, off the screen.
                        if (this.resultPhase == 4) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, 126 + this.animX, 32, 20);
                            this.renderer.drawFrame(graphics, 35, 6 + this.animY, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.currentStage, 60 + this.animY, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.currentStage, 6 + this.animY, 140, 6);
                            this.renderer.drawFrame(graphics, 124, 6 + this.animY, 160, 6);
                            return;
                        }
                        // Both bands rise together by animX.
                        if (this.resultPhase == 5) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100 - this.animX, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110 - this.animX, 240, 60);
                            return;
                        }
                        if (this.resultPhase == 6) {
                            // score breakdown: base, item bonus, time bonus and total
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 60, 240, 100);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 70, 240, 80);
                            this.renderer.drawFrame(graphics, 87, 4, 80, 6);
                            this.drawScoreDigits(graphics, this.baseScore, 130, 78, 12);
                            this.renderer.drawFrame(graphics, 94, 4, 100, 6);
                            // Only the tens and units of bonusCount are drawn, as frame 36 plus
                            // each digit. A count of 123 would show as 23, although the bonus
                            // still uses the full count.
                            this.renderer.drawFrame(graphics, 36 + this.bonusCount / 10 % 10, 44, 100, 6);
                            this.renderer.drawFrame(graphics, 36 + this.bonusCount % 10, 58, 100, 6);
                            // Each item is worth 50, so 12 items give 600.
                            int itemBonus = this.bonusCount * 50;
                            this.drawScoreDigits(graphics, itemBonus, 130, 100, 12);
                            this.renderer.drawFrame(graphics, 88, 4, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeMinutes / 10 % 10, 44, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeMinutes % 10, 56, 120, 6);
                            this.renderer.drawFrame(graphics, 46, 69, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeSeconds / 10 % 10, 72, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeSeconds % 10, 84, 120, 6);
                            this.renderer.drawFrame(graphics, 46, 97, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeHundredths / 10 % 10, 100, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeHundredths % 10, 112, 120, 6);
                            // The time is converted to tenths of a second and then multiplied by
                            // 10. For 1:23.45 that is (600 + 230 + 4) × 10 = 8340; the integer
                            // division of the fraction drops its last digit.
                            int timeBonus = (this.timeMinutes * 60 * 10 + this.timeSeconds * 10 + this.timeHundredths / 10) * 10;
                            this.drawScoreDigits(graphics, timeBonus, 130, 120, 12);
                            this.renderer.drawFrame(graphics, 86, 4, 140, 6);
                            // The total is recomputed from the same three parts on every repaint,
                            // so it always matches the rows above.
                            this.drawScoreDigits(graphics, this.baseScore + itemBonus + timeBonus, 130, 140, 12);
                            return;
                        }
                        // A second sequence, this time in orange, begins with a bar sliding in
                        // from the left at y 121.
                        if (this.resultPhase == 7) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, this.animX - 240, 121, 240, 4);
                            return;
                        }
                        // Band growth driven by animY. At animY 4 the outer band is y
                        // 101 height 44 and the inner is y 111 height 24.
                        if (this.resultPhase == 8) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 121, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 121 - this.animY * 5, 240, 4 + this.animY * 10);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 121 - this.animY * 5 / 2, 240, 4 + this.animY * 5);
                            return;
                        }
                        // Frame 123 slides in and reaches the centre, x 120, at animX 240.
                        // Step 10 holds it there and step 11 moves it on to the right.
                        if (this.resultPhase == 9) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, -120 + this.animX, 114, 17);
                            return;
                        }
                        if (this.resultPhase == 10) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, 120, 114, 17);
                            return;
                        }
                        if (this.resultPhase == 11) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, 120 + this.animX, 114, 17);
                            return;
                        }
                        // This is step 8 run backwards on 4 - animY. At animY 0 the
                        // bands are at their step-8 size for animY 4, and at animY 4
                        // only the 4-pixel bar remains.
                        if (this.resultPhase == 12) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 121, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 121 - (4 - this.animY) * 5, 240, 4 + (4 - this.animY) * 10);
                            graphics.setColor(224, 118, 0);
                            graphics.fillRect(0, 121 - (4 - this.animY) * 5 / 2, 240, 4 + (4 - this.animY) * 5);
                            return;
                        }
                        // The bar leaves to the right as animX grows from 0 to 240.
                        if (this.resultPhase == 13) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, this.animX, 121, 240, 4);
                            return;
                        }
                        break;
                    }
                    case 10: {
                        // Twenty rows of frame 32, spaced 12 apart, start at y 0..228 and lay the
                        // base under the backdrop.
                        for (int i = 0; i < 20; ++i) {
                            this.renderer.drawFrame(graphics, 32, 0, i * 12, 20);
                        }
                        this.renderer.drawFrame(graphics, 130, 0, 20, 20);
                        this.renderer.drawFrame(graphics, 131, 0, 80, 36);
                        this.renderer.drawFrame(graphics, 132, -45, 80, 20);
                        this.renderer.drawFrame(graphics, 132, 35, 80, 20);
                        this.renderer.drawFrame(graphics, 132, 115, 80, 20);
                        this.renderer.drawFrame(graphics, 132, 195, 80, 20);
                        // The backdrop image is drawn twice, at x 0 and x 128, to span the
                        // 240-wide screen.
                        Renderer.drawImageScaled(graphics, this.backImage, 0, 90);
                        Renderer.drawImageScaled(graphics, this.backImage, 128, 90);
                        this.renderer.drawFrame(graphics, 132, 0, 190, 20);
                        this.renderer.drawFrame(graphics, 132, 80, 190, 20);
                        this.renderer.drawFrame(graphics, 132, 160, 190, 20);
                        // Frame 107 is drawn 14 pixels below the player frame, and both share the
                        // x of playerX - 40.
                        this.renderer.drawFrame(graphics, 107, -40 + this.playerX, this.playerY + 20 - 6 + 10, 17);
                        this.renderer.drawFrame(graphics, this.playerFrame, -40 + this.playerX, this.playerY + 10, 3);
                        // The companion appears only in sub-states 1 and 2. It uses the same
                        // 14-pixel pairing with frame 107 and a three-frame cycle driven by frame.
                        if (this.animPhase == 1 || this.animPhase == 2) {
                            this.renderer.drawFrame(graphics, 107, this.companionX + 100, 136, 17);
                            this.renderer.drawFrame(graphics, 127 + this.frame % 3, this.companionX + 100, 114 + this.companionY + 15, 3);
                        }
                        // The character is drawn after the player and companion so it covers them,
                        // and before the partner, which appears only from sub-state 2 on.
                        this.drawIndicators(graphics, 120, 114);
                        if (this.animPhase <= 1) return;
                        this.renderer.drawFrame(graphics, 107, this.carX, 136, 17);
                        this.renderer.drawFrame(graphics, 188, this.carX, this.carY, 17);
                        return;
                    }
                    case 20: {
                        // Sub-state 0 closes two black bars from the top and bottom, each
                        // animStep × 10 tall, so they meet at animStep 12.
                        if (this.animPhase == 0) {
                            graphics.setColor(0, 0, 0);
                            Renderer.fillRectScaled(graphics, 0, 0, 240, this.animStep * 10);
                            Renderer.fillRectScaled(graphics, 0, 240 - this.animStep * 10, 240, this.animStep * 10);
                            return;
                        }
                        for (int i = 0; i < 20; ++i) {
                            this.renderer.drawFrame(graphics, 32, 0, i * 12, 20);
                        }
                        this.renderer.drawFrame(graphics, 148, 0, 20, 20);
                        this.renderer.drawFrame(graphics, 149, 0, 80, 36);
                        this.renderer.drawFrame(graphics, 150, -45, 80, 20);
                        this.renderer.drawFrame(graphics, 150, 35, 80, 20);
                        this.renderer.drawFrame(graphics, 150, 115, 80, 20);
                        this.renderer.drawFrame(graphics, 150, 195, 80, 20);
                        Renderer.drawImageScaled(graphics, this.backImage, 0, 90);
                        Renderer.drawImageScaled(graphics, this.backImage, 128, 90);
                        this.renderer.drawFrame(graphics, 150, 0, 190, 20);
                        this.renderer.drawFrame(graphics, 150, 80, 190, 20);
                        this.renderer.drawFrame(graphics, 150, 160, 190, 20);
                        // Sub-state 1 opens the bars from the middle. Each is 120 - 10 ×
                        // animStep tall, so at animStep 12 the scene is fully visible.
                        if (this.animPhase == 1) {
                            graphics.setColor(0, 0, 0);
                            Renderer.fillRectScaled(graphics, 0, 0, 240, 120 - this.animStep * 10);
                            Renderer.fillRectScaled(graphics, 0, 120 + this.animStep * 10, 240, 120 - this.animStep * 10);
                            return;
                        }
                        // Sub-states 2 and 3 draw the partner, and in sub-state 3 also the
                        // companion, 60 further right than in scene 10. The character is then
                        // drawn at the partner's position.
                        if (this.animPhase <= 3) {
                            this.renderer.drawFrame(graphics, 107, this.carX, 136, 17);
                            this.renderer.drawFrame(graphics, 188, this.carX, this.carY, 17);
                            if (this.animPhase == 3) {
                                this.renderer.drawFrame(graphics, 107, this.companionX + 160, 136, 17);
                                this.renderer.drawFrame(graphics, 127 + this.frame % 3, this.companionX + 160, 114 + this.companionY + 15, 3);
                            }
                            this.drawIndicators(graphics, this.carX, this.carY);
                            return;
                        }
                        // From sub-state 4 on, the partner and character are no longer drawn. The
                        // prompt can appear only above sub-state 4, and only once playerX - 52
                        // exceeds 300, that is playerX of 353 or more. Its second argument is (48
                        // - animPhase) × 10, which is 430 at sub-state 5.
                        if (this.animPhase == 4) {
                            this.renderer.drawFrame(graphics, 107, this.companionX + 160, 136, 17);
                            this.renderer.drawFrame(graphics, 127 + this.frame % 3, this.companionX + 160, 114 + this.companionY + 15, 3);
                        } else if (-40 + this.playerX - 12 > 300) {
                            graphics.setColor(255, 210, 0);
                            this.renderer.drawPrompt(graphics, 10, (48 - this.animPhase) * 10, 210, 17);
                        }
                        // The player and its frame-107 pair stop being drawn once animStep
                        // reaches 5.
                        if (this.animStep >= 5) return;
                        this.renderer.drawFrame(graphics, 107, -40 + this.playerX, this.playerY + 20 - 6 + 10, 17);
                        this.renderer.drawFrame(graphics, this.playerFrame, -40 + this.playerX, this.playerY + 10, 3);
                        return;
                    }
                    case 40: {
                        this.drawStatusBars(graphics);
                        return;
                    }
                    // Scene 30 draws only the background, with no sprites over it.
                    case 30: {
                        this.drawTileRow(graphics, 0);
                        return;
                    }
                }
                break;
            }
        }
    }

/*
 * Draws the pieces of a game screen from sprite frames and scaled primitives: eight-digit scores,
 * a minutes-seconds-hundredths clock, a status text with a progress bar, bevelled boxes, power-up
 * icons and an options menu. Every helper paints through the renderer field or Renderer's static
 * scaled calls with the caller's Graphics, so renderer must be set before any of them run. The
 * menu reads the shared frame and cursor fields along with GameHost's option list and sound,
 * vibration and volume settings.
 */

    /**
     * Each type is drawn at its own fixed offset from the base point; a value v draws frame 115 +
     * v, so value 1 gives frame 116.
     */
    private void drawIndicators(Graphics graphics, int baseX, int baseY) {
        int drawY;
        for (int type = 0; type < 5; type++) {
            if (indicatorFrames[type] > 0) {
                int drawX = baseX;
                drawY = baseY;
                if (type == 1) {
                    drawX -= 10;
                    drawY -= 15;
                }
                if (type == 2) {
                    drawX -= 7;
                    drawY += 6;
                }
                if (type == 3) {
                    drawX += 13;
                    drawY += 15;
                }
                if (type == 4) {
                    drawX += 25;
                    drawY += 13;
                }
                renderer.drawFrame(graphics, 116 + indicatorFrames[type] - 1, drawX, drawY, 17);
            }
        }
    }

    private void drawStatusBars(Graphics graphics) {
        drawTileRow(graphics, 0);
        graphics.setColor(255, 210, 0);
        Renderer.drawTextScaled(graphics, loader.getStatusText(), 120, 80, 33);
        graphics.setColor(128, 0, 0);
        Renderer.fillRectScaled(graphics, 40, 120, 160, 10);
        graphics.setColor(255, 0, 0);
        // The bar's width scales with progress out of 100: progress 50 fills 160 * 50 / 100 = 80
        // of the 160-wide red track.
        Renderer.fillRectScaled(graphics, 40, 120, 160 * loader.getProgress() / 100, 10);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(30, 90, 120, 7);
    }

    /**
     * Paints 8-wide side bars and 4-high top and bottom bars, then light lines on the outer
     * top-left and inner bottom-right edges and dark lines on the opposite ones, so the border
     * looks bevelled.
     */
    private void drawFramedBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(230, 0, 28);
        Renderer.fillRectScaled(graphics, x, y, 8, h);
        Renderer.fillRectScaled(graphics, x + w - 8, y, 8, h);
        Renderer.fillRectScaled(graphics, x, y, w, 4);
        Renderer.fillRectScaled(graphics, x, (y + h) - 4, w, 4);
        graphics.setColor(255, 92, 112);
        Renderer.drawLineScaled(graphics, x, y, x, (y + h));
        Renderer.drawLineScaled(graphics, x, y, x + w, y);
        Renderer.drawLineScaled(graphics, x + 8, (y + h) - 4, (x + w) - 8, (y + h) - 4);
        Renderer.drawLineScaled(graphics, (x + w) - 8, y + 4, ((x + w) - 8), (y + h) - 4);
        graphics.setColor(124, 0, 15);
        Renderer.drawLineScaled(graphics, x, y + h, x + w, y + h);
        Renderer.drawLineScaled(graphics, x + w, y, x + w, y + h);
        Renderer.drawLineScaled(graphics, x + 8, y + 4, x + 8, (y + h) - 4);
        Renderer.drawLineScaled(graphics, x + 8, y + 4, x + w - 8, y + 4);
    }

    private void drawTileRow(Graphics graphics, int tileId) {
        // Twenty rows 12 apart fill the 240-unit height; paint stacks frame 32 the same way.
        for (int row = 0; row < 20; row++) {
            renderer.drawFrame(graphics, tileId, 0, row * 12, 20);
        }
    }

    /**
     * Digit frames start at 36; pass i takes the digit worth 10^(7 - i), so 1234 prints as
     * 00001234 and only the last eight digits of larger values appear.
     */
    private void drawScoreDigits(Graphics graphics, int score, int startX, int startY, int width) {
        int value = score;
        int div = 1;
        for (int i = 0; i < 8; i++) {
            renderer.drawFrame(graphics, 36 + (value / (10000000 / div)) % 10, startX + (i * 12), startY, 6);
            div *= 10;
        }
    }

    private void drawTitleArt(Graphics graphics) {
        renderer.drawFrame(graphics, 30, 0, 139, 20);
        renderer.drawFrame(graphics, 1, 3, 56, 20);
        renderer.drawFrame(graphics, 29, 120, 10, 17);
        renderer.drawFrame(graphics, 27, 120, 10, 17);
        renderer.drawFrame(graphics, 26, 120, 10, 17);
        renderer.drawFrame(graphics, 28, 120, 10, 17);
    }

    /**
     * Ticks are hundredths of a second: 12345 is 123 seconds, shown as 02, separator, 03,
     * separator, 45; minutes past 99 wrap, since only two digits are drawn.
     */
    private void drawClock(Graphics graphics, int x, int y, int timeTicks) {
        renderer.drawFrame(graphics, 36 + ((timeTicks / 100) / 60 / 10) % 10, x, y, 20);
        renderer.drawFrame(graphics, 36 + ((timeTicks / 100) / 60) % 10, x + 12, y, 20);
        renderer.drawFrame(graphics, 46, x + 24, y + 1, 20);
        renderer.drawFrame(graphics, 36 + (((timeTicks / 100) % 60) / 10) % 10, x + 28, y, 20);
        renderer.drawFrame(graphics, 36 + ((timeTicks / 100) % 60) % 10, x + 40, y, 20);
        renderer.drawFrame(graphics, 46, x + 52, y + 1, 20);
        renderer.drawFrame(graphics, 36 + ((timeTicks % 100) / 10) % 10, x + 56, y, 20);
        renderer.drawFrame(graphics, 36 + (timeTicks % 100) % 10, x + 68, y, 20);
    }

    private void drawOptions(Graphics graphics) {
        // Centres a panel of (options + 2) * 20 units on y = 150; four options give a 120-high
        // panel whose top is at 90.
        int menuHeight = 150 - (((GameHost.menuOptions.length + 2) * 20) >> 1);
        graphics.setColor(0, 59, 131);
        Renderer.fillRectScaled(graphics, 0, menuHeight, 120 * 2, (GameHost.menuOptions.length + 2) * 20);
        graphics.setColor(0, 69, 149);
        Renderer.fillRectScaled(graphics, 0, menuHeight + 10, 120 * 2, ((GameHost.menuOptions.length + 2) * 20) - 20);
        renderer.drawFrame(graphics, 8, (120 * 2) / 2, menuHeight + 20, 3);
        // Blinking cursor arrow
        if ((frame & 6) != 0) {
            renderer.drawFrame(graphics, 34, 10, (menuHeight + 40) + (cursor * 20), 6);
        }
        // Rows sit 20 apart from 40 below the panel top, matching the cursor arrow's spacing;
        // codes with no case leave their row blank.
        for (int i = 0; i < GameHost.menuOptions.length; i++) {
            switch (GameHost.menuOptions[i]) {
                case 0:
                    renderer.drawFrame(graphics, 15, 60, (menuHeight + 40) + (i * 20), 6);
                    renderer.drawFrame(graphics, sound.isBgmOn() ? 19 : 20, (2 * 120) - 100, (menuHeight + 40) + (i * 20), 6);
                    break;
                case 1:
                    renderer.drawFrame(graphics, 12, 60, (menuHeight + 40) + (i * 20), 6);
                    renderer.drawFrame(graphics, sound.isSfxOn() ? 19 : 20, (2 * 120) - 100, (menuHeight + 40) + (i * 20), 6);
                    break;
                case 3:
                    renderer.drawFrame(graphics, 14, 60, (menuHeight + 40) + (i * 20), 6);
                    renderer.drawFrame(graphics, sound.isVibrateOn() ? 19 : 20, (2 * 120) - 100, (menuHeight + 40) + (i * 20), 6);
                    break;
                case 2: {
                    renderer.drawFrame(graphics, 13, 60, (menuHeight + 40) + (i * 20), 6);
                    int volume = GameHost.getVolume();
                    // Volume 100 shows frame 21, 60 shows 22, and any other level shows 23.
                    renderer.drawFrame(graphics, volume == 100 ? 21 : volume == 60 ? 22 : 23, (2 * 120) - 100, (menuHeight + 40) + (i * 20), 6);
                    break;
                }
            }
        }
    }

/*
 * Draws one complete frame of the game screen onto the given Graphics, reading state that other
 * code keeps in the fields. The order is a top HUD, a scrolling background, then a depth pass over
 * nine rows. Each row gets its lane objects, the player, boss-phase lines and markers, and
 * effects. After that come the boss health bar, blinking sprites, floating labels, a bottom HUD with a
 * progress bar, and an ending overlay. Drawing goes through the renderer; the only field written
 * here is sparkShown, cleared once shown.
 */

    private void drawGameplay(Graphics g) {
      // Anchor values are MIDP Graphics constants: 3 centers, 17 is top-centre, 20 top-left and 36
      // bottom-left.
      this.renderer.drawFrame(g, 89, 0, 0, 20);
      this.renderer.drawFrame(g, 91, 18, 18, 36);
      // eight-digit score, most significant digit first
      int divisor = 1;
      for (int digit = 0; digit < 8; digit++) {
         // Digit sprites are 95 + digit. With baseScore 12345678, the first pass divides by
         // 10000000 and gives 1 (sprite 96); the eighth divides by 1 and gives 8.
         this.renderer.drawFrame(g, 95 + this.baseScore / (10000000 / divisor) % 10, 64 + digit * 9, 18, 36);
         divisor *= 10;
      }

      this.renderer.drawFrame(g, 94, 182, 16, 36);
      this.renderer.drawFrame(g, 95 + this.bonusCount / 10 % 10, 211, 16, 36);
      this.renderer.drawFrame(g, 95 + this.bonusCount % 10, 219, 16, 36);
      // Stage 7 reuses stage 6's background and floor sprites, while stageSpriteIds below is still
      // indexed by currentStage, which has its own eighth entry.
      int stage = this.currentStage;
      if (this.currentStage == 7) {
         stage = 6;
      }

      this.drawStageBackground(g, stage, this.scroll[1] / 20, 20);
      // Four floor tiles 80 px apart; Java's % keeps the sign, so scroll[1] 10 gives offset -35
      // and tiles at -35, 45, 125 and 205.
      this.renderer.drawFrame(g, 132 + stage * 3, (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 80 + (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 160 + (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 240 + (this.scroll[1] - 45) % 80, 80, 20);
      // When scroll[2] is positive, scroll[2] % 128 is positive and would leave a gap at the left,
      // so one more copy is drawn 128 px further left. For example, 40 gives copies at -88, 40,
      // 168 and 296.
      if (this.scroll[2] > 0) {
         Renderer.drawImageScaled(g, this.backImage, this.scroll[2] % 128 - 128, 90);
      }

      Renderer.drawImageScaled(g, this.backImage, this.scroll[2] % 128, 90);
      Renderer.drawImageScaled(g, this.backImage, this.scroll[2] % 128 + 128, 90);
      Renderer.drawImageScaled(g, this.backImage, this.scroll[2] % 128 + 256, 90);
      this.renderer.drawFrame(g, 132 + stage * 3, this.scroll[1] % 80, 190, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 80 + this.scroll[1] % 80, 190, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 160 + this.scroll[1] % 80, 190, 20);
      this.renderer.drawFrame(g, 132 + stage * 3, 240 + this.scroll[1] % 80, 190, 20);

      for (int column = 0; column < 5; column++) {
         int sprite = 0;
         for (int i = 0; i < this.tileCount[column]; i++) {
            // Screen x is column index times 32 plus scroll[2], so -(scroll[2] / 32) is the
            // leftmost visible column. With scroll[2] -320, only positions strictly between -2 and
            // 20 are drawn.
            if (this.tileX[column][i] > -(this.scroll[2] / 32) - 2 - 10 && this.tileX[column][i] < -(this.scroll[2] / 32) + 10) {
               int offset = 10;
               // Kinds 0 and 1 cycle three frames, and kinds 2 and 3 are static, with kind 3 drawn
               // 6 px higher. Any other kind reuses the sprite last chosen in the same column.
               if (this.tileKind[column][i] == 0) {
                  sprite = 165 + this.frame % 3;
               } else if (this.tileKind[column][i] == 1) {
                  sprite = 168 + this.frame % 3;
               } else if (this.tileKind[column][i] == 2) {
                  sprite = 171;
               } else if (this.tileKind[column][i] == 3) {
                  sprite = 172;
                  offset = 4;
               }

               // Each lane is shifted 9 px right and 20 px down from the one before, giving the
               // slanted view.
               this.renderer.drawFrame(g, sprite, (this.tileX[column][i] << 5) + this.scroll[2] + 3 + column * 9, offset + 80 + column * 20, 20);
            }
         }
      }

      // draw back to front, row by row
      for (int row = 0; row < 9; row++) {
         // Normal mode draws world-column cells and gates. The boss phase draws items and enemies
         // instead, and only while bossX is under 250.
         if (!this.bossPhase) {
            if (row % 2 == 0) {
               // Cells occupy only even rows, one lane per two rows (lane row / 2). Each cell is
               // base sprite 107 with a four-frame sprite 25 px above it.
               for (int i = 0; i < this.cellCount[row / 2]; i++) {
                  if (this.cellX[row / 2][i] > -(this.scroll[2] / 32) - 2 && this.cellX[row / 2][i] < -(this.scroll[2] / 32) + 10
                        && !this.cellDone[row / 2][i]) {
                     this.renderer.drawFrame(g, 107, (this.cellX[row / 2][i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           100 + row * 10, 3);
                     this.renderer.drawFrame(g, 108 + this.frame % 4, (this.cellX[row / 2][i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           75 + row * 10, 3);
                  }
               }
            }

            for (int i = 0; i < this.gateCount; i++) {
               // The gate's row is gatePositions[i], and a gate shows only while gateHits[i] is at
               // most gateTypes[i].
               if (this.gateXs[i] > -(this.scroll[2] / 32) - 2 && this.gateXs[i] < -(this.scroll[2] / 32) + 10 && this.gatePositions[i] == row
                     && this.gateHits[i] < this.gateTypes[i] + 1) {
                  this.renderer.drawFrame(g, 107, (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gatePositions[i], 100 + 10 * this.gatePositions[i], 3);
                  if (this.gateTypes[i] == 0) {
                     // frame / 2 % 2 switches between the two frames of the pair every two frames:
                     // frames 0 and 1 add 0, frames 2 and 3 add 1. Type 0 takes the first id and
                     // is drawn 5 px lower than the others.
                     this.renderer.drawFrame(g, this.stageSpriteIds[this.currentStage][0] + this.frame / 2 % 2,
                           (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gatePositions[i], 70 + 10 * this.gatePositions[i], 17);
                  } else {
                     this.renderer.drawFrame(g, this.stageSpriteIds[this.currentStage][1] + this.frame / 2 % 2,
                           (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gatePositions[i], 65 + 10 * this.gatePositions[i], 17);
                  }
               }
            }
         } else if (this.bossX < 250 && row % 2 == 0) {
            for (int i = 0; i < 6; i++) {
               if (this.itemActive[i] && this.itemRow[i] == row) {
                  this.renderer.drawFrame(g, 107, this.itemX[i], 100 + row * 10, 3);
                  this.renderer.drawFrame(g, 108 + this.frame % 4, this.itemX[i], 75 + row * 10, 17);
               }
            }

            for (int i = 0; i < 10; i++) {
               if (this.enemyAlive[i] && this.enemyRow[i] == row) {
                  this.renderer.drawFrame(g, 107, this.enemyX[i], 100 + 10 * this.enemyRow[i], 3);
                  if (this.enemyToughness[i] == 0) {
                     // Enemies take their sprite pair from attackKind, not from currentStage.
                     this.renderer.drawFrame(g, this.stageSpriteIds[this.attackKind][0] + this.frame / 2 % 2, this.enemyX[i], 70 + 10 * this.enemyRow[i], 17);
                  } else {
                     this.renderer.drawFrame(g, this.stageSpriteIds[this.attackKind][1] + this.frame / 2 % 2, this.enemyX[i], 65 + 10 * this.enemyRow[i], 17);
                  }
               }
            }
         }

         // laneStep / 3 is compared with row / 2, so the player is drawn on both rows of a lane
         // pair (laneStep 4 gives rows 2 and 3), and only while graceFrames is even.
         if (this.laneStep / 3 == row / 2 && this.graceFrames % 2 == 0) {
            // Once goalReached is set, only sprite 84 appears, and only while endingDelay is above
            // zero.
            if (this.goalReached) {
               if (this.endingDelay > 0) {
                  this.renderer.drawFrame(g, 84, this.playerX, this.playerY + 5 + 10, 3);
               }
            } else {
               this.renderer.drawFrame(g, 107, this.playerX, this.playerY + this.jumpHeight + 20 - 6 + 10, 17);
               // Above a scrollSpeed of 20, the player sprite is drawn 5 px lower.
               if (this.scrollSpeed > 20) {
                  this.renderer.drawFrame(g, this.playerFrame, this.playerX, this.playerY + 5 + 10, 3);
               } else {
                  this.renderer.drawFrame(g, this.playerFrame, this.playerX, this.playerY + 10, 3);
               }
            }
         }

         if (this.bossPhase && this.bossX < 250) {
            for (int i = 0; i < 3; i++) {
               // A line is drawn in the row whose band (row*10-10, row*10] holds beamLevel; for
               // example, depth 35 falls in row 4. Kind 0 is a 2 px white line centred on beamY.
               // Kinds 1 and 2 draw a 6 px black bar with a sprite whose left edge is 240 px
               // behind the bar's end.
               if (this.beamActive[i] && this.beamLevel[i] > row * 10 - 10 && this.beamLevel[i] <= row * 10) {
                  if (this.beamStrength[i] == 0) {
                     g.setColor(255, 255, 255);
                     Renderer.fillRectScaled(g, 0, this.beamY[i] - 1, this.beamEndX[i], 2);
                  } else if (this.beamStrength[i] == 1) {
                     g.setColor(0, 0, 0);
                     Renderer.fillRectScaled(g, 0, this.beamLevel[i] + 100 - 3, this.beamEndX[i] + 2, 6);
                     this.renderer.drawFrame(g, 152, this.beamEndX[i] - 240, this.beamY[i] - 12, 20);
                  } else if (this.beamStrength[i] == 2) {
                     g.setColor(0, 0, 0);
                     Renderer.fillRectScaled(g, 0, this.beamLevel[i] + 100 - 3, this.beamEndX[i] + 2, 6);
                     this.renderer.drawFrame(g, 153 + this.frame % 3, this.beamEndX[i] - 240, this.beamY[i] - 12, 20);
                  }
               }
            }

            for (int i = 0; i < 3; i++) {
               // Markers go in row markerRow / 10 and shift right by 0.45 px per depth unit to
               // follow the slant; markerRow 40 gives row 4 and +18 px.
               if (this.markerShown[i] && this.markerRow[i] / 10 == row) {
                  this.renderer.drawFrame(g, 107, this.markerX[i] + this.markerRow[i] * 45 / 100, this.markerRow[i] + 100, 3);
                  this.renderer.drawFrame(g, 187, this.markerX[i] + this.markerRow[i] * 45 / 100, this.markerRow[i] + 109 - 36, 3);
               }
            }

            if (this.barLevel / 10 == row) {
               // The cursor sprite is 189 + kind * 3 + frame % 3, with kind 7 mapped to 6, and it
               // is raised by bossYOffset.
               this.renderer.drawFrame(g, 189 + (this.attackKind == 7 ? 6 : this.attackKind) * 3 + this.frame % 3, this.bossX + this.barLevel * 45 / 100,
                     this.barLevel + 100 - this.bossYOffset, 20);
            }
         }

         if (!this.bossPhase) {
            for (int i = 0; i < 12; i++) {
               if (this.burstActive[i] && this.burstRow[i] == row) {
                  // Bursts are tested on every row and use 9 px and 20 px per row, unlike the
                  // even-row objects, which use 9/2 and 10.
                  this.renderer.drawFrame(g, 116 + this.burstFrame[i], (this.burstX[i] << 5) + this.scroll[2] + 20 + row * 9, 65 + row * 20, 17);
               }
            }

            if (row % 2 == 0) {
               for (int i = 0; i < 12; i++) {
                  // fxLane holds the effect's lane, compared with row / 2, and fxFrame holds its
                  // sprite offset.
                  if (this.fxActive[i] && this.fxLane[i] == row / 2) {
                     this.renderer.drawFrame(g, 112 + this.fxFrame[i], (this.fxColumn[i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           75 + row * 10, 17);
                  }
               }
            }
         } else if (row % 2 == 0) {
            for (int i = 0; i < 6; i++) {
               if (this.enemyBurstActive[i] && this.enemyBurstLane[i] == row / 2) {
                  // Enemy burst sprites take their offset from burstFrame at the same index, and
                  // explosionRow below serves as the explosion's row.
                  this.renderer.drawFrame(g, 116 + this.burstFrame[i], this.enemyBurstX[i] + row * 9 / 2, 65 + row * 10, 17);
               }
            }

            for (int i = 0; i < 6; i++) {
               if (this.explosionActive[i] && this.explosionRow[i] == row) {
                  this.renderer.drawFrame(g, 112 + this.fxFrame[i], this.explosionX[i], 75 + row * 10, 17);
               }
            }
         }

         if (row % 2 == 0) {
            for (int i = 0; i < 5; i++) {
               if (this.shotActive[i] && this.shotY[i] == 67 + row * 10) {
                  this.renderer.drawFrame(g, 106, this.shotX[i], this.shotY[i] + 10, 3);
               }
            }

            // shown for a single frame only
            if (this.sparkShown) {
               // Cleared before drawing, so sprite 151 shows again only if sparkShown is set before the
               // next frame.
               this.sparkShown = false;
               this.renderer.drawFrame(g, 151, this.sparkX, this.sparkY + 10, 3);
            }
         }
      }

      if (this.bossPhase && this.bossX < 250) {
         if (this.bossExploding) {
            for (int i = 0; i < 6; i++) {
               if (this.bossExplosionActive[i]) {
                  // 5 * idx % 4 is evaluated as (5 * idx) % 4, which equals idx % 4, so slots form
                  // rows of four. For example, idx 5 gives x = bossX + 10 + 9 and y 20 px below the
                  // first row.
                  int x = this.bossX + 5 * this.bossExplosionSpot[i] % 4 * 10 + this.bossExplosionSpot[i] / 4 * 9;
                  int y = this.barLevel + 10 + this.bossExplosionSpot[i] / 4 * 20 + 100 - this.bossYOffset;
                  this.renderer.drawFrame(g, 116 + this.bossExplosionFrame[i], x, y, 20);
               }
            }
         }

         g.setColor(0, 0, 0);
         Renderer.fillRectScaled(g, 39, 23, 162, 6);
         g.setColor(98, 98, 98);
         Renderer.fillRectScaled(g, 41, 25, 158, 2);
         g.setColor(246, 94, 0);
         // The bar is 158 px wide at full bossHealth, scaled by bossHealth / bossMaxHealth. When bossX is 161 to
         // 200 it also shrinks linearly to zero; at full bossHealth, bossX 180 gives 79 px. Above 200,
         // only the grey track shows.
         if (this.bossX - 160 <= 0) {
            Renderer.fillRectScaled(g, 41, 25, 158 * this.bossHealth / this.bossMaxHealth, 2);
         } else if (this.bossX - 160 <= 40) {
            Renderer.fillRectScaled(g, 41, 25, 158 * this.bossHealth / this.bossMaxHealth * (40 - (this.bossX - 160)) / 40, 2);
         }
      }

      if (this.frame % 2 == 0 && this.particlesFlying) {
         // On even frames, particleCount + 1 sprites are drawn, capped at four, so the set blinks.
         for (int i = 0; i <= (this.particleCount > 3 ? 3 : this.particleCount); i++) {
            this.renderer.drawFrame(g, 108 + this.frame % 4, this.particleX[i], this.particleY[i] + 10, 20);
         }
      }

      for (int i = 0; i < 10; i++) {
         if (this.labelActive[i]) {
            if (this.frame % 2 == 0) {
               // Label colours swap every frame, from orange to red, with the same white third
               // colour.
               this.drawOutlinedText(g, this.labelTexts[i], this.playerX, this.labelBaseY[i] + this.labelOffsetY[i], 255, 167, 61, 255, 255, 255);
            } else {
               this.drawOutlinedText(g, this.labelTexts[i], this.playerX, this.labelBaseY[i] + this.labelOffsetY[i], 249, 0, 20, 255, 255, 255);
            }
         }
      }

      g.setColor(0, 0, 0);
      // Clears the bottom 40 px so the HUD digits draw on black.
      Renderer.fillRectScaled(g, 0, 200, 240, 40);
      this.renderer.drawFrame(g, 90, 0, 200, 20);
      this.renderer.drawFrame(g, 93, 127, 214, 36);
      // Three two-digit values separated by sprite 105. Only the last two digits show, so 7 prints
      // as 07 and 123 as 23.
      this.renderer.drawFrame(g, 95 + this.timeMinutes / 10 % 10, 168, 214, 36);
      this.renderer.drawFrame(g, 95 + this.timeMinutes % 10, 177, 214, 36);
      this.renderer.drawFrame(g, 105, 187, 214, 36);
      this.renderer.drawFrame(g, 95 + this.timeSeconds / 10 % 10, 192, 214, 36);
      this.renderer.drawFrame(g, 95 + this.timeSeconds % 10, 201, 214, 36);
      this.renderer.drawFrame(g, 105, 211, 214, 36);
      this.renderer.drawFrame(g, 95 + this.timeHundredths / 10 % 10, 216, 214, 36);
      this.renderer.drawFrame(g, 95 + this.timeHundredths % 10, 225, 214, 36);
      this.renderer.drawFrame(g, 126, 10, 230, 20);
      if (!this.bossPhase) {
         g.setColor(0, 117, 169);
         // The left edge is 21 - q and the width is 199 + q, so the right edge stays at 220. For
         // example, courseLength 2000 and courseProgress -1000 give q -100 and a bar from 121 to 220.
         if (199 + this.courseProgress / (this.courseLength / 200) > 0) {
            Renderer.fillRectScaled(g, 21 - this.courseProgress / (this.courseLength / 200), 232, 199 + this.courseProgress / (this.courseLength / 200), 4);
         }

         // The marker moves with courseProgress / (courseLength / 190) and is clamped at x 208, the same
         // place it sits in the boss phase.
         if (18 - this.courseProgress / (this.courseLength / 190) <= 208) {
            this.renderer.drawFrame(g, 125, 18 - this.courseProgress / (this.courseLength / 190), 227, 20);
         } else {
            this.renderer.drawFrame(g, 125, 208, 227, 20);
         }
      } else {
         this.renderer.drawFrame(g, 125, 208, 227, 20);
      }

      if (this.endingShown && this.endingDelay == 0) {
         // With animPhase set, the outer band is 1 + 14*step px tall, centred on y 119, and the
         // inner band grows by 8 px per step. With animPhase zero, a fixed band is drawn with
         // sprite 122 centred on it.
         if (this.animPhase != 0) {
            g.setColor(80, 0, 71);
            Renderer.fillRectScaled(g, 0, 119 - this.animStep * 7, 240, 1 + this.animStep * 14);
            if (this.animStep > 0) {
               g.setColor(100, 1, 89);
               Renderer.fillRectScaled(g, 0, 119 - (this.animStep << 2), 240, 1 + (this.animStep << 3));
               return;
            }
         } else {
            g.setColor(80, 0, 71);
            Renderer.fillRectScaled(g, 0, 98, 240, 43);
            g.setColor(100, 1, 89);
            Renderer.fillRectScaled(g, 0, 108, 240, 23);
            this.renderer.drawFrame(g, 122, 120, 113, 17);
         }
      }

   }

/*
 * Holds the state of one game screen and the helpers that change it and draw it. setLevel resets
 * the per-run counters and picks values by level number. collectCells compares the player position
 * with a horizontally scrolling grid of cells and records each hit in a pool of effect slots.
 * ageLabels ages a ten-entry list and closes the gaps it leaves. drawStageBackground tiles the background
 * layers by wrapping a position, and saveState writes the stored totals through RecordStorage.
 * Several groups of arrays are parallel and share one index.
 */

   private void showHitSpark(int x, int y) {
      // While sparkShown is set, later calls change nothing. For example, x 50 gives sparkX =
      // 32.
      if(!this.sparkShown) {
         this.sparkShown = true;
         this.sparkY = y;
         this.sparkX = x - 18;
      }

   }

   // Moves active slots along and drops expired ones, pulling later entries forward.
   private void ageLabels(int start) {
      for(int slot = start; slot < 10; ++slot) {
         if(this.labelActive[slot]) {
            // Each call lowers the value by 3. An entry that starts at 0 reaches -18 on its sixth
            // call and is dropped. Slot 9 is only cleared, because there is no later entry to pull
            // into it.
            this.labelOffsetY[slot] -= 3;
            if(this.labelOffsetY[slot] < -15) {
               this.labelActive[slot] = false;
               if(slot < 9) {
                  this.labelActive[slot] = this.labelActive[slot + 1];
                  this.labelActive[slot + 1] = false;
                  this.labelBaseY[slot] = this.labelBaseY[slot + 1];
                  this.labelOffsetY[slot] = this.labelOffsetY[slot + 1];
                  this.labelTexts[slot] = this.labelTexts[slot + 1];
                  this.ageLabels(slot + 1);
                  return;
               }
            }
         }
      }

   }

   private void collectCells(int row) {
      for(int cell = 0; cell < this.cellCount[row]; ++cell) {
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

               if(!this.fxActive[fx]) {
                  this.fxActive[fx] = true;
                  this.fxColumn[fx] = this.cellX[row][cell];
                  this.fxLane[fx] = (byte)row;
                  this.fxFrame[fx] = 0;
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

   private void drawStageBackground(Graphics graphics, int stage, int pos, int y) {
      if(stage == 7) {
         stage = 6;
      }

      // Stages 1 to 3 tile with a period of 240. Stage 0 and stages 4 and up tile with a period of
      // 480, with a region draw between the two frames.
      if(stage != 0 && stage < 4) {
         if(stage == 1 || stage == 2) {
            this.renderer.drawFrame(graphics, 130 + stage * 3, pos % 240, y, 20);
            this.renderer.drawFrame(graphics, 130 + stage * 3, 240 + pos % 240, y, 20);
         } else {
            this.renderer.drawFrame(graphics, 130 + stage * 3, pos % 240, y, 20);
            this.renderer.drawFrame(graphics, 130 + stage * 3, 240 + pos % 240, y, 20);
         }
      } else {
         this.renderer.drawFrame(graphics, 130 + stage * 3, pos % 480, y, 20);
         this.renderer.drawFrameRegion(graphics, 130 + stage * 3, 240 + pos % 480, y);
         this.renderer.drawFrame(graphics, 130 + stage * 3, 480 + pos % 480, y, 20);
      }

      // `%` binds tighter than `<<`, so the x value is (pos % 120) * 2. For example, pos 130 gives
      // x values of 20 and 260, which makes this layer repeat every 240 pixels.
      this.renderer.drawFrame(graphics, 131 + stage * 3, pos % 120 << 1, y, 20);
      this.renderer.drawFrame(graphics, 131 + stage * 3, 240 + (pos % 120 << 1), y, 20);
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
      this.bossEntrance = 100;
      this.bossX = 160 + this.bossEntrance;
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
      this.markerShown = null;
      this.markerX = null;
      this.markerRow = null;
      System.gc();
      this.markerShown = new boolean[3];
      this.markerX = new int[3];
      this.markerRow = new int[3];
      this.patternCount = 0;
      this.attackStage = 0;
      this.beamFrame = 0;
      this.blinkCount = 0;
      this.beamFade = 0;
      // Level 6 and any number outside 0 to 7 match no branch, so bossYOffset, bossHealth, bossMaxHealth and
      // attackKind keep their earlier values.
      if(level == 0) {
         this.bossYOffset = 52 + 8;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.attackKind = 0;
      } else if(level == 1) {
         this.bossYOffset = 59 + 8;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.attackKind = 1;
      } else if(level == 2) {
         this.bossYOffset = 53 + 10;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.attackKind = 2;
      } else if(level == 3) {
         this.bossYOffset = 59 + 8;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.attackKind = 3;
      } else if(level == 4) {
         this.bossYOffset = 52 + 14;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.attackKind = 4;
      } else if(level == 5) {
         this.bossYOffset = 59 + 8;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.attackKind = 5;
      } else if(level == 7) {
         this.bossYOffset = 44 + 14;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.attackKind = 7;
      }
   }

   private void saveState() {
      // The keys written are "CS", "S0" to "S7" and "T0" to "T7". save() runs only after all
      // seventeen values are set.
      this.preferences.setInt("CS", this.unlockedStage);

      int i;
      for(i = 0; i < 8; ++i) {
         this.preferences.setInt((new StringBuffer()).append("S").append(i).toString(), this.stageScores[i]);
      }

      for(i = 0; i < 8; ++i) {
         this.preferences.setInt((new StringBuffer()).append("T").append(i).toString(), this.bestTimes[i]);
      }

      this.preferences.save();
   }

}
