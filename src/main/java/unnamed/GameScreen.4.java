/*
 * Runs one frame of a lane-based side-scroller. The player steps between five lanes (beatSlot 0 to
 * 12, settled at multiples of 3), fires projectiles, and the world scrolls by scrollSpeed. While
 * bonusMode is false, scroll[2] carries tiles and gates through a visibility window, and tile hits
 * change the speed. When the segment counter maxIndex runs out, bonusMode switches to a boss whose
 * attack pattern is chosen by cursorKind. Both regimes then share the projectile, effect-slot,
 * invulnerability and lane-movement code, and the countdown timer runs last, so the order of steps
 * matters.
 */
package unnamed;

import java.util.Random;

/**
 * Keeps all game state in fixed-size parallel arrays. A slot is free while its active flag is
 * false; spawners take the first free slot and drop the spawn when none is free. There are 10
 * enemies, 6 bullets, explosions and items, 12 bursts, 5 projectiles and 3 beam or marker slots.
 * cellDone, bufferB and blinkTimer are reallocated whenever a segment or boss form begins.
 */
public final class GameScreen extends ScreenBase {

    private boolean active = false;
    private int fadeCounter = 0;
    private int delay = 0;
    private boolean paused = false;

    /**
     * Set by the countdown timer once it runs out. In the boss phase it sends the boss off screen
     * and stops projectiles from lowering lives.
     */
    private boolean dirty;
    private boolean gameOver;

    /**
     * Strength of the beam in slot i: 0 is off, 1 is the single edge frame at either end of a
     * beam, and 2 is full. Any value above 0 harms the player and clears enemies.
     */
    private int[] bonusCounts = new int[3];
    private int[] cursorY = new int[3];
    /**
     * Horizontal limit of the beam in slot i. Enemies in the beam's sub-lane whose x is below this
     * value are destroyed.
     */
    private int[] effectY = new int[3];
    /**
     * Vertical level of the beam in barLevel units (0 to 80). Dividing by 10 gives the enemy
     * sub-lane and dividing by 20 gives the player lane.
     */
    private int[] cursorPos = new int[3];
    private boolean[] slotActive = new boolean[3];
    private boolean blink = false;

    /**
     * Floating combo labels. flags marks a used slot, itemLabels holds text such as "x3", and
     * itemValues holds the playerY at which the label was made.
     */
    private boolean[] flags = new boolean[10];
    private String[] itemLabels = new String[10];
    private int[] itemValues = new int[10];
    private int[] itemColors = new int[10];

    /**
     * Number of gates crashed through in a row above speed 20. It resets on slow tiles, on a
     * normal gate collision, when the speed snaps back to 20 and during endings.
     */
    private int combo3;
    /**
     * Post-hit grace flag. While it is set, enemies, beams and gates cannot hurt the player;
     * currentLevel counts its frames and clears it after 21 of them.
     */
    private boolean hasSelection;
    private byte currentLevel;

    private boolean bonusActive;
    /**
     * Explosion sprites shown after the boss is beaten. bonusSlotIndex holds a random 0-15 index
     * and bonusSpriteIndex the frame 0-3 before the slot frees itself.
     */
    private boolean[] bonusSlotActive = new boolean[6];
    private int[] bonusSpriteIndex = new int[6];
    private int[] bonusSlotIndex = new int[6];

    /**
     * One-frame trigger, consumed near the end of updateGame. It starts the grace period and the
     * particle burst.
     */
    private boolean blinking;
    private boolean flashing;
    /**
     * Particle count captured from bonusCount when the burst starts. Values of 1 or less move one
     * particle and 4 or more move all four.
     */
    private byte direction;

    private int[] bonusX = new int[4];
    private int[] bonusY = new int[4];

    private byte bonusType;
    private int bonusTimer;

    private boolean[] enemyAlive = new boolean[10];
    /**
     * Enemy sub-lane 0 to 8, taken from barLevel / 10 at spawn. The player lane it occupies is
     * enemyType / 2.
     */
    private byte[] enemyType = new byte[10];
    private int[] enemyX = new int[10];
    /**
     * Extra hits an enemy survives. A projectile kill needs enemyDir to exceed this, so a value of
     * 1 means two hits.
     */
    private byte[] enemyDirection = new byte[10];
    /**
     * Hits taken so far, counted upward by projectile hits.
     */
    private byte[] enemyDir = new byte[10];

    private boolean[] itemActive = new boolean[6];
    private byte[] itemLevel = new byte[6];
    /**
     * Horizontal position of a dropped item, scrolled left at half the scroll speed.
     */
    private int[] delays = new int[6];

    /**
     * Short burst sprites left where enemies die in the boss phase. bulletX is the x position and
     * bulletType the lane; the frame lives in burstVariant.
     */
    private boolean[] bulletActive = new boolean[6];
    private int[] bulletX = new int[6];
    private byte[] bulletType = new byte[6];

    private boolean[] explosionActive = new boolean[6];
    private int[] explosionX = new int[6];
    /**
     * Copies the collected item's itemLevel. The frame counter for these explosions lives in
     * bytesA.
     */
    private byte[] explosionFrame = new byte[6];

    /**
     * Remaining entrance slide of the boss. While it is nonzero, the attack patterns are skipped
     * and projectiles cannot lower lives.
     */
    private int baseSpeed;
    /**
     * Boss hits remaining. It is lowered only by projectile hits on the boss and is halved when
     * the next form begins.
     */
    private int lives;
    /**
     * Reference total for the half-health test lives <= combo / 2. That test doubles barSpeed and
     * changes the spawn rules.
     */
    private int combo;
    private int bias;
    /**
     * Step of barLevel per frame: 2 normally, 4 at half health.
     */
    private int barSpeed;
    private boolean barRising;
    /**
     * Horizontal position of the boss. Enemies spawn at offsets of 0, 9 or 18 from it, and it
     * drifts right once the boss leaves.
     */
    private int ammo;
    /**
     * Vertical level of the boss, 0 to 80 (20 to 60 for kinds 0 and 1). Spawns and pattern steps
     * happen when it lands on a multiple of 20.
     */
    private int barLevel;
    /**
     * Attack pattern of the boss. Branches exist for 0 to 5 and 7.
     */
    private int cursorKind;
    private boolean[] flags3 = new boolean[3];
    private int[] baseX = new int[3];
    /**
     * Row of marker k in barLevel units, a multiple of 20 for lane-aligned markers. The marker's x
     * is baseX[k] + markerRow[k] * 45 / 100.
     */
    private int[] markerRow = new int[3];

    /**
     * Scroll segments left before the boss phase. It is decremented each time scroll[2] passes the
     * end of a segment.
     */
    private int maxIndex;
    private boolean bonusMode;
    private int endingPhase;
    private int endingStep;
    private int countdown;
    private int bgOffset;

    /**
     * Frame counter shared by the boss-phase explosions (indices 0-5) and the gate-phase flagsB
     * effects (0-11). The two phases never run in the same frame.
     */
    private byte[] bytesA = new byte[12];
    private boolean[] flagsB = new boolean[12];
    private boolean[] burstActive = new boolean[12];
    /**
     * Gate column the burst came from. burstRow holds the lane, gateSpeeds / 2.
     */
    private short[] burstX = new short[12];
    private byte[] burstRow = new byte[12];
    private byte[] burstVariant = new byte[12];

    /**
     * Number of tiles in each of the five lanes. columnPosX[c][j] is a tile column, and
     * columnKind[c][j] + 1 becomes the hit code; both need at least five rows before the gate
     * phase runs.
     */
    private int[] columnCount = new int[5];
    private byte[][] columnKind = new byte[2][2];
    private short[][] columnPosX = new short[2][2];
    private boolean[][] cellDone = new boolean[2][2];

    private int gridSize;
    /**
     * Frames a gate has waited on its current position. It is reallocated with bufferB at each
     * segment.
     */
    private byte[] blinkTimer = new byte[2];
    /**
     * Hits each gate has taken. A gate is destroyed once this exceeds gateTypes[g].
     */
    private byte[] bufferB = new byte[2];
    private byte[] gateTypes = new byte[2];
    /**
     * Gate column in 32-pixel tiles. Its screen x is (gateXs << 5) + scroll[2].
     */
    private short[] gateXs = new short[2];
    private byte[] gateHeights = new byte[2];
    /**
     * A gate moves only when gateHeights[g] differs from gateFlags[g]. Otherwise it stays at its
     * gateSpeeds position.
     */
    private byte[] gateFlags = new byte[2];
    /**
     * Direction of a moving gate: false steps gateSpeeds down, true steps it up, flipping at 0 and
     * 8.
     */
    private boolean[] gateOpen = new boolean[2];
    /**
     * Vertical position of a gate, 0 to 8. Even values sit on lane value / 2 and odd values are
     * between lanes.
     */
    private byte[] gateSpeeds = new byte[2];

    private int currentStage;
    private int elapsed;
    private int baseScore;
    private int bonusCount;
    private int accuracyValue;
    private int elapsedSeconds;
    private int combo2;
    /**
     * Parallax offsets. scroll[0] moves at a tenth of the speed, while scroll[1] and scroll[2]
     * move at full speed, and scroll[2] also positions tiles and gates.
     */
    private int[] scroll = new int[3];
    private int bufferSize;
    /**
     * Grace frames after a speed tile. The speed holds until this drops below 15, then drifts by 1
     * per frame toward 20.
     */
    private int bestTime;
    /**
     * Pixels scrolled per frame. It is normally 20, clamped to 5-35 by tiles, and 0 during
     * endings.
     */
    private int scrollSpeed;
    private boolean finished;
    private boolean endingShown;
    private int endingDelay;
    private boolean bonusDone;
    private int animFrame2;
    private int playerX;
    private int playerY;
    /**
     * Player's vertical step 0 to 12. Lanes sit at multiples of 3 and three steps separate lanes.
     */
    private int beatSlot;
    /**
     * Target step that beatSlot glides toward one step per frame. It is updated whenever beatSlot
     * lands on a multiple of 3.
     */
    private int cursorRow;
    /**
     * Frames left in a jump. It is set to 17 and counted down; while it is nonzero, firing, lane
     * input and tile effects are off.
     */
    private int cursorCol;
    /**
     * Height subtracted from playerY during a jump. It follows a symmetric table peaking at 20.
     */
    private int focus;
    /**
     * Firing cooldown. It is set to 3 on a shot, counted down each frame, and the projectile is
     * spawned when it reads 2.
     */
    private int comboCount;
    /**
     * Projectile x positions. Together with bonusY2 and bonusVisible, it must hold at least five
     * entries before updateGame runs.
     */
    private int[] bonusX2;
    private int[] bonusY2;
    private boolean[] bonusVisible;
    /**
     * scrollSpeed at the moment of the last shot, shared by every projectile in flight.
     */
    private int bulletSpeedAtFire;
    private int gameState;
    private int menuPhase;
    private int cursor;
    private int frame;
    private int gameMode;
    /**
     * Counts pattern steps of the current attack (bar passes or stops) until the threshold that
     * starts a beam.
     */
    private int goalY;
    /**
     * Sub-stage of a beam attack. In kinds 4, 5 and 7, 0 is the blinking warning, 1 the beam and 2
     * the blinking cool-down; in kinds 2 and 3 it plays other roles.
     */
    private int stepB;
    /**
     * Frame counter of an active beam. Frames 11 to 33 are live and anything past 38 ends the
     * beam.
     */
    private int distance;
    /**
     * Frame counter of the blinking warning and cool-down stages. Even counts change the markers
     * and 16 ends the stage.
     */
    private int coins;
    /**
     * Wind-down counter for beams after time-up or boss defeat. It drops each live beam to
     * strength 1, then 0, then removes it.
     */
    private int keys;
    private int bonusA=0,animX=0,animY=0,animZ=0,animW=0;
    private long bonusTimerLong=0;private long bonusTimerLong2=0;
    private int bonusCount2=0;

    /**
     * Shared generator. Each draw adds Settings.currentTime() before the remainder is taken.
     */
    private static Random random = new Random();
    private SoundPlayer sound;

    // Per-frame update: input, scrolling, boss phase, collisions and the countdown timer.
    private void updateGame() {
        // While finished is set, endingDelay is counted down every other frame further below, and
        // each remaining value picks animFrame2. Before endingShown, the values 3, 2 and 1 give
        // frames 61, 79 and 80, and reaching 0 clears finished. The scrollSpeed override below
        // runs afterwards, so any motion replaces the frame chosen here.
        if (this.finished) {
            if (!this.endingShown) {
                if (this.endingDelay == 3) {
                    this.animFrame2 = 61;
                } else if (this.endingDelay == 2) {
                    this.animFrame2 = 79;
                } else if (this.endingDelay == 1) {
                    this.animFrame2 = 80;
                } else {
                    // Reaching 0 closes the finished state. Outside the boss phase, speed 5 with
                    // bestTime 20 holds for five frames, then the recovery code adds 1 per frame
                    // until bestTime hits 0 and snaps the speed to 20.
                    this.animFrame2 = 60;
                    this.finished = false;
                    if (!this.bonusMode) {
                        this.scrollSpeed = 5;
                        this.combo3 = 0;
                        this.bestTime = 20;
                    }
                }
            } else if (this.endingDelay == 6) {
                // Once endingShown is set, the delay runs 6 down to 1 through frames 61, 79, 80,
                // 81, 82 and 83. At 0 nothing here changes, so the last frame stays.
                this.animFrame2 = 61;
            } else if (this.endingDelay == 5) {
                this.animFrame2 = 79;
            } else if (this.endingDelay == 4) {
                this.animFrame2 = 80;
            } else if (this.endingDelay == 3) {
                this.animFrame2 = 81;
            } else if (this.endingDelay == 2) {
                this.animFrame2 = 82;
            } else if (this.endingDelay == 1) {
                this.animFrame2 = 83;
            }
        }
        // Any motion overrides the ending frame. Above 20 the sprite cycles 75 to 77, advancing
        // every second frame; otherwise (frame % 20) / 2 walks 62 to 71 over twenty frames.
        if (this.scrollSpeed != 0) {
            if (this.scrollSpeed > 20) {
                this.animFrame2 = (75 + ((this.frame / 2) % 3));
            } else {
                this.animFrame2 = (62 + ((this.frame % 20) / 2));
            }
        }
        // While finished, the countdown advances only on even frames, so each ending frame shows
        // for two frames.
        if (this.finished && (this.frame % 2) == 0) {
            this.endingDelay--;
        }
        // With bonusDone, a delay of exactly 2 drops to 1 on the next frame. Other values drop
        // only when (frame / 3) % 3 is 0, which happens three frames in nine.
        if (this.bonusDone) {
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
            // no ending countdown runs. comboCount is decremented first so that a fresh shot can
            // be taken once it reaches 0.
            if ((this.cursorCol == 0) && (this.scrollSpeed <= 20) && (this.finished == false)) {
                if (this.comboCount > 0) {
                    this.comboCount--;
                }
                // Key code 16 fires only when the player is settled on a lane (beatSlot % 3 == 0),
                // the cooldown is over and, in the boss phase, lives is still above 0. Any free
                // projectile slot arms the cooldown at 3.
                if (KeyInput.isKeyPressed(16) && !this.endingShown && (this.lives > 0 || !this.bonusMode) && (this.comboCount <= 0) && (this.beatSlot % 3 == 0)) {
                    for (int i = 0; i < 5; i++) {
                        if (!this.bonusVisible[i]) {
                            this.comboCount = 3;
                        }
                    }
                }
                // Cooldown trace: the press sets 3 (frame 72); the next frame decrements to 2,
                // spawns the projectile and shows 73; the next is 1 (72); then 0, ready again. The
                // shot leaves one frame after the press.
                if (this.comboCount == 3) {
                    this.animFrame2 = 72;
                } else if (this.comboCount == 2) {
                    this.animFrame2 = 73;
                    // Only the first free slot is filled. The projectile starts at playerX with y
                    // = playerY - 7, which puts it at 67 + lane * 20 for a settled, grounded
                    // player, matching the (y - 67) / 20 lane tests below.
                    for (int i = 0; i < 5; i++) {
                        if (!this.bonusVisible[i]) {
                            this.bonusVisible[i] = true;
                            this.bonusX2[i] = this.playerX;
                            this.bonusY2[i] = this.playerY - 7;
                            this.bulletSpeedAtFire = this.scrollSpeed;
                            this.sound.playEffect(10, false);
                            break;
                        }
                    }
                } else if (this.comboCount == 1) {
                    this.animFrame2 = 72;
                }
            }
            // Projectiles move 35 + bulletSpeedAtFire - scrollSpeed per frame. Fired at 20 and now
            // at 35, one moves 20. A slot is freed on the first frame it starts at x 320 or more.
            for (int i = 0; i < 5; i++) {
                if (this.bonusVisible[i]) {
                    if (this.bonusX2[i] < 320) {
                        this.bonusX2[i] += 35 + this.bulletSpeedAtFire - this.scrollSpeed;
                    } else {
                        this.bonusVisible[i] = false;
                    }
                }
            }
            // Boss phase. kind is read once, so a cursorKind change made by setLevel later in this
            // frame does not switch patterns until the next frame.
            if (this.bonusMode) {
                int kind = this.cursorKind;

                // screen is the same object as this; every screen.x below is a field of the
                // current instance.
                GameScreen screen = this;
                // Time-up exit: the boss stops attacking, lets its beams wind down and drifts
                // right. The ending starts once ammo passes 250.
                if (screen.dirty) {
                    // Beam wind-down, shared with the defeat branch. A live beam at strength 0
                    // forces keys to 5, so the next increment reaches 6 and removes it. From keys
                    // 0, a strength-2 beam goes to 1, then 0, then is removed, taking three
                    // frames.
                    int anyShown = 0;
                    for (int i = 0; i < 3; i++) {
                        if (screen.slotActive[i]) {
                            anyShown = 1;
                            if (screen.bonusCounts[i] == 0) {
                                screen.keys = 5;
                            }
                        }
                    }
                    if (anyShown == 1) {
                        screen.keys++;
                        for (int i = 0; i < 3; i++) {
                            if (screen.slotActive[i]) {
                                if (screen.keys == 1) {
                                    screen.bonusCounts[i] = 1;
                                } else {
                                    screen.bonusCounts[i] = 0;
                                    if (screen.keys == 6) {
                                        screen.slotActive[i] = false;
                                    }
                                }
                            }
                        }
                    }
                    // The boss moves right 4 per frame, and the markers 6. Starting from 160, ammo
                    // passes 250 after 23 frames.
                    screen.ammo += 4;
                    screen.baseX[0] += 6;
                    screen.baseX[1] += 6;
                    screen.baseX[2] += 6;
                    // Enemies keep scrolling at half speed and are dropped once x + 56 falls below
                    // 0.
                    for (int i = 0; i < 10; i++) {
                        if (screen.enemyAlive[i]) {
                            screen.enemyX[i] -= screen.scrollSpeed / 2;
                            if ((screen.enemyX[i] + 36 + 20) < 0) {
                                screen.enemyAlive[i] = false;
                            }
                        }
                    }
                    // endingDelay 0 lets the ending screen start on this same frame, and
                    // endingPhase 1 then waits three frames before showing the results message.
                    if ((screen.ammo > 250) && !screen.endingShown) {
                        screen.endingShown = true;
                        screen.showMessage(0, 0);
                        screen.scrollSpeed = 0;
                        screen.combo3 = 0;
                        screen.endingPhase = 1;
                        screen.endingStep = 0;
                        screen.endingDelay = 0;
                    }
                } else if (screen.lives <= 0) {
                    // Defeat branch, entered while lives is 0 or less. It winds beams down,
                    // scatters explosion sprites, converts every enemy into a burst, and walks the
                    // boss off to the right.
                    screen.bonusActive = true;
                    int anyShown = 0;
                    for (int i = 0; i < 3; i++) {
                        if (screen.slotActive[i]) {
                            anyShown = 1;
                            if (screen.bonusCounts[i] == 0) {
                                screen.keys = 5;
                            }
                        }
                    }
                    if (anyShown == 1) {
                        screen.keys++;
                        for (int i = 0; i < 3; i++) {
                            if (screen.slotActive[i]) {
                                if (screen.keys == 1) {
                                    screen.bonusCounts[i] = 1;
                                } else {
                                    screen.bonusCounts[i] = 0;
                                    if (screen.keys == 6) {
                                        screen.slotActive[i] = false;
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
                        if (screen.bonusSlotActive[i]) {
                            screen.bonusSpriteIndex[i]++;
                            if (screen.bonusSpriteIndex[i] > 3) {
                                screen.bonusSpriteIndex[i] = 0;
                                screen.bonusSlotActive[i] = false;
                            }
                        }
                    }
                    // Two passes, each working on the first free slot only. A coin flip decides
                    // whether it starts, and up to three draws avoid repeating lastIndex, so at
                    // most two explosions begin per frame.
                    for (int n = 0; n < 2; n++) {
                        for (int i = 0; i < 6; i++) {
                            if (!screen.bonusSlotActive[i]) {
                                // The remainder by 2 is -1, 0 or 1, so abs == 0 is the coin flip.
                                // After Math.abs, the remainder by 16 gives 0 to 15.
                                if (Math.abs((random.nextInt() + (int) Settings.currentTime()) % 2) == 0) {
                                    for (int tries = 0; tries < 3; tries++) {
                                        int index = Math.abs((random.nextInt() + (int) Settings.currentTime()) % 16);
                                        if (lastIndex != index) {
                                            lastIndex = index;
                                            screen.bonusSlotIndex[i] = lastIndex;
                                            screen.bonusSpriteIndex[i] = 0;
                                            screen.bonusSlotActive[i] = true;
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
                    // six bullet slots is free, and the sound is skipped while finished.
                    for (int i = 0; i < 10; i++) {
                        if (screen.enemyAlive[i]) {
                            screen.enemyAlive[i] = false;
                            for (int s = 0; s < 6; s++) {
                                if (!screen.bulletActive[s]) {
                                    screen.bulletActive[s] = true;
                                    screen.burstVariant[s] = 0;
                                    screen.bulletX[s] = screen.enemyX[i];
                                    screen.bulletType[s] = (byte) (screen.enemyType[i] / 2);
                                    if (!screen.finished) {
                                        screen.sound.playEffect(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Slower exit than time-up: the boss moves 1 per frame and the markers 2.
                    screen.ammo++;
                    screen.baseX[0] += 2;
                    screen.baseX[1] += 2;
                    screen.baseX[2] += 2;
                    // The boss has left the screen. Either the stage ends or, in stage 6, the next
                    // form begins.
                    if (screen.ammo > 250) {
                        screen.sound.stopMusic();
                        // Results path: any stage but 6, or the kind 5 form, resets the bonus
                        // counters, shows message 0 and sets gameState to 3.
                        if ((screen.currentStage != 6) || (screen.cursorKind == 5)) {
                            screen.sound.stopMusic();
                            screen.sound.play(4, false);
                            screen.bonusA = 0;
                            screen.animX = 0;
                            screen.animY = 0;
                            screen.animZ = 0;
                            screen.animW = 0;
                            screen.bonusTimerLong = 0L;
                            screen.bonusTimerLong2 = 0L;
                            screen.bonusCount2 = 0;
                            screen.showMessage(0, 0);
                            System.gc();
                            screen.gameState = 3;
                        } else {
                            // Next form of the stage-6 boss. The sprite and cell buffers are
                            // rebuilt, every pattern counter goes back to 0, and
                            // setLevel(cursorKind + 1) loads the following form.
                            screen.sound.playMusic(1, true);
                            screen.bonusActive = false;
                            // The fields are nulled before System.gc so the old arrays can be
                            // reclaimed before the replacements are allocated. The new arrays
                            // start all false or zero.
                            screen.bonusSlotActive = null;
                            screen.bonusSpriteIndex = null;
                            screen.bonusSlotIndex = null;
                            System.gc();
                            screen.bonusSlotActive = new boolean[6];
                            screen.bonusSpriteIndex = new int[6];
                            screen.bonusSlotIndex = new int[6];
                            screen.bonusMode = true;
                            screen.cellDone = null;
                            screen.bufferB = null;
                            screen.blinkTimer = null;
                            System.gc();
                            // cellDone becomes five rows of gridSize, and bufferB and blinkTimer
                            // become bufferSize entries long, so per-gate hit counts and step
                            // timers restart at 0.
                            screen.cellDone = new boolean[5][screen.gridSize];
                            screen.bufferB = new byte[screen.bufferSize];
                            screen.blinkTimer = new byte[screen.bufferSize];
                            screen.goalY = 0;
                            screen.stepB = 0;
                            screen.distance = 0;
                            screen.coins = 0;
                            screen.keys = 0;
                            screen.setLevel(screen.cursorKind + 1);
                            // Integer halving, for example 7 becomes 3. If cursorKind reads 5
                            // after setLevel, combo takes the halved value, so the half-health
                            // test is measured against the new total.
                            screen.lives /= 2;
                            if (screen.cursorKind == 5) {
                                screen.combo = screen.lives;
                            }
                        }
                    }
                } else {
                    // Active fight: enemies scroll, the bar speed follows health, the entrance
                    // slide finishes, and then the pattern for kind runs.
                    for (int i = 0; i < 10; i++) {
                        if (screen.enemyAlive[i]) {
                            screen.enemyX[i] -= screen.scrollSpeed / 2;
                            if ((screen.enemyX[i] + 36 + 20) < 0) {
                                screen.enemyAlive[i] = false;
                            }
                        }
                    }
                    // With combo 20, lives 10 or fewer doubles barSpeed to 4. The same test
                    // switches every pattern to its low-health spawns.
                    if (screen.lives <= (screen.combo / 2)) {
                        screen.barSpeed = 4;
                    } else {
                        screen.barSpeed = 2;
                    }
                    if (screen.baseSpeed != 0) {
                        // boss is still sliding in
                        screen.baseSpeed -= 3;
                        // The boss's x tracks the slide, approaching 160 by 3 per frame.
                        screen.ammo = 160 + screen.baseSpeed;
                        // The slide can overshoot past 0, so it is clamped. Music 2 starts here
                        // except in stage 6.
                        if (screen.baseSpeed <= 0) {
                            screen.baseSpeed = 0;
                            if (screen.currentStage != 6) {
                                screen.sound.playMusic(2, true);
                            }
                        }
                    } else if (kind == 0) {
                        // Kind 0: the bar bounces between 20 and 60, and every landing on 20, 40
                        // or 60 spawns enemies.
                        if (!screen.barRising) {
                            screen.barLevel -= screen.barSpeed;
                            if (screen.barLevel <= 20) {
                                screen.barLevel = 20;
                                screen.barRising = true;
                            }
                        } else {
                            screen.barLevel += screen.barSpeed;
                            if (screen.barLevel >= 60) {
                                screen.barLevel = 60;
                                screen.barRising = false;
                            }
                        }
                        // At high health bonusTimer is reset so each spawn point makes a pair. At
                        // low health it stays in 0 to 4 and counts single spawns.
                        if ((screen.barLevel % 20) == 0) {
                            if (screen.lives > (screen.combo / 2)) {
                                screen.bonusTimer = 0;
                            } else {
                                screen.bonusTimer %= 5;
                            }
                            for (int i = 0; i < 10; i++) {
                                if (!screen.enemyAlive[i]) {
                                    screen.enemyAlive[i] = true;
                                    // Low health: one enemy in the bar's own sub-lane at ammo + 9.
                                    // When bonusTimer reads 4 it needs two hits, so every fifth
                                    // spawn is tougher.
                                    if (screen.lives <= (screen.combo / 2)) {
                                        screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                        screen.enemyX[i] = screen.ammo + 9;
                                        screen.enemyDir[i] = 0;
                                        if (screen.bonusTimer == 4) {
                                            screen.enemyDirection[i] = 1;
                                        } else {
                                            screen.enemyDirection[i] = 0;
                                        }
                                        screen.bonusTimer++;
                                        break;
                                    }
                                    // Reached with bonusTimer already 1, for the second enemy of a
                                    // high-health pair: sub-lane +2 (one lane lower) at ammo + 18.
                                    // It is tougher while the bar falls.
                                    screen.enemyDir[i] = 0;
                                    if (screen.bonusTimer != 0) {
                                        screen.enemyType[i] = (byte) ((screen.barLevel / 10) + 2);
                                        screen.enemyX[i] = screen.ammo + 18;
                                        if (!screen.barRising) {
                                            screen.enemyDirection[i] = 1;
                                            break;
                                        }
                                        screen.enemyDirection[i] = 0;
                                        break;
                                    }
                                    // The first enemy of a high-health pair goes one lane up, at
                                    // ammo. For barLevel 40 the pair lands in sub-lanes 2 and 6,
                                    // lanes 1 and 3. This one is tougher while the bar rises.
                                    screen.enemyType[i] = (byte) ((screen.barLevel / 10) - 2);
                                    screen.enemyX[i] = screen.ammo;
                                    if (!screen.barRising) {
                                        screen.enemyDirection[i] = 0;
                                    } else {
                                        screen.enemyDirection[i] = 1;
                                    }
                                    screen.bonusTimer++;
                                    // no break: the next free slot takes the second enemy of the pair
                                }
                            }
                        }
                    } else if (kind == 1) {
                        // Kind 1: the bar bounces between 20 and 60 until goalY reaches 5, then
                        // freezes for a beam.
                        if (screen.goalY < 5) {
                            if (!screen.barRising) {
                                screen.barLevel -= screen.barSpeed;
                                if (screen.barLevel <= 20) {
                                    screen.barLevel = 20;
                                    screen.barRising = true;
                                }
                            } else {
                                screen.barLevel += screen.barSpeed;
                                if (screen.barLevel >= 60) {
                                    screen.barLevel = 60;
                                    screen.barRising = false;
                                }
                            }
                        }
                        // Beam timeline, counted by distance: frames 1 to 10 leave strength 0, 11
                        // is 1, 12 to 32 are 2, 33 is 1, and 34 to 38 are 0. At 39 the beam ends
                        // and goalY resets, so the bar moves again.
                        if (screen.goalY == 5) {
                            screen.distance++;
                            screen.slotActive[0] = true;
                            // goalY only reaches 5 on a pass through 40, so the beam fires at
                            // barLevel 40. Its origin is ammo + 20 + 18, and cursorPos 40 targets
                            // sub-lane 4, lane 2.
                            screen.cursorY[0] = (screen.ammo + 20) + ((screen.barLevel * 45) / 100);
                            screen.effectY[0] = ((screen.barLevel + 100) - screen.bias) + 30;
                            screen.cursorPos[0] = screen.barLevel;
                            if (screen.distance > 38) {
                                screen.distance = 0;
                                screen.goalY = 0;
                                screen.bonusCounts[0] = 0;
                                screen.slotActive[0] = false;
                            } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                if ((screen.distance == 11) || (screen.distance == 33)) {
                                    screen.bonusCounts[0] = 1;
                                } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                    screen.bonusCounts[0] = 2;
                                }
                            } else {
                                screen.bonusCounts[0] = 0;
                            }
                        }
                        // Same spawns as kind 0 but with no tough enemies. When only one slot is
                        // free, bonusTimer stays 1 and the next spawn point starts with the lower
                        // enemy.
                        if ((screen.goalY < 5) && ((screen.barLevel % 20) == 0)) {
                            for (int i = 0; i < 10; i++) {
                                if (!screen.enemyAlive[i]) {
                                    screen.enemyAlive[i] = true;
                                    screen.enemyDirection[i] = 0;
                                    screen.enemyDir[i] = 0;
                                    if (screen.lives <= (screen.combo / 2)) {
                                        screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                        screen.enemyX[i] = screen.ammo + 9;
                                        break;
                                    }
                                    if (screen.bonusTimer != 0) {
                                        screen.enemyType[i] = (byte) ((screen.barLevel / 10) + 2);
                                        screen.enemyX[i] = screen.ammo + 18;
                                        screen.bonusTimer = 0;
                                        break;
                                    }
                                    screen.enemyType[i] = (byte) ((screen.barLevel / 10) - 2);
                                    screen.enemyX[i] = screen.ammo;
                                    screen.bonusTimer++;
                                    // no break: the next free slot takes the second enemy of the pair
                                }
                            }
                        }
                        // Counts passes through the middle (barLevel 40). The fifth freezes the
                        // bar there and arms the beam from the next frame.
                        if (((screen.barLevel / 20) == 2) && ((screen.barLevel % 20) == 0) && (screen.goalY != 5)) {
                            screen.goalY++;
                        }
                    } else if (kind == 2) {
                        // Kind 2: the bar bounces between 0 and 80 and keeps moving during a beam
                        // while stepB is nonzero, so the beam sweeps.
                        if ((screen.goalY < 3) || (screen.stepB != 0)) {
                            if (!screen.barRising) {
                                screen.barLevel -= screen.barSpeed;
                                if (screen.barLevel <= 0) {
                                    screen.barLevel = 0;
                                    screen.barRising = true;
                                }
                            } else {
                                screen.barLevel += screen.barSpeed;
                                if (screen.barLevel >= 80) {
                                    screen.barLevel = 80;
                                    screen.barRising = false;
                                }
                            }
                        }
                        // The beam follows the bar: cursorPos is the current barLevel and the
                        // horizontal limit uses +18 rather than +30.
                        if (screen.goalY == 3) {
                            screen.distance++;
                            screen.slotActive[0] = true;
                            screen.cursorY[0] = (screen.ammo + 20) + ((screen.barLevel * 45) / 100);
                            screen.effectY[0] = ((screen.barLevel + 100) - screen.bias) + 18;
                            screen.cursorPos[0] = screen.barLevel;
                            if (screen.distance > 38) {
                                screen.distance = 0;
                                screen.goalY = 0;
                                screen.bonusCounts[0] = 0;
                                screen.slotActive[0] = false;
                            } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                if ((screen.distance == 11) || (screen.distance == 33)) {
                                    screen.bonusCounts[0] = 1;
                                } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                    // Holding distance at 11 keeps the beam at full strength every
                                    // frame, while stepB 1 lets the bar carry it along.
                                    screen.bonusCounts[0] = 2;
                                    screen.stepB = 1;
                                    screen.distance = 11;
                                    // When the bar reaches exactly 40, the sweep stops and
                                    // distance jumps to 32. The next frame gives the tail at 33,
                                    // and the beam is gone by 39. From 80 at speed 2, the sweep
                                    // takes 20 frames.
                                    if (((screen.barLevel / 10) == 4) && ((screen.barLevel % 20) == 0)) {
                                        screen.stepB = 0;
                                        screen.distance = 32;
                                    }
                                }
                            } else {
                                screen.bonusCounts[0] = 0;
                            }
                        }
                        // A single enemy spawns in the bar's sub-lane at each stop on a multiple
                        // of 20, but only before the beam.
                        if ((screen.goalY < 3) && ((screen.barLevel % 20) == 0)) {
                            for (int i = 0; i < 10; i++) {
                                if (screen.enemyAlive[i]) {
                                    continue;
                                }

                                screen.enemyAlive[i] = true;
                                screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                screen.enemyX[i] = screen.ammo + 9;
                                screen.enemyDir[i] = 0;
                                screen.enemyDirection[i] = 0;
                                break;
                            }
                        }
                        // Counts stops at the ends (0 and 80). The third stop freezes the bar at
                        // that end and the beam starts there.
                        if ((((screen.barLevel / 20) == 0) || ((screen.barLevel / 20) == 4)) && ((screen.barLevel % 20) == 0) && (screen.goalY != 3)) {
                            screen.goalY++;
                        }
                    } else if (kind == 3) {
                        // Kind 3: a marker blinks at row 40 for 16 frames, then moves opposite the
                        // bar. Nothing in this branch sets stepB back to 0, so the warning runs
                        // once.
                        if (screen.stepB == 0) {
                            screen.baseX[0] = 140;
                            screen.markerRow[0] = 40;
                            screen.coins++;
                            // The marker is shown on even counts. Count 16 is even, so it stays
                            // visible when stepB turns to 1.
                            if ((screen.coins % 2) == 0) {
                                screen.flags3[0] = true;
                                if (screen.coins == 16) {
                                    screen.stepB = 1;
                                }
                            } else {
                                screen.flags3[0] = false;
                            }
                        } else {
                            // After the first bounce, markerRow stays at 80 - barLevel. The clamps
                            // at the ends set both values together, so their sum remains 80.
                            if (screen.goalY < 5) {
                                if (!screen.barRising) {
                                    screen.barLevel -= screen.barSpeed;
                                    screen.markerRow[0] += screen.barSpeed;
                                    if (screen.barLevel <= 0) {
                                        screen.barLevel = 0;
                                        screen.markerRow[0] = 80;
                                        screen.barRising = true;
                                    }
                                } else {
                                    screen.barLevel += screen.barSpeed;
                                    screen.markerRow[0] -= screen.barSpeed;
                                    if (screen.barLevel >= 80) {
                                        screen.barLevel = 80;
                                        screen.markerRow[0] = 0;
                                        screen.barRising = false;
                                    }
                                }
                            }
                            // The beam comes from the marker, at its row. Because goalY counts
                            // passes through 40, marker and bar both sit at 40 when it fires.
                            if (screen.goalY == 5) {
                                screen.distance++;
                                screen.slotActive[0] = true;
                                screen.cursorY[0] = (screen.baseX[0] + ((screen.barLevel * 45) / 100)) - 10;
                                screen.effectY[0] = ((screen.markerRow[0] - 18) + 109) - 20;
                                screen.cursorPos[0] = screen.markerRow[0];
                                if (screen.distance > 38) {
                                    screen.distance = 0;
                                    screen.goalY = 0;
                                    screen.bonusCounts[0] = 0;
                                    screen.slotActive[0] = false;
                                } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                    if ((screen.distance == 11) || (screen.distance == 33)) {
                                        screen.bonusCounts[0] = 1;
                                    } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                        screen.bonusCounts[0] = 2;
                                    }
                                } else {
                                    screen.bonusCounts[0] = 0;
                                }
                            }
                            if ((screen.goalY < 5) && ((screen.barLevel % 20) == 0)) {
                                for (int i = 0; i < 10; i++) {
                                    if (screen.enemyAlive[i]) {
                                        continue;
                                    }

                                    screen.enemyAlive[i] = true;
                                    screen.enemyDir[i] = 0;
                                    // bonusTimer cycles 1, 2, 0, so every third enemy spawned
                                    // needs two hits.
                                    screen.bonusTimer = (screen.bonusTimer + 1) % 3;
                                    if (screen.bonusTimer == 0) {
                                        screen.enemyDirection[i] = 1;
                                    } else {
                                        screen.enemyDirection[i] = 0;
                                    }
                                    screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                    screen.enemyX[i] = screen.ammo + 9;
                                    break;
                                }
                            }
                            if (((screen.barLevel / 20) == 2) && ((screen.barLevel % 20) == 0) && (screen.goalY != 5)) {
                                screen.goalY++;
                            }
                        }
                    } else if (kind == 4) {
                        // Kind 4: the bar never stops. goalY counts every stop on a multiple of
                        // 20, so an attack comes three stops after the last one ended.
                        if (!screen.barRising) {
                            screen.barLevel -= screen.barSpeed;
                            if (screen.barLevel <= 0) {
                                screen.barLevel = 0;
                                screen.barRising = true;
                            }
                        } else {
                            screen.barLevel += screen.barSpeed;
                            if (screen.barLevel >= 80) {
                                screen.barLevel = 80;
                                screen.barRising = false;
                            }
                        }
                        // Attack in three stages: 16 frames of blinking warning, the
                        // distance-timed beam, and 16 frames of blinking cool-down.
                        if (screen.goalY == 3) {
                            if (screen.stepB == 0) {
                                if (screen.coins == 0) {
                                    screen.baseX[0] = 140;
                                    // Rows are chosen only on the first warning frame: each marker
                                    // gets 20 times a random 0 to 4. When both draws agree, a
                                    // single marker and beam are used.
                                    screen.markerRow[0] = 20 * Math.abs((random.nextInt() + (int) Settings.currentTime()) % 5);
                                    screen.baseX[1] = 140;
                                    screen.markerRow[1] = 20 * Math.abs((random.nextInt() + (int) Settings.currentTime()) % 5);
                                }
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    screen.flags3[0] = true;
                                    // The second marker blinks only when its row differs, so equal
                                    // rows show one marker.
                                    if (screen.markerRow[0] != screen.markerRow[1]) {
                                        screen.flags3[1] = true;
                                    }
                                    if (screen.coins == 16) {
                                        screen.stepB = 1;
                                        screen.coins = 0;
                                    }
                                } else {
                                    screen.flags3[0] = false;
                                    if (screen.markerRow[0] != screen.markerRow[1]) {
                                        screen.flags3[1] = false;
                                    }
                                }
                            } else if (screen.stepB == 2) {
                                // Cool-down blinks in the opposite phase, so the markers end
                                // hidden at count 16. goalY, stepB and coins are then reset for
                                // the next attack.
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    screen.flags3[0] = false;
                                    screen.flags3[1] = false;
                                    if (screen.coins == 16) {
                                        screen.goalY = 0;
                                        screen.stepB = 0;
                                        screen.coins = 0;
                                    }
                                } else {
                                    screen.flags3[0] = true;
                                    if (screen.markerRow[0] != screen.markerRow[1]) {
                                        screen.flags3[1] = true;
                                    }
                                }
                            } else {
                                // Beam from each marker at its own row, using markerRow rather
                                // than barLevel for both the origin and the level.
                                screen.distance++;
                                screen.slotActive[0] = true;
                                screen.cursorY[0] = (screen.baseX[0] + ((screen.markerRow[0] * 45) / 100)) - 13;
                                screen.effectY[0] = ((screen.markerRow[0] - 18) + 109) - 20;
                                screen.cursorPos[0] = screen.markerRow[0];
                                if (screen.markerRow[0] != screen.markerRow[1]) {
                                    screen.slotActive[1] = true;
                                    screen.cursorY[1] = (screen.baseX[1] + ((screen.markerRow[1] * 45) / 100)) - 13;
                                    screen.effectY[1] = ((screen.markerRow[1] - 18) + 109) - 20;
                                    screen.cursorPos[1] = screen.markerRow[1];
                                }
                                // Past frame 38, both beams end and stepB moves to the cool-down.
                                if (screen.distance > 38) {
                                    screen.distance = 0;
                                    screen.bonusCounts[0] = 0;
                                    screen.slotActive[0] = false;
                                    if (screen.markerRow[0] != screen.markerRow[1]) {
                                        screen.bonusCounts[1] = 0;
                                        screen.slotActive[1] = false;
                                    }
                                    screen.stepB = 2;
                                } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                    if ((screen.distance == 11) || (screen.distance == 33)) {
                                        screen.bonusCounts[0] = 1;
                                        if (screen.markerRow[0] != screen.markerRow[1]) {
                                            screen.bonusCounts[1] = 1;
                                        }
                                    } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                        screen.bonusCounts[0] = 2;
                                        if (screen.markerRow[0] != screen.markerRow[1]) {
                                            screen.bonusCounts[1] = 2;
                                        }
                                    }
                                } else {
                                    screen.bonusCounts[0] = 0;
                                    if (screen.markerRow[0] != screen.markerRow[1]) {
                                        screen.bonusCounts[1] = 0;
                                    }
                                }
                            }
                        }
                        if ((screen.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (screen.enemyAlive[i]) {
                                    continue;
                                }

                                screen.enemyAlive[i] = true;
                                screen.enemyDir[i] = 0;
                                // Spawning does not depend on the attack stage. Every third enemy
                                // needs two hits.
                                screen.bonusTimer = (screen.bonusTimer + 1) % 3;
                                if (screen.bonusTimer == 0) {
                                    screen.enemyDirection[i] = 1;
                                } else {
                                    screen.enemyDirection[i] = 0;
                                }
                                screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                screen.enemyX[i] = screen.ammo + 9;
                                break;
                            }
                        }
                        if (((screen.barLevel % 20) == 0) && (screen.goalY != 3)) {
                            screen.goalY++;
                        }
                    } else if (kind == 5) {
                        // Kind 5: the bar is clamped to 0-80 and changes direction only when it
                        // lands on a multiple of 20, steering toward the player's lane.
                        if (!screen.barRising) {
                            screen.barLevel -= screen.barSpeed;
                            if (screen.barLevel < 0) {
                                screen.barLevel = 0;
                            }
                        } else {
                            screen.barLevel += screen.barSpeed;
                            if (screen.barLevel > 80) {
                                screen.barLevel = 80;
                            }
                        }
                        if ((screen.barLevel % 20) == 0) {
                            if (screen.goalY != 5) {
                                screen.goalY++;
                            }
                            // Example: bar at 60 (lane 3) with the player at beatSlot 3 (lane 1)
                            // turns the bar down. Once equal, it keeps falling, passes the player
                            // and only turns at 0.
                            if (screen.barLevel == 80) {
                                screen.barRising = false;
                            } else if (screen.barLevel == 0) {
                                screen.barLevel = 0;
                                screen.barRising = true;
                            } else if ((screen.barLevel > 0) && (screen.barLevel < 80)) {
                                // move towards the player's lane
                                if ((screen.barLevel / 10 / 2) > (screen.beatSlot / 3)) {
                                    screen.barRising = false;
                                } else if ((screen.barLevel / 10 / 2) < (screen.beatSlot / 3)) {
                                    screen.barRising = true;
                                }
                            }
                        }
                        // The same three stages as kind 4, with one marker locked to the player's
                        // lane on the first warning frame.
                        if (screen.goalY == 5) {
                            if (screen.stepB == 0) {
                                if (screen.coins == 0) {
                                    screen.baseX[0] = 140;
                                    // beatSlot / 3 rounds down, so a player between lanes targets
                                    // the lower-numbered one.
                                    screen.markerRow[0] = 20 * (screen.beatSlot / 3);
                                }
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    screen.flags3[0] = true;
                                    if (screen.coins == 16) {
                                        screen.stepB = 1;
                                        screen.coins = 0;
                                    }
                                } else {
                                    screen.flags3[0] = false;
                                }
                            } else if (screen.stepB == 2) {
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    screen.flags3[0] = false;
                                    if (screen.coins == 16) {
                                        screen.goalY = 0;
                                        screen.stepB = 0;
                                        screen.coins = 0;
                                    }
                                } else {
                                    screen.flags3[0] = true;
                                }
                            } else {
                                screen.distance++;
                                screen.slotActive[0] = true;
                                screen.cursorY[0] = (screen.baseX[0] + ((screen.markerRow[0] * 45) / 100)) - 13;
                                screen.effectY[0] = ((screen.markerRow[0] - 18) + 109) - 20;
                                screen.cursorPos[0] = screen.markerRow[0];
                                if (screen.distance > 38) {
                                    screen.distance = 0;
                                    screen.bonusCounts[0] = 0;
                                    screen.slotActive[0] = false;
                                    screen.stepB = 2;
                                } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                    if ((screen.distance == 11) || (screen.distance == 33)) {
                                        screen.bonusCounts[0] = 1;
                                    } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                        screen.bonusCounts[0] = 2;
                                    }
                                } else {
                                    screen.bonusCounts[0] = 0;
                                }
                            }
                        }
                        // One ordinary enemy in the bar's sub-lane at each multiple of 20, with no
                        // tough variant.
                        if ((screen.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (screen.enemyAlive[i]) {
                                    continue;
                                }

                                screen.enemyAlive[i] = true;
                                screen.enemyDir[i] = 0;
                                screen.enemyDirection[i] = 0;
                                screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                screen.enemyX[i] = screen.ammo + 9;
                                break;
                            }
                        }
                    } else if (kind == 7) {
                        // Kind 7: the bar steers like kind 5, goalY counts up to 3, and the attack
                        // uses three markers.
                        if (!screen.barRising) {
                            screen.barLevel -= screen.barSpeed;
                            if (screen.barLevel < 0) {
                                screen.barLevel = 0;
                            }
                        } else {
                            screen.barLevel += screen.barSpeed;
                            if (screen.barLevel > 80) {
                                screen.barLevel = 80;
                            }
                        }
                        if ((screen.barLevel % 20) == 0) {
                            if (screen.goalY != 3) {
                                screen.goalY++;
                            }
                            if (screen.barLevel == 80) {
                                screen.barRising = false;
                            } else if (screen.barLevel == 0) {
                                screen.barLevel = 0;
                                screen.barRising = true;
                            } else if ((screen.barLevel > 0) && (screen.barLevel < 80)) {
                                if ((screen.barLevel / 10 / 2) > (screen.beatSlot / 3)) {
                                    screen.barRising = false;
                                } else if ((screen.barLevel / 10 / 2) < (screen.beatSlot / 3)) {
                                    screen.barRising = true;
                                }
                            }
                        }
                        if (screen.goalY == 3) {
                            if (screen.stepB == 0) {
                                if (screen.coins == 0) {
                                    screen.baseX[0] = 140;
                                    screen.markerRow[0] = 20 * (screen.beatSlot / 3);
                                    screen.baseX[1] = 140;
                                    // Offsets from the player's lane are 0, then 1 or 2, then 3 or
                                    // 4, modulo 5, so the three rows always differ. For lane 2
                                    // with both draws 0, the rows are 40, 60 and 0.
                                    screen.markerRow[1] = 20 * ((((screen.beatSlot / 3) + Math.abs((random.nextInt() + (int) Settings.currentTime()) % 2)) + 1) % 5);
                                    screen.baseX[2] = 140;
                                    screen.markerRow[2] = 20 * ((((screen.beatSlot / 3) + Math.abs((random.nextInt() + (int) Settings.currentTime()) % 2)) + 3) % 5);
                                }
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    for (int i = 0; i < 3; i++) {
                                        screen.flags3[i] = true;
                                    }
                                    if (screen.coins == 16) {
                                        screen.stepB = 1;
                                        screen.coins = 0;
                                    }
                                } else {
                                    for (int i = 0; i < 3; i++) {
                                        screen.flags3[i] = false;
                                    }
                                }
                            } else if (screen.stepB == 2) {
                                screen.coins++;
                                if ((screen.coins % 2) == 0) {
                                    for (int i = 0; i < 3; i++) {
                                        screen.flags3[i] = false;
                                    }
                                    if (screen.coins == 16) {
                                        screen.goalY = 0;
                                        screen.stepB = 0;
                                        screen.coins = 0;
                                    }
                                } else {
                                    for (int i = 0; i < 3; i++) {
                                        screen.flags3[i] = true;
                                    }
                                }
                            } else {
                                // All three beams share one timeline. The end check fires while
                                // slot 0 is processed, then the loop breaks, so no slot stays on.
                                screen.distance++;
                                for (int i = 0; i < 3; i++) {
                                    screen.slotActive[i] = true;
                                    screen.cursorY[i] = (screen.baseX[i] + ((screen.markerRow[i] * 45) / 100)) - 13;
                                    screen.effectY[i] = ((screen.markerRow[i] - 18) + 109) - 20;
                                    screen.cursorPos[i] = screen.markerRow[i];
                                    if (screen.distance > 38) {
                                        screen.distance = 0;
                                        screen.bonusCounts[0] = 0;
                                        screen.slotActive[0] = false;
                                        screen.bonusCounts[1] = 0;
                                        screen.slotActive[1] = false;
                                        screen.bonusCounts[2] = 0;
                                        screen.slotActive[2] = false;
                                        screen.stepB = 2;
                                        break;
                                    } else if ((screen.distance >= 10) && (screen.distance <= 33)) {
                                        if ((screen.distance == 11) || (screen.distance == 33)) {
                                            screen.bonusCounts[i] = 1;
                                        } else if ((screen.distance > 11) && (screen.distance < 33)) {
                                            screen.bonusCounts[i] = 2;
                                        }
                                    } else {
                                        screen.bonusCounts[i] = 0;
                                    }
                                }
                            }
                        }
                        if ((screen.barLevel % 20) == 0) {
                            for (int i = 0; i < 10; i++) {
                                if (screen.enemyAlive[i]) {
                                    continue;
                                }

                                screen.enemyAlive[i] = true;
                                screen.enemyDir[i] = 0;
                                screen.enemyDirection[i] = 0;
                                screen.enemyType[i] = (byte) (screen.barLevel / 10);
                                screen.enemyX[i] = screen.ammo + 9;
                                break;
                            }
                        }
                    }
                }
                // Effect slots: bullets and explosions advance frames 0 to 3 and free on the
                // fourth advance. Items last until their x + 40 falls below 0, and all three drift
                // at half the scroll speed.
                for (int i = 0; i < 6; i++) {
                    if (screen.bulletActive[i]) {
                        screen.burstVariant[i]++;
                        screen.bulletX[i] -= screen.scrollSpeed / 2;
                        if (screen.burstVariant[i] > 3) {
                            screen.bulletActive[i] = false;
                        }
                    }
                    if (screen.explosionActive[i]) {
                        screen.bytesA[i]++;
                        screen.explosionX[i] -= screen.scrollSpeed / 2;
                        if (screen.bytesA[i] > 3) {
                            screen.explosionActive[i] = false;
                        }
                    }
                    if (screen.itemActive[i]) {
                        screen.delays[i] -= screen.scrollSpeed / 2;
                        if ((screen.delays[i] + 8 + 32) < 0) {
                            screen.itemActive[i] = false;
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    // Projectile lane from its y: y 107 gives (107 - 67) / 20 = 2.
                    int lane = (screen.bonusY2[i] - 67) / 20;
                    if (screen.bonusVisible[i]) {
                        for (int k = 0; k < 10; k++) {
                            // An enemy is hit when it is in the same lane and the projectile span
                            // [x-36, x+16] overlaps the enemy span [ex-12, ex+12]. The four cases
                            // cover either edge inside or one span containing the other, and exact
                            // edge contact does not count.
                            if (screen.enemyAlive[k] && lane == screen.enemyType[k] / 2
                                    && ((((screen.bonusX2[i] - 6) - 30) > (screen.enemyX[k] - 12)) && (((screen.bonusX2[i] - 6) - 30) < (screen.enemyX[k] + 12))
                                    || (((screen.bonusX2[i] + 6) + 10) > (screen.enemyX[k] - 12)) && (((screen.bonusX2[i] + 6) + 10) < (screen.enemyX[k] + 12))
                                    || (((screen.bonusX2[i] - 6) - 30) < (screen.enemyX[k] - 12)) && (((screen.bonusX2[i] + 6) + 10) > (screen.enemyX[k] + 12))
                                    || (((screen.bonusX2[i] - 6) - 30) > (screen.enemyX[k] - 12)) && (((screen.bonusX2[i] + 6) + 10) < (screen.enemyX[k] + 12)))) {
                                // The projectile is used up on any hit; enemyDir counts hits until
                                // it exceeds enemyDirection.
                                screen.bonusVisible[i] = false;
                                screen.enemyDir[k]++;
                                if (screen.enemyDir[k] > screen.enemyDirection[k]) {
                                    screen.enemyAlive[k] = false;
                                    for (int s = 0; s < 6; s++) {
                                        if (!screen.bulletActive[s]) {
                                            screen.bulletActive[s] = true;
                                            screen.burstVariant[s] = 0;
                                            screen.bulletX[s] = screen.enemyX[k];
                                            screen.bulletType[s] = (byte) (screen.enemyType[k] / 2);
                                            if (!screen.finished) {
                                                screen.sound.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }
                                    // A killed enemy drops an item in its sub-lane at its x, if an
                                    // item slot is free.
                                    for (int s = 0; s < 6; s++) {
                                        if (!screen.itemActive[s]) {
                                            screen.itemActive[s] = true;
                                            screen.itemLevel[s] = screen.enemyType[k];
                                            screen.delays[s] = screen.enemyX[k];
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // A surviving enemy gets setScroll at its next-frame x and the
                                // projectile's y. Only the first enemy matched per projectile is
                                // handled.
                                screen.setScroll(screen.enemyX[k] - (screen.scrollSpeed / 2), screen.bonusY2[i]);
                                break;
                            }
                        }
                    }
                    if (screen.bonusVisible[i]) {
                        for (int k = 0; k < 3; k++) {
                            // Markers absorb projectiles: the row test uses tenths, so y 107
                            // matches markerRow 40. The horizontal span [x-21, x+6] is tested
                            // against the marker centre ±12.
                            if (screen.flags3[k] && ((screen.bonusY2[i] - 67) / 10) == (screen.markerRow[k] / 10)
                                    && (((((screen.bonusX2[i] - 6) - 15) > ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) - 12)) && (((screen.bonusX2[i] - 6) - 15) < ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) + 12))) || (((screen.bonusX2[i] + 6) > ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) - 12)) && ((screen.bonusX2[i] + 6) < ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) + 12))) || ((((screen.bonusX2[i] - 6) - 15) < ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) - 12)) && ((screen.bonusX2[i] + 6) > ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) + 12))) || ((((screen.bonusX2[i] - 6) - 15) > ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) - 12)) && ((screen.bonusX2[i] + 6) < ((screen.baseX[k] + ((screen.markerRow[k] * 45) / 100)) + 12))))) {
                                screen.bonusVisible[i] = false;
                                screen.setScroll(screen.baseX[k] + ((screen.markerRow[k] * 45) / 100), screen.bonusY2[i]);
                            }
                        }
                    }
                    // The boss is hit when its sub-lane barLevel / 10 is 2 * lane or 2 * lane + 1
                    // and its x plus lane * 9 is left of the projectile. With barLevel 45 the boss
                    // is in lane 2, and with ammo 160 the projectile must be past 178.
                    if (screen.bonusVisible[i] && ((screen.barLevel / 10) == (((screen.bonusY2[i] - 67) / 20) << 1)
                            || (screen.barLevel / 10) == (((screen.bonusY2[i] - 67) / 20) << 1) + 1)
                            && (screen.ammo + (lane * 9)) < screen.bonusX2[i]) {
                        screen.bonusVisible[i] = false;
                        screen.setScroll(screen.ammo + ((screen.barLevel * 45) / 100) + 18, screen.bonusY2[i]);
                        // Damage counts only after the entrance slide, while lives is positive and
                        // before time-up. The last hit adds 10000 to baseScore, and the next frame
                        // enters the defeat branch.
                        if ((screen.baseSpeed == 0) && (screen.lives > 0) && !screen.dirty) {
                            screen.lives--;
                            if (screen.lives <= 0) {
                                screen.baseScore += 10000;
                                screen.sound.stopMusic();
                                screen.sound.play(8, false);
                            }
                        }
                    }
                }
                // Player damage in the boss phase. It is skipped during the post-hit grace period
                // and after the ending starts.
                if (!screen.hasSelection && !screen.endingShown) {
                    for (int i = 0; i < 10; i++) {
                        // The beatSlot ranges equal (beatSlot + 1) / 3 == enemyType / 2. Steps 0-1
                        // count as lane 0, 2-4 as lane 1, 5-7 as lane 2, 8-10 as lane 3 and 11-12
                        // as lane 4.
                        if (screen.enemyAlive[i] && ((((screen.enemyType[i] / 2) == 0) && ((screen.beatSlot == 0) || (screen.beatSlot == 1))) || (((screen.enemyType[i] / 2) == 1) && ((screen.beatSlot == 2) || (screen.beatSlot == 3) || (screen.beatSlot == 4))) || (((screen.enemyType[i] / 2) == 2) && ((screen.beatSlot == 5) || (screen.beatSlot == 6) || (screen.beatSlot == 7))) || (((screen.enemyType[i] / 2) == 3) && ((screen.beatSlot == 8) || (screen.beatSlot == 9) || (screen.beatSlot == 10))) || (((screen.enemyType[i] / 2) == 4) && ((screen.beatSlot == 11) || (screen.beatSlot == 12))))
                                && screen.isCollidingAt(screen.enemyX[i])) {
                            screen.restart(true);
                            // Pushes the hit count past enemyDirection, the same state a
                            // projectile kill leaves.
                            screen.enemyDir[i] = (byte) (screen.enemyDirection[i] + 1);
                            screen.enemyAlive[i] = false;
                            for (int s = 0; s < 6; s++) {
                                if (!screen.bulletActive[s]) {
                                    screen.bulletActive[s] = true;
                                    screen.burstVariant[s] = 0;
                                    screen.bulletX[s] = screen.enemyX[i];
                                    screen.bulletType[s] = (byte) (screen.enemyType[i] / 2);
                                    if (!screen.finished) {
                                        screen.sound.playEffect(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (screen.slotActive[i] && (screen.bonusCounts[i] > 0)) {
                            // A live beam hurts the player when cursorPos / 20 equals beatSlot /
                            // 3.
                            if ((screen.cursorPos[i] / 10 / 2) == (screen.beatSlot / 3)) {
                                screen.restart(true);
                            }
                            for (int k = 0; k < 10; k++) {
                                // A beam also clears enemies in exactly its sub-lane that are left
                                // of effectY; cursorPos 40 removes type-4 enemies.
                                if (screen.enemyAlive[k] && ((screen.cursorPos[i] / 10) == screen.enemyType[k]) && (screen.enemyX[k] < screen.effectY[i])) {
                                    screen.enemyAlive[k] = false;
                                    for (int s = 0; s < 6; s++) {
                                        if (!screen.bulletActive[s]) {
                                            screen.bulletActive[s] = true;
                                            screen.burstVariant[s] = 0;
                                            screen.bulletX[s] = screen.enemyX[k];
                                            screen.bulletType[s] = (byte) (screen.enemyType[k] / 2);
                                            if (!screen.finished) {
                                                screen.sound.playEffect(11, false);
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
                if (screen.cursorCol != 0) {
                    screen.cursorCol--;
                    if (screen.cursorCol == 17) {
                        screen.focus = 0;
                        screen.animFrame2 = 61;
                    } else if (screen.cursorCol != 0) {
                        screen.animFrame2 = 75 + (screen.cursorCol % 4);
                        if ((screen.cursorCol == 1) || (screen.cursorCol == 16)) {
                            screen.focus = 4;
                        } else if ((screen.cursorCol == 2) || (screen.cursorCol == 15)) {
                            screen.focus = 8;
                        } else if ((screen.cursorCol == 3) || (screen.cursorCol == 14)) {
                            screen.focus = 11;
                        } else if ((screen.cursorCol == 4) || (screen.cursorCol == 13)) {
                            screen.focus = 14;
                        } else if ((screen.cursorCol == 5) || (screen.cursorCol == 12)) {
                            screen.focus = 16;
                        } else if ((screen.cursorCol == 6) || (screen.cursorCol == 11)) {
                            screen.focus = 18;
                        } else if ((screen.cursorCol == 7) || (screen.cursorCol == 10)) {
                            screen.focus = 19;
                        } else if ((screen.cursorCol == 8) || (screen.cursorCol == 9)) {
                            screen.focus = 20;
                        }
                    } else if (screen.cursorCol == 0) {
                        screen.focus = 0;
                    }
                }
            } else {
                // Gate phase. A gate moves only inside the window of columns strictly between
                // -(scroll[2] / 32) - 2 and -(scroll[2] / 32) + 10. For scroll[2] -320 that is
                // columns 9 to 19.
                for (int g = 0; g < this.bufferSize; g++) {
                    if (this.gateXs[g] > ((-(this.scroll[2] / 32)) - 2) && this.gateXs[g] < ((-(this.scroll[2] / 32)) + 10)
                            && this.gateHeights[g] != this.gateFlags[g]) {
                        if (!this.gateOpen[g]) {
                            this.blinkTimer[g]++;
                            // A gate steps when its timer reaches 5 or its position is odd. It
                            // rests five frames on each lane, crosses between lanes in one frame,
                            // and reverses at 0 and 8.
                            if ((this.blinkTimer[g] == 5) || ((this.gateSpeeds[g] % 2) == 1)) {
                                this.blinkTimer[g] = 0;
                                this.gateSpeeds[g]--;
                                if (this.gateSpeeds[g] < 0) {
                                    this.gateSpeeds[g] = 0;
                                    this.gateOpen[g] = true;
                                }
                            }
                        } else {
                            this.blinkTimer[g]++;
                            if ((this.blinkTimer[g] == 5) || ((this.gateSpeeds[g] % 2) == 1)) {
                                this.blinkTimer[g] = 0;
                                this.gateSpeeds[g]++;
                                if (this.gateSpeeds[g] > 8) {
                                    this.gateSpeeds[g] = 8;
                                    this.gateOpen[g] = false;
                                }
                            }
                        }
                    }
                }
                int hit = 0;
                if (this.cursorCol == 0) {
                    // Only tiles in the player's rounded lane (beatSlot + 1) / 3 are tested.
                    int row = (this.beatSlot + 1) / 3 * 3;
                    for (int c = 0; c < 5; c++) {
                        if ((row / 3) == c) {
                            for (int j = 0; j < this.columnCount[c]; j++) {
                                // Tile box on screen. With column 10, scroll[2] -320, beatSlot 6
                                // and speed 20, left is 18 and right is 50, which touches the
                                // player span [50, 62].
                                int left = (this.columnPosX[c][j] << 5) + this.scroll[2] + (this.beatSlot * 3) - (this.scrollSpeed - 20);
                                int right = left + 32;
                                // Above speed 20 the box moves left by speed - 20 twice for its
                                // left edge, widening it to 32 + speed - 20, or 47 at speed 35.
                                if (this.scrollSpeed > 20) {
                                    left -= (this.scrollSpeed - 20);
                                }
                                // The assignment runs only for a visible, overlapping tile. hit
                                // keeps the last such tile's kind + 1, and the loop stops early
                                // only for codes 3 and above.
                                if ((this.columnPosX[c][j] > ((-(this.scroll[2] / 32)) - 2)) && (this.columnPosX[c][j] < ((-(this.scroll[2] / 32)) + 10))
                                        && (((left <= (this.playerX + 12)) && (left >= this.playerX)) || ((right <= (this.playerX + 12)) && (right >= this.playerX)) || ((left <= this.playerX) && (right >= this.playerX)))
                                        && (hit = this.columnKind[c][j] + 1) >= 3) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    this.cursorCol--;
                }
                // No tile effects apply once the ending is shown.
                if (this.endingShown) {
                    hit = 0;
                }
                // Code 1 adds 15 to the speed up to 35, restarts the grace period and cancels a
                // pending shot.
                if (hit == 1) {
                    this.scrollSpeed += 15;
                    this.bestTime = 20;
                    if (this.scrollSpeed > 35) {
                        this.scrollSpeed = 35;
                    }
                    this.sound.playEffect(13, false);
                    this.comboCount = 0;
                } else if (hit == 2) {
                    // Code 2 removes 15 down to 5 and also ends the crash chain.
                    this.scrollSpeed -= 15;
                    this.bestTime = 20;
                    this.combo3 = 0;
                    if (this.scrollSpeed < 5) {
                        this.scrollSpeed = 5;
                    }
                    this.sound.playEffect(14, false);
                } else if (hit == 4) {
                    // Code 4 starts a 17-frame jump and snaps beatSlot to (beatSlot + 1) / 3 * 3,
                    // so the player lands centred in the nearest lane.
                    this.cursorCol = 17;
                    this.comboCount = 0;
                    if (this.beatSlot < 2) {
                        this.beatSlot = 0;
                    } else if (this.beatSlot < 5) {
                        this.beatSlot = 3;
                    } else if (this.beatSlot < 8) {
                        this.beatSlot = 6;
                    } else if (this.beatSlot < 11) {
                        this.beatSlot = 9;
                    } else {
                        this.beatSlot = 12;
                    }
                    this.cursorRow = this.beatSlot;
                    this.sound.playEffect(16, false);
                } else if ((hit == 3) && !this.bonusDone) {
                    // Code 3 starts the finish: delay 2 and bonusDone make the speed 0 below. The
                    // player is snapped to the nearest lane, and it takes effect only once.
                    this.endingShown = true;
                    this.showMessage(0, 0);
                    this.endingDelay = 2;
                    this.endingPhase = 1;
                    this.endingStep = 0;
                    this.bonusDone = true;
                    this.beatSlot = (this.beatSlot + 1) / 3 * 3;
                    this.cursorRow = this.beatSlot;
                    this.sound.playCue(10);
                }
                // Jump display for the gate phase. A fresh jump shows frame 61 at height 0, then
                // the same 16-frame arc as the boss phase.
                if (this.cursorCol == 17) {
                    this.focus = 0;
                    this.animFrame2 = 61;
                } else if (this.cursorCol != 0) {
                    this.animFrame2 = 75 + (this.cursorCol % 4);
                    if ((this.cursorCol == 1) || (this.cursorCol == 16)) {
                        this.focus = 4;
                    } else if ((this.cursorCol == 2) || (this.cursorCol == 15)) {
                        this.focus = 8;
                    } else if ((this.cursorCol == 3) || (this.cursorCol == 14)) {
                        this.focus = 11;
                    } else if ((this.cursorCol == 4) || (this.cursorCol == 13)) {
                        this.focus = 14;
                    } else if ((this.cursorCol == 5) || (this.cursorCol == 12)) {
                        this.focus = 16;
                    } else if ((this.cursorCol == 6) || (this.cursorCol == 11)) {
                        this.focus = 18;
                    } else if ((this.cursorCol == 7) || (this.cursorCol == 10)) {
                        this.focus = 19;
                    } else if ((this.cursorCol == 8) || (this.cursorCol == 9)) {
                        this.focus = 20;
                    }
                } else if (this.cursorCol == 0) {
                    this.focus = 0;
                }
                // Bursts and flagsB effects each show four frames and then free their slot.
                for (int i = 0; i < 12; i++) {
                    if (this.burstActive[i]) {
                        this.burstVariant[i]++;
                        if (this.burstVariant[i] > 3) {
                            this.burstActive[i] = false;
                        }
                    }
                    if (this.flagsB[i]) {
                        this.bytesA[i]++;
                        if (this.bytesA[i] > 3) {
                            this.flagsB[i] = false;
                        }
                    }
                }
                for (int g = 0; g < this.bufferSize; g++) {
                    // Only gates that are still standing and inside the visible window are tested.
                    // The i loop just finds the gate's position gateSpeeds[g].
                    if (this.bufferB[g] < this.gateTypes[g] + 1
                            && this.gateXs[g] > ((-(this.scroll[2] / 32)) - 2)
                            && this.gateXs[g] < ((-(this.scroll[2] / 32)) + 10)) {
                        for (int i = 0; i < 9; i++) {
                            if (this.gateSpeeds[g] == i) {
                                int gate = g;
                                int lane = i;
                                // Projectiles can strike a gate only while it rests on a lane
                                // (even position), and the gate's lane is position / 2.
                                if (lane % 2 == 0) {
                                    for (int j = 0; j < 5; j++) {
                                        // The projectile span runs from x - (6 + bulletSpeedAtFire
                                        // + scrollSpeed) to x + 6, tested against the gate centre
                                        // (column * 32) + scroll[2] + 20, ±12.
                                        if (this.bonusVisible[j]
                                                && (this.bonusY2[j] - 67) / 20 == lane / 2
                                                && (this.bonusX2[j] - (6 + this.bulletSpeedAtFire + this.scrollSpeed) <= (this.gateXs[gate] << 5) + this.scroll[2] + 20 + 12
                                                        && this.bonusX2[j] - (6 + this.bulletSpeedAtFire + this.scrollSpeed) >= (this.gateXs[gate] << 5) + this.scroll[2] + 20 - 12
                                                        || this.bonusX2[j] + 6 >= (this.gateXs[gate] << 5) + this.scroll[2] + 20 - 12 && this.bonusX2[j] + 6 <= (this.gateXs[gate] << 5) + this.scroll[2] + 20 + 12
                                                        || this.bonusX2[j] - (6 + this.bulletSpeedAtFire + this.scrollSpeed) <= (this.gateXs[gate] << 5) + this.scroll[2] + 20 - 12 && this.bonusX2[j] + 6 >= (this.gateXs[gate] << 5) + this.scroll[2] + 20 + 12)) {
                                            this.bonusVisible[j] = false;
                                            this.bufferB[gate]++;
                                            // A gate falls when its hits exceed gateTypes. With
                                            // gateTypes 2, the third hit destroys it and scores
                                            // 300; earlier hits only call setScroll.
                                            if (this.bufferB[gate] > this.gateTypes[gate]) {
                                                for (int k = 0; k < 12; k++) {
                                                    if (!this.burstActive[k]) {
                                                        this.burstActive[k] = true;
                                                        this.burstVariant[k] = 0;
                                                        this.burstX[k] = this.gateXs[gate];
                                                        this.burstRow[k] = (byte) (this.gateSpeeds[gate] / 2);
                                                        if (!this.finished) {
                                                            this.sound.playEffect(11, false);
                                                        }
                                                        break;
                                                    }
                                                }
                                                this.baseScore += ((int) (this.gateTypes[gate] + 1)) * 100;
                                            } else {
                                                this.setScroll(this.gateXs[gate], this.bonusY2[j]);
                                            }
                                        }
                                    }
                                }
                                // The player hits a standing gate in lane position / 2. An odd
                                // position counts as the lower-numbered lane, tested at the gate x
                                // plus lane * 9.
                                if (!this.hasSelection && this.bufferB[gate] <= this.gateTypes[gate]
                                        && (this.beatSlot / 3) == lane / 2
                                        && this.isCollidingAt((this.gateXs[gate] << 5) + this.scroll[2] + ((lane / 2) * 9))) {
                                    // At cruising speed on the ground, the collision calls
                                    // restart(false) and ends the chain.
                                    if (this.cursorCol == 0 && this.scrollSpeed <= 20) {
                                        this.restart(false);
                                        this.combo3 = 0;
                                    } else if (this.scrollSpeed > 20) {
                                        // Above speed 20 the player smashes through. From the
                                        // second crash in a row, a label "x" plus the chain count
                                        // appears in the first free label slot.
                                        this.combo3++;
                                        if (this.combo3 > 1) {
                                            for (int j = 0; j < 10; j++) {
                                                if (!this.flags[j]) {
                                                    this.flags[j] = true;
                                                    this.itemValues[j] = this.playerY;
                                                    this.itemColors[j] = 0;
                                                    this.itemLabels[j] = new StringBuffer().append("x").append(this.combo3).toString();
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Airborne at normal speed, the gate is passed without
                                        // restart but the chain resets.
                                        this.combo3 = 0;
                                    }
                                    // In every case the gate counts as destroyed, so it cannot
                                    // trigger again.
                                    this.bufferB[gate] = (byte) (this.gateTypes[gate] + 1);
                                    for (int j = 0; j < 12; j++) {
                                        if (!this.burstActive[j]) {
                                            this.burstActive[j] = true;
                                            this.burstVariant[j] = 0;
                                            this.burstX[j] = this.gateXs[gate];
                                            this.burstRow[j] = (byte) (this.gateSpeeds[gate] / 2);
                                            if (!this.finished) {
                                                this.sound.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }
                                    // The chain multiplies the score. gateTypes 1 with combo3 3
                                    // adds 2 * 100 * 3 = 600.
                                    if (this.combo3 > 0) {
                                        this.baseScore += ((int) (this.gateTypes[gate] + 1) * 100) * this.combo3;
                                    } else {
                                        this.baseScore += ((int) (this.gateTypes[gate] + 1)) * 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.shiftSlots(0);
            // Particle burst timeline: the counter is reset at the top of the frame after it
            // passes 20. After a trigger it gives 4 rising frames and 17 falling ones.
            if (this.bonusType > 20) {
                this.bonusType = 0;
                this.flashing = false;
                this.direction = 0;
            }
            // Particles rise 5 or 10 per frame for the first four frames, then fall 20 per frame,
            // while the outer pairs spread sideways.
            if (this.flashing) {
                this.bonusType++;
                if (this.direction > 3) {
                    if (this.bonusType < 5) {
                        this.bonusY[0] -= 5;
                        this.bonusY[1] -= 5;
                        this.bonusY[2] -= 10;
                        this.bonusY[3] -= 10;
                    } else {
                        this.bonusY[0] += 20;
                        this.bonusY[1] += 20;
                        this.bonusY[2] += 20;
                        this.bonusY[3] += 20;
                    }
                    this.bonusX[0] += 8;
                    this.bonusX[1] -= 8;
                    this.bonusX[2] += 3;
                    this.bonusX[3] -= 3;
                } else if (this.direction > 2) {
                    if (this.bonusType < 5) {
                        this.bonusY[0] -= 5;
                        this.bonusY[1] -= 5;
                        this.bonusY[2] -= 10;
                    } else {
                        this.bonusY[0] += 20;
                        this.bonusY[1] += 20;
                        this.bonusY[2] += 20;
                    }
                    this.bonusX[0] += 5;
                    this.bonusX[1] -= 5;
                } else if (this.direction > 1) {
                    if (this.bonusType < 5) {
                        this.bonusY[0] -= 10;
                        this.bonusY[1] -= 10;
                    } else {
                        this.bonusY[0] += 20;
                        this.bonusY[1] += 20;
                    }
                    this.bonusX[0] += 3;
                    this.bonusX[1] -= 3;
                } else if (this.bonusType < 5) {
                    this.bonusY[0] -= 10;
                } else {
                    this.bonusY[0] += 20;
                }
            }
            // The grace period lasts 21 frames and is frozen while finished.
            if (this.hasSelection && !this.finished) {
                this.currentLevel++;
                if (this.currentLevel > 20) {
                    this.hasSelection = false;
                    this.currentLevel = 0;
                }
            }
            // The trigger starts the grace period and, unless particles are already flying, bursts
            // one to four particles from the player based on the collected count.
            if (this.blinking) {
                this.blinking = false;
                this.hasSelection = true;
                if (!this.flashing) {
                    this.flashing = true;
                    this.direction = (byte) this.bonusCount;
                    this.bonusType = 0;
                    for (int i = 0; i < 4; i++) {
                        this.bonusX[i] = this.playerX;
                        this.bonusY[i] = this.playerY;
                    }
                }
                // The collected count is lost even when no new burst starts.
                this.bonusCount = 0;
            }
            if (this.bonusMode) {
                for (int i = 0; i < 6; i++) {
                    // Items are collected in the player's rounded lane, tested at the item x minus
                    // 20. Each one adds to bonusCount, capped at 99.
                    if (this.itemActive[i] && (this.itemLevel[i] / 2) == ((this.beatSlot + 1) / 3)
                            && this.isCollidingAt(this.delays[i] - 20)) {
                        for (int s = 0; s < 6; s++) {
                            if (!this.explosionActive[s]) {
                                this.explosionActive[s] = true;
                                this.explosionX[s] = this.delays[i];
                                this.explosionFrame[s] = this.itemLevel[i];
                                this.bytesA[s] = 0;
                                // The pickup sound plays only while the boss still has lives.
                                if (this.lives > 0) {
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
                // The gate phase hands the player's rounded lane to updateLane.
                this.updateLane((this.beatSlot + 1) / 3);
            }
            // Lane glide: a key press moves beatSlot one step off the lane, and these steps
            // continue one per frame until the next multiple of 3. From 6, pressing key 1 gives 5,
            // 4, then 3, where cursorRow becomes 3.
            if (this.beatSlot > this.cursorRow) {
                this.beatSlot++;
                if ((this.beatSlot % 3) == 0) {
                    this.cursorRow = this.beatSlot;
                }
            }
            if (this.beatSlot < this.cursorRow) {
                this.beatSlot--;
                if ((this.beatSlot % 3) == 0) {
                    this.cursorRow = this.beatSlot;
                }
            }
            // Held keys 1 and 4 move only a settled, grounded player with no shot pending, before
            // any ending. beatSlot is kept in 0 to 12.
            if ((this.beatSlot % 3) == 0 && (this.cursorCol == 0) && (this.comboCount == 0) && !this.finished && !this.bonusDone) {
                if (KeyInput.isKeyDown(1)) {
                    this.beatSlot--;
                    if (this.beatSlot < 0) {
                        this.beatSlot = 0;
                    }
                } else if (KeyInput.isKeyDown(4)) {
                    this.beatSlot++;
                    if (this.beatSlot > 12) {
                        this.beatSlot = 12;
                    }
                }
            }
            // Position from the step. beatSlot 7 gives x 53 and y 74 + 40 + 7 = 121, minus the
            // jump height.
            this.playerX = 32 + (this.beatSlot * 3);
            this.playerY = 74 + ((this.beatSlot / 3) * 20) - this.focus;
            if ((this.beatSlot % 3) != 0) {
                this.playerY += ((this.beatSlot % 3) * 7);
            }
            // Speed recovery pauses during jumps. After a boost to 35 with bestTime 20, the speed
            // holds for five frames and then drops 1 per frame, reaching 20 exactly as bestTime
            // hits 0.
            if (this.cursorCol == 0) {
                if (this.bestTime != 0) {
                    this.bestTime--;
                    if (this.bestTime < 0) {
                        this.bestTime = 0;
                    }
                }
                // Both drifts need bestTime below 15, which gives the five-frame hold after any
                // speed tile.
                if (this.scrollSpeed > 20 && this.bestTime < 15) {
                    this.scrollSpeed--;
                }
                if (this.scrollSpeed < 20 && this.bestTime < 15) {
                    this.scrollSpeed++;
                }
                // During the ending the speed stays 0 until the delay has counted down below 4.
                if (this.endingShown && this.endingDelay < 4) {
                    this.scrollSpeed = 0;
                    this.combo3 = 0;
                }
                // bestTime 0 forces the cruising speed, and reaching exactly 20 clears any
                // remaining grace.
                if (!this.finished) {
                    if (this.bestTime == 0) {
                        this.scrollSpeed = 20;
                        this.combo3 = 0;
                    }
                    if (this.scrollSpeed == 20) {
                        this.bestTime = 0;
                    }
                }
                // After the finish tile the ride stays stopped.
                if (this.bonusDone) {
                    this.scrollSpeed = 0;
                    this.combo3 = 0;
                }
            }
            // Far layer: a tenth of the speed, plus one extra step on odd frames when that rounds
            // to 0. That includes speed 0, so it drifts even when stopped.
            this.scroll[0] -= this.scrollSpeed / 10;
            if ((this.scrollSpeed / 10) == 0 && (this.frame % 2) == 1) {
                this.scroll[0]--;
            }
            // scroll[1] and scroll[2] move at full speed, and countdown is reduced by the same
            // distance.
            this.scroll[1] -= this.scrollSpeed;
            this.scroll[2] -= this.scrollSpeed;
            this.countdown -= this.scrollSpeed;
            // A segment has scrolled past once bgOffset + scroll[2] + 64 drops below 0.
            if (this.maxIndex >= 0) {
                if ((this.bgOffset + this.scroll[2] + 64) < 0) {
                    this.maxIndex--;
                    if (this.maxIndex >= 0) {
                        // Wraps scroll[2] into the next segment. -600 % 248 is -104 in Java, so
                        // the result is -104 + 310 = 206.
                        this.scroll[2] = (this.scroll[2] % 248) + 248 + 62;
                    }
                    // Gate state is rebuilt for the new segment, so every gate starts with no hits
                    // and step timer 0.
                    this.cellDone = null;
                    this.bufferB = null;
                    this.blinkTimer = null;
                    System.gc();
                    this.cellDone = new boolean[5][this.gridSize];
                    this.bufferB = new byte[this.bufferSize];
                    this.blinkTimer = new byte[this.bufferSize];
                }
            } else if (!this.bonusMode) {
                // With no segments left, the boss phase starts: setLevel loads the current stage
                // and fresh cell and gate buffers are made.
                this.bonusMode = true;
                this.cellDone = null;
                this.bufferB = null;
                this.blinkTimer = null;
                System.gc();
                this.cellDone = new boolean[5][this.gridSize];
                this.bufferB = new byte[this.bufferSize];
                this.blinkTimer = new byte[this.bufferSize];
                this.setLevel(this.currentStage);
                if (this.currentStage != 6) {
                    this.sound.stopMusic();
                    this.sound.play(6, false);
                }
            }
        }
        // Ending screen. It runs once the delay is exactly 0 and the menu is closed.
        if ((this.menuPhase != 1) && this.endingShown && (this.endingDelay == 0)) {
            // Three frames after the ending starts, message 6,7 and sound 5 are shown. endingPhase
            // 0 then waits for a key.
            if (this.endingPhase != 0) {
                this.endingStep++;
                if (this.endingStep > 2) {
                    this.endingStep = 0;
                    this.endingPhase = 0;
                    this.showMessage(6, 7);
                    this.sound.play(5, false);
                }
            } else if (KeyInput.isKeyPressed(48)) {
                // Key code 48 retries: gameState 2, beams and projectiles cleared, the gate
                // buffers rebuilt, then resetState.
                this.cursorCol = 0;
                this.showMessage(0, 0);
                this.gameMode = 2;
                this.gameState = 2;
                this.sound.play(3, false);
                this.cellDone = null;
                this.bufferB = null;
                this.blinkTimer = null;
                this.slotActive[0] = false;
                this.slotActive[1] = false;
                this.slotActive[2] = false;
                this.blink = false;
                for (int i = 0; i < 5; i++) {
                    this.bonusVisible[i] = false;
                }
                this.cellDone = new boolean[5][this.gridSize];
                this.bufferB = new byte[this.bufferSize];
                this.blinkTimer = new byte[this.bufferSize];
                resetState();
            } else if (KeyInput.isKeyPressed(64)) {
                // Key code 64 leaves to the title.
                resetToTitle();
            }
        }
        // The timer runs only while playing (gameState 1), with the menu closed and before the
        // ending. elapsed adds up the distance scrolled.
        if ((this.gameState == 1) && (this.menuPhase == 0) && !this.endingShown) {
            this.elapsed += this.scrollSpeed;
            // It stops in the boss phase once the boss is beaten.
            if (!this.bonusMode || (this.lives > 0)) {
                // Three-part countdown: combo2 falls 10 per frame and borrows 100 from
                // elapsedSeconds, which borrows 60 from accuracyValue. Borrowing with
                // accuracyValue already 0 sets dirty; for example, 0:00:05 runs out on the next
                // frame.
                if (!this.dirty) {
                    this.combo2 -= 10;
                    if (this.combo2 < 0) {
                        this.combo2 += 100;
                        this.elapsedSeconds--;
                        if (this.elapsedSeconds < 0) {
                            this.elapsedSeconds += 60;
                            if (this.accuracyValue > 0) {
                                this.accuracyValue--;
                            } else {
                                this.dirty = true;
                            }
                        }
                    }
                }
                // Once time is up, all three parts read 0, and the borrow above leaves them there.
                if (this.dirty) {
                    this.accuracyValue = 0;
                    this.elapsedSeconds = 0;
                    this.combo2 = 0;
                }
            }
        }
    }
}
