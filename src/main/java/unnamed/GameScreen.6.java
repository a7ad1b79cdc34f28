/*
 * Draws one frame of the game's screens onto a MIDP Graphics, choosing what to draw from a chain
 * of state fields. `mode` picks the top level: 0 draws the splash, 1 draws one of the menu screens
 * keyed by `menuScreen`, and 2 draws one of the scenes keyed by `sceneId`. Inside each screen,
 * `subState`, `animOffset`, `tick` and the stage-specific counters give positions and which
 * elements appear. `paint` only reads these fields and never writes one, so the counters must be
 * advanced between repaints for any slide, wipe or blink to move. All sprite drawing goes through
 * `renderer.drawFrame`, and rectangles go through `Renderer.fillRectScaled`.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends ScreenBase {
    private boolean started = false;
    /**
     * Pixel progress of the bar and band animations in scene 2; a value of 240 brings a sliding
     * element from its off-screen start to its resting place.
     */
    private int transitionProgress = 0;
    private int counter = 0;
    private boolean visible;
    /**
     * Per-slot offsets subtracted from the stage ring's base position on menu screen 2, indexed by
     * ring slot 0..7, so both arrays need eight entries.
     */
    private int[] ringOffsetX = new int[8];
    private int[] ringOffsetY = new int[8];
    /**
     * Direction of the current slide. Zero means idle. A positive value draws the neighbouring
     * entry 240 to the left and steps the selection backwards, and a negative value does the
     * opposite. Scene code also reuses it as a step counter.
     */
    private int subState;
    /**
     * Horizontal shift added to the items that are sliding. Scene 20 multiplies it by 10 for its
     * closing and opening bars.
     */
    private int animOffset;
    /**
     * Step of the stage-intro sequence in scene 2, running from -1 to 4. Any other value draws
     * only the stage background.
     */
    private int wipeStage;
    private int wipeSlide;
    /**
     * Highest stage index whose real icon and preview are shown; any stage above it gets frame 56
     * instead.
     */
    private int unlockedStage;
    private Image backdropImage;
    private int stageIndex;
    private int baseScore;
    /**
     * One score and one rating per stage, indexed 0..7. The totals page sums them only once index
     * 7 holds a positive score.
     */
    private int[] stageScores = new int[8];
    private int[] stageRatings = new int[8];
    private int itemCount;
    /**
     * Clear time shown on the result breakdown. Each part is drawn as two digits, so only values
     * 0..99 display in full.
     */
    private int timeMinutes;
    private int timeSeconds;
    private int timeFraction;
    private int playerFrame;
    private int playerY;
    private int menuScreen;
    private int sceneId;
    private int sceneStep;
    private int selection;
    /**
     * Frame counter used for blinking, through (tick & 6), and for three-frame cycles, through
     * tick % 3.
     */
    private int tick;
    private int mode;
    private int partnerX;
    private int partnerY;
    private int companionX;
    private int companionY;
    private int playerX;
    /**
     * Step of the result sequence in scene 3, running from 0 to 13. The four fields below hold the
     * separate slide distances that let its rows arrive at different times.
     */
    private int resultStage = 0;
    private int resultOffset = 0;
    private int resultStep = 0;
    private int resultRowOffset = 0;
    private int resultIconOffset = 0;
    private Renderer renderer;

    /**
     * Renders the whole screen for the current state. A mode, menu screen or scene number without
     * a case falls through and draws nothing, which leaves whatever the Graphics already held.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0: {
                this.drawSplash(graphics);
                return;
            }
            case 1: {
                // White is made current once for every menu screen. The screens that fill coloured
                // panels set their own color before each fill.
                graphics.setColor(255, 255, 255);
                switch (menuScreen) {
                    case 0: {
                        this.drawBackground(graphics, 0);
                        // With animOffset at zero the title sits still. Any other value draws only
                        // the three sliding frames, offset by subState and animOffset.
                        if (this.animOffset == 0) {
                            this.drawTitleArt(graphics);
                            this.renderer.drawFrame(graphics, 3, 235, 238, 40);
                            // (tick & 6) is zero only when tick % 8 is 0 or 1, so frame 2 shows
                            // for six ticks out of every eight and is hidden for the other two.
                            if ((this.tick & 6) == 0) break;
                            this.renderer.drawFrame(graphics, 2, 120, 180, 17);
                            break;
                        }
                        // Frame 1 moves diagonally, because subState is added to both of its
                        // coordinates. Frames 26 and 28 move left by subState and animOffset
                        // respectively.
                        this.renderer.drawFrame(graphics, 1, 3 + this.subState, 56 + this.subState, 20);
                        this.renderer.drawFrame(graphics, 26, 120 - this.subState, 10, 17);
                        this.renderer.drawFrame(graphics, 28, 120 - this.animOffset, 10, 17);
                        break;
                    }
                    case 1: {
                        this.drawBackground(graphics, 0);
                        this.drawTitleArt(graphics);
                        this.renderer.drawFrame(graphics, 4, 0, 200, 6);
                        // The idle state draws only the selected entry plus the two blinking
                        // frames at the screen edges. While sliding, the current entry and its
                        // neighbour are drawn 240 apart.
                        if (this.subState == 0 && this.animOffset == 0) {
                            if ((this.tick & 6) != 0) {
                                this.renderer.drawFrame(graphics, 33, 10, 200, 6);
                                this.renderer.drawFrame(graphics, 34, 230, 200, 10);
                            }
                            this.renderer.drawFrame(graphics, 5 + this.selection, 120, 200, 3);
                            break;
                        }
                        int current = this.selection;
                        int next = 0;
                        // neighbour entry in the sliding direction, skipping entry 2
                        if (this.subState > 0) {
                            // For example, with selection 3 moving back, next becomes 2 and is
                            // bumped to 1. With selection 0 moving back, next is -1 and wraps to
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
                        // A positive subState places the neighbour one screen width to the left of
                        // the current entry, and otherwise to the right. As animOffset grows in
                        // the matching direction, the neighbour reaches 120, the centre.
                        if (this.subState > 0) {
                            this.renderer.drawFrame(graphics, current + 5, 120 + this.animOffset, 200, 3);
                            this.renderer.drawFrame(graphics, next + 5, 120 + this.animOffset + -240, 200, 3);
                            break;
                        }
                        this.renderer.drawFrame(graphics, current + 5, 120 + this.animOffset, 200, 3);
                        this.renderer.drawFrame(graphics, next + 5, 120 + this.animOffset + 240, 200, 3);
                        break;
                    }
                    case 2: {
                        this.drawBackground(graphics, 32);
                        // The preview strip is drawn only for an unlocked stage while the ring is
                        // idle. Otherwise the same area is tiled with frame 31.
                        if (this.selection <= this.unlockedStage && this.subState == 0) {
                            this.drawStagePreview(graphics, this.selection, -this.tick, 177);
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
                            // While idle, slot n maps to stage (selection - 1 + n) mod 8, with the
                            // +8 keeping the sum non-negative. With selection 3, slot 1 holds
                            // stage 3, slot 0 holds stage 2 and slot 7 holds stage 1. With
                            // selection 0, slot 0 holds stage 7.
                            if (this.subState == 0) {
                                slot = n4;
                                stage = (this.selection - 1 + slot + 8) % 8;
                                // Slot 1 always holds the selected stage, so frame 57, 58 or 59 is
                                // drawn beside it, cycling with tick % 3.
                                if (slot == 1) {
                                    this.renderer.drawFrame(graphics, 57 + this.tick % 3, 35 - this.ringOffsetX[slot] + 20, 120 - this.ringOffsetY[slot] + -15, 6);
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
                                // by one, so slots keep their stage while the selection changes.
                                if (this.subState > 0) {
                                    stage = (this.selection - 1 + slot + 8) % 8;
                                } else {
                                    stage = (this.selection + slot + 8) % 8;
                                }
                            }
                            // The second frame in each entry is 48 + stage only for unlocked
                            // stages, and otherwise frame 56. The frame 37 + stage is drawn for
                            // every stage, locked or not.
                            if (stage > this.unlockedStage) {
                                this.renderer.drawFrame(graphics, 56, 50 - this.ringOffsetX[slot] + 20 + 12, 120 - this.ringOffsetY[slot] + -15, 6);
                            } else {
                                this.renderer.drawFrame(graphics, 48 + stage, 50 - this.ringOffsetX[slot] + 20 + 12, 120 - this.ringOffsetY[slot] + -15, 6);
                            }
                            this.renderer.drawFrame(graphics, 37 + stage, 50 - this.ringOffsetX[slot] + 20 + -4, 120 - this.ringOffsetY[slot] + -15, 6);
                        }
                        // The header pair drawn here (frames 4 and 47) is the same layout that
                        // screens 3, 6 and 7 use with frames 6, 9 and 10.
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 47, 18, 14, 6);
                        this.drawPanelBorder(graphics, 0, 176, 240, 64);
                        break;
                    }
                    case 3: {
                        this.drawBackground(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 6, 18, 14, 6);
                        graphics.setColor(80, 0, 71);
                        Renderer.fillRectScaled(graphics, 0, 60, 240, 120);
                        graphics.setColor(100, 1, 89);
                        Renderer.fillRectScaled(graphics, 0, 70, 240, 100);
                        // The two edge frames blink on the same six-in-eight cycle as the title
                        // prompt, and are hidden entirely while a page slide runs.
                        if ((this.tick & 6) != 0 && this.subState == 0) {
                            this.renderer.drawFrame(graphics, 33, 10, 120, 20);
                            this.renderer.drawFrame(graphics, 34, 230, 120, 24);
                        }
                        // Pass 1 draws the page at offset 0, and pass 0 draws the selected page
                        // shifted by 240 × subState. With subState 0, both passes draw the
                        // selected page at the same place.
                        for (int i = 0; i < 2; ++i) {
                            int offsetX = 240 * this.subState * (1 - i);
                            int centerX = offsetX + 120 + this.animOffset;
                            // Pages run 0..8. Page 0 is the totals and pages 1..8 are stages 0..7.
                            // Any negative page becomes 8 and any page above 8 becomes 0, so with
                            // selection 0 and subState 1 the second pass shows page 8.
                            int page = this.selection - this.subState * i;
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
                                        ratingTotal += this.stageRatings[j];
                                    }
                                }
                                this.drawRating(graphics, 75 + this.animOffset + offsetX, 100, ratingTotal);
                                this.renderer.drawFrame(graphics, 85, centerX, 130, 3);
                                int scoreTotal = 0;
                                if (this.stageScores[7] > 0) {
                                    for (int j = 0; j < 8; ++j) {
                                        scoreTotal += this.stageScores[j];
                                    }
                                }
                                this.drawNumber(graphics, scoreTotal, offsetX + 66 + this.animOffset, 150, 12);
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
                            this.drawRating(graphics, offsetX + 75 + this.animOffset, 130, this.stageRatings[page - 1]);
                            this.drawNumber(graphics, this.stageScores[page - 1], offsetX + 66 + this.animOffset, 150, 12);
                        }
                        break;
                    }
                    case 5: {
                        this.drawBackground(graphics, 0);
                        this.drawTitleArt(graphics);
                        this.drawInfoPanel(graphics);
                        break;
                    }
                    case 8: {
                        this.drawBackground(graphics, 0);
                        this.drawTitleArt(graphics);
                        graphics.setColor(0, 59, 131);
                        Renderer.fillRectScaled(graphics, 0, 100, 240, 60);
                        graphics.setColor(0, 69, 149);
                        Renderer.fillRectScaled(graphics, 0, 110, 240, 40);
                        this.renderer.drawFrame(graphics, 11, 120, 120, 3);
                        if ((this.tick & 6) != 0 && this.subState == 0) {
                            this.renderer.drawFrame(graphics, 33, 11, 140, 6);
                            this.renderer.drawFrame(graphics, 34, 188, 140, 6);
                        }
                        if (this.subState > 0) {
                            // Selection 0 puts frame 25 in the centre and frame 24 beside it, and
                            // selection 1 swaps them. Only these two entries exist, so the
                            // neighbour is always the other one.
                            this.renderer.drawFrame(graphics, this.selection == 0 ? 25 : 24, 120 + this.animOffset, 140, 3);
                            this.renderer.drawFrame(graphics, this.selection == 0 ? 24 : 25, 120 + this.animOffset + -240, 140, 3);
                            break;
                        }
                        this.renderer.drawFrame(graphics, this.selection == 0 ? 25 : 24, 120 + this.animOffset, 140, 3);
                        this.renderer.drawFrame(graphics, this.selection == 0 ? 24 : 25, 120 + this.animOffset + 240, 140, 3);
                        break;
                    }
                    case 9: {
                        this.drawSplash(graphics);
                        break;
                    }
                    case 6: {
                        this.drawBackground(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 9, 18, 14, 6);
                        graphics.setColor(24, 0, 72);
                        Renderer.fillRectScaled(graphics, 7, 42, 226, 192);
                        this.drawPanelBorder(graphics, 7, 42, 226, 192);
                        graphics.setColor(164, 185, 215);
                        this.renderer.drawScrollList(graphics, 120, 50, 17);
                        break;
                    }
                    case 7: {
                        this.drawBackground(graphics, 32);
                        this.renderer.drawFrame(graphics, 4, 0, 14, 6);
                        this.renderer.drawFrame(graphics, 10, 18, 14, 6);
                        graphics.setColor(24, 0, 72);
                        Renderer.fillRectScaled(graphics, 7, 42, 226, 192);
                        this.drawPanelBorder(graphics, 7, 42, 226, 192);
                        graphics.setColor(164, 185, 215);
                        this.renderer.drawScrollList(graphics, 120, 50, 17);
                    }
                }
                return;
            }
            case 2: {
                // Scene numbers are sparse (1, 2, 3, 10, 20, 30 and 40). Any other number drawn in
                // mode 2 leaves the screen untouched.
                switch (sceneId) {
                    case 1: {
                        this.drawStageBackground(graphics);
                        // Step 0 draws only the stage background. Step 1 is a four-entry carousel
                        // on a blue band, and step 2 shows the info panel over the background.
                        switch (sceneStep) {
                            case 0: {
                                return;
                            }
                            case 1: {
                                graphics.setColor(0, 59, 131);
                                Renderer.fillRectScaled(graphics, 0, 100, 240, 60);
                                graphics.setColor(0, 69, 149);
                                Renderer.fillRectScaled(graphics, 0, 110, 240, 40);
                                this.renderer.drawFrame(graphics, 121, 120, 120, 3);
                                if ((this.tick & 6) != 0 && this.subState == 0) {
                                    this.renderer.drawFrame(graphics, 33, 5, 140, 6);
                                    this.renderer.drawFrame(graphics, 34, 235, 140, 10);
                                }
                                int currentFrame = 0;
                                int nextFrame = 0;
                                int previousFrame = 0;
                                // The four entries form a cycle of frames 16, 8, 18 and 17 for
                                // selections 0..3. Next is the following selection's frame and
                                // previous the preceding one, so selection 0 has previous 17 and
                                // next 8. Any other selection leaves all three at frame 0.
                                switch (this.selection) {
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
                                // A positive subState shows the previous entry on the left, and
                                // otherwise the next entry on the right, matching the direction
                                // rule of the menu carousel.
                                if (this.subState > 0) {
                                    this.renderer.drawFrame(graphics, currentFrame, 120 + this.animOffset, 140, 3);
                                    this.renderer.drawFrame(graphics, previousFrame, 120 + this.animOffset + -240, 140, 3);
                                    break;
                                }
                                this.renderer.drawFrame(graphics, currentFrame, 120 + this.animOffset, 140, 3);
                                this.renderer.drawFrame(graphics, nextFrame, 120 + this.animOffset + 240, 140, 3);
                                break;
                            }
                            case 2: {
                                this.drawInfoPanel(graphics);
                            }
                        }
                        return;
                    }
                    case 2: {
                        this.drawStageBackground(graphics);
                        // Step 0 slides a 4-pixel bar in from the left. At transitionProgress 0 it
                        // is fully off screen at x -240, and at 240 it spans the screen.
                        if (this.wipeStage == 0) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, -240 + this.transitionProgress, 128, 240, 4);
                            return;
                        }
                        // Step -1 moves the same bar right from x 0, so it leaves the screen as
                        // transitionProgress rises to 240.
                        if (this.wipeStage == -1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, this.transitionProgress, 128, 240, 4);
                            return;
                        }
                        // The band opens around the bar. The outer band spans 132 - 8p to 132 + 8p
                        // and the inner 132 - 5p to 132 + 5p. At p = 4 that is y 100 height 64 and
                        // y 112 height 40, exactly the bands of steps 2 and 3.
                        if (this.wipeStage == 1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 128, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 122 - (this.transitionProgress << 3) + 10, 240, this.transitionProgress << 4);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 122 - this.transitionProgress * 5 + 10, 240, this.transitionProgress * 10);
                            return;
                        }
                        // The label and stage frames enter from the left. At wipeSlide and
                        // transitionProgress 240 they land at x 110, 160 and 120, which are the
                        // starting positions of step 3, so the two steps join without a jump.
                        if (this.wipeStage == 2) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 64);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 112, 240, 40);
                            this.renderer.drawFrame(graphics, 35, -130 + this.wipeSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 37 + this.stageIndex, -80 + this.wipeSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 48 + this.stageIndex, -120 + this.transitionProgress, 140, 3);
                            return;
                        }
                        // Starting from the positions where step 2 ended, the same three frames
                        // keep moving right as wipeSlide and transitionProgress grow.
                        if (this.wipeStage == 3) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 64);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 112, 240, 40);
                            this.renderer.drawFrame(graphics, 35, 110 + this.wipeSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 37 + this.stageIndex, 160 + this.wipeSlide, 120, 3);
                            this.renderer.drawFrame(graphics, 48 + this.stageIndex, 120 + this.transitionProgress, 140, 3);
                            return;
                        }
                        // This mirrors step 1. At p = 0 the bands are the full 100/64 and 112/40,
                        // and at p = 4 both heights reach zero at y 132, leaving only the bar.
                        if (this.wipeStage == 4) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 128, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 90 + (this.transitionProgress << 3) + 10, 240, 64 - (this.transitionProgress << 4));
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 102 + this.transitionProgress * 5 + 10, 240, 40 - this.transitionProgress * 10);
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.drawStageBackground(graphics);
                        // A blue bar slides in from the left at y 130, reaching full width when
                        // resultOffset is 240.
                        if (this.resultStage == 0) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, this.resultOffset - 240, 130, 240, 4);
                            return;
                        }
                        // The bands grow from the bar as resultStep rises. At resultStep 4 the
                        // outer band is y 102 height 68 and the inner is y 110 height 44.
                        if (this.resultStage == 1) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 130, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 130 - this.resultStep * 7, 240, 4 + (this.resultStep << 4));
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 130 - this.resultStep * 5, 240, 4 + this.resultStep * 10);
                            return;
                        }
                        // Each row has its own slide distance. Every element reaches its step-3
                        // resting x at 240: -114 + 240 is 126, -234 + 240 is 6, and -180 + 240 is
                        // 60.
                        if (this.resultStage == 2) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, -114 + this.resultOffset, 32, 20);
                            this.renderer.drawFrame(graphics, 35, -234 + this.resultStep, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.stageIndex, -180 + this.resultStep, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.stageIndex, -234 + this.resultRowOffset, 140, 6);
                            this.renderer.drawFrame(graphics, 124, -234 + this.resultIconOffset, 160, 6);
                            return;
                        }
                        // Every element is held at its resting position with no offsets applied.
                        if (this.resultStage == 3) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, 126, 32, 20);
                            this.renderer.drawFrame(graphics, 35, 6, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.stageIndex, 60, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.stageIndex, 6, 140, 6);
                            this.renderer.drawFrame(graphics, 124, 6, 160, 6);
                            return;
                        }
                        // Adding resultOffset and resultStep to the resting positions moves
                        // everything right, off the screen.
                        if (this.resultStage == 4) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110, 240, 60);
                            this.renderer.drawFrame(graphics, 120, 126 + this.resultOffset, 32, 20);
                            this.renderer.drawFrame(graphics, 35, 6 + this.resultStep, 120, 6);
                            this.renderer.drawFrame(graphics, 37 + this.stageIndex, 60 + this.resultStep, 120, 6);
                            this.renderer.drawFrame(graphics, 48 + this.stageIndex, 6 + this.resultStep, 140, 6);
                            this.renderer.drawFrame(graphics, 124, 6 + this.resultStep, 160, 6);
                            return;
                        }
                        // Both bands rise together by resultOffset.
                        if (this.resultStage == 5) {
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 100 - this.resultOffset, 240, 80);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 110 - this.resultOffset, 240, 60);
                            return;
                        }
                        if (this.resultStage == 6) {
                            // score breakdown: base, item bonus, time bonus and total
                            graphics.setColor(0, 59, 131);
                            Renderer.fillRectScaled(graphics, 0, 60, 240, 100);
                            graphics.setColor(0, 69, 149);
                            Renderer.fillRectScaled(graphics, 0, 70, 240, 80);
                            this.renderer.drawFrame(graphics, 87, 4, 80, 6);
                            this.drawNumber(graphics, this.baseScore, 130, 78, 12);
                            this.renderer.drawFrame(graphics, 94, 4, 100, 6);
                            // Only the tens and units of itemCount are drawn, as frame 36 plus
                            // each digit. A count of 123 would show as 23, although the bonus
                            // still uses the full count.
                            this.renderer.drawFrame(graphics, 36 + this.itemCount / 10 % 10, 44, 100, 6);
                            this.renderer.drawFrame(graphics, 36 + this.itemCount % 10, 58, 100, 6);
                            // Each item is worth 50, so 12 items give 600.
                            int itemBonus = this.itemCount * 50;
                            this.drawNumber(graphics, itemBonus, 130, 100, 12);
                            this.renderer.drawFrame(graphics, 88, 4, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeMinutes / 10 % 10, 44, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeMinutes % 10, 56, 120, 6);
                            this.renderer.drawFrame(graphics, 46, 69, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeSeconds / 10 % 10, 72, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeSeconds % 10, 84, 120, 6);
                            this.renderer.drawFrame(graphics, 46, 97, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeFraction / 10 % 10, 100, 120, 6);
                            this.renderer.drawFrame(graphics, 36 + this.timeFraction % 10, 112, 120, 6);
                            // The time is converted to tenths of a second and then multiplied by
                            // 10. For 1:23.45 that is (600 + 230 + 4) × 10 = 8340; the integer
                            // division of the fraction drops its last digit.
                            int timeBonus = (this.timeMinutes * 60 * 10 + this.timeSeconds * 10 + this.timeFraction / 10) * 10;
                            this.drawNumber(graphics, timeBonus, 130, 120, 12);
                            this.renderer.drawFrame(graphics, 86, 4, 140, 6);
                            // The total is recomputed from the same three parts on every repaint,
                            // so it always matches the rows above.
                            this.drawNumber(graphics, this.baseScore + itemBonus + timeBonus, 130, 140, 12);
                            return;
                        }
                        // A second sequence, this time in orange, begins with a bar sliding in
                        // from the left at y 121.
                        if (this.resultStage == 7) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, this.resultOffset - 240, 121, 240, 4);
                            return;
                        }
                        // Band growth driven by resultStep. At resultStep 4 the outer band is y
                        // 101 height 44 and the inner is y 111 height 24.
                        if (this.resultStage == 8) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 121, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 121 - this.resultStep * 5, 240, 4 + this.resultStep * 10);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 121 - this.resultStep * 5 / 2, 240, 4 + this.resultStep * 5);
                            return;
                        }
                        // Frame 123 slides in and reaches the centre, x 120, at resultOffset 240.
                        // Step 10 holds it there and step 11 moves it on to the right.
                        if (this.resultStage == 9) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, -120 + this.resultOffset, 114, 17);
                            return;
                        }
                        if (this.resultStage == 10) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, 120, 114, 17);
                            return;
                        }
                        if (this.resultStage == 11) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 98, 240, 43);
                            graphics.setColor(224, 118, 0);
                            Renderer.fillRectScaled(graphics, 0, 108, 240, 23);
                            this.renderer.drawFrame(graphics, 123, 120 + this.resultOffset, 114, 17);
                            return;
                        }
                        // This is step 8 run backwards on 4 - resultStep. At resultStep 0 the
                        // bands are at their step-8 size for resultStep 4, and at resultStep 4
                        // only the 4-pixel bar remains.
                        if (this.resultStage == 12) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, 0, 121, 240, 4);
                            Renderer.fillRectScaled(graphics, 0, 121 - (4 - this.resultStep) * 5, 240, 4 + (4 - this.resultStep) * 10);
                            graphics.setColor(224, 118, 0);
                            graphics.fillRect(0, 121 - (4 - this.resultStep) * 5 / 2, 240, 4 + (4 - this.resultStep) * 5);
                            return;
                        }
                        // The bar leaves to the right as resultOffset grows from 0 to 240.
                        if (this.resultStage == 13) {
                            graphics.setColor(243, 186, 0);
                            Renderer.fillRectScaled(graphics, this.resultOffset, 121, 240, 4);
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
                        Renderer.drawImageScaled(graphics, this.backdropImage, 0, 90);
                        Renderer.drawImageScaled(graphics, this.backdropImage, 128, 90);
                        this.renderer.drawFrame(graphics, 132, 0, 190, 20);
                        this.renderer.drawFrame(graphics, 132, 80, 190, 20);
                        this.renderer.drawFrame(graphics, 132, 160, 190, 20);
                        // Frame 107 is drawn 14 pixels below the player frame, and both share the
                        // x of playerX - 40.
                        this.renderer.drawFrame(graphics, 107, -40 + this.playerX, this.playerY + 20 - 6 + 10, 17);
                        this.renderer.drawFrame(graphics, this.playerFrame, -40 + this.playerX, this.playerY + 10, 3);
                        // The companion appears only in sub-states 1 and 2. It uses the same
                        // 14-pixel pairing with frame 107 and a three-frame cycle driven by tick.
                        if (this.subState == 1 || this.subState == 2) {
                            this.renderer.drawFrame(graphics, 107, this.companionX + 100, 136, 17);
                            this.renderer.drawFrame(graphics, 127 + this.tick % 3, this.companionX + 100, 114 + this.companionY + 15, 3);
                        }
                        // The character is drawn after the player and companion so it covers them,
                        // and before the partner, which appears only from sub-state 2 on.
                        this.drawCharacterAt(graphics, 120, 114);
                        if (this.subState <= 1) return;
                        this.renderer.drawFrame(graphics, 107, this.partnerX, 136, 17);
                        this.renderer.drawFrame(graphics, 188, this.partnerX, this.partnerY, 17);
                        return;
                    }
                    case 20: {
                        // Sub-state 0 closes two black bars from the top and bottom, each
                        // animOffset × 10 tall, so they meet at animOffset 12.
                        if (this.subState == 0) {
                            graphics.setColor(0, 0, 0);
                            Renderer.fillRectScaled(graphics, 0, 0, 240, this.animOffset * 10);
                            Renderer.fillRectScaled(graphics, 0, 240 - this.animOffset * 10, 240, this.animOffset * 10);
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
                        Renderer.drawImageScaled(graphics, this.backdropImage, 0, 90);
                        Renderer.drawImageScaled(graphics, this.backdropImage, 128, 90);
                        this.renderer.drawFrame(graphics, 150, 0, 190, 20);
                        this.renderer.drawFrame(graphics, 150, 80, 190, 20);
                        this.renderer.drawFrame(graphics, 150, 160, 190, 20);
                        // Sub-state 1 opens the bars from the middle. Each is 120 - 10 ×
                        // animOffset tall, so at animOffset 12 the scene is fully visible.
                        if (this.subState == 1) {
                            graphics.setColor(0, 0, 0);
                            Renderer.fillRectScaled(graphics, 0, 0, 240, 120 - this.animOffset * 10);
                            Renderer.fillRectScaled(graphics, 0, 120 + this.animOffset * 10, 240, 120 - this.animOffset * 10);
                            return;
                        }
                        // Sub-states 2 and 3 draw the partner, and in sub-state 3 also the
                        // companion, 60 further right than in scene 10. The character is then
                        // drawn at the partner's position.
                        if (this.subState <= 3) {
                            this.renderer.drawFrame(graphics, 107, this.partnerX, 136, 17);
                            this.renderer.drawFrame(graphics, 188, this.partnerX, this.partnerY, 17);
                            if (this.subState == 3) {
                                this.renderer.drawFrame(graphics, 107, this.companionX + 160, 136, 17);
                                this.renderer.drawFrame(graphics, 127 + this.tick % 3, this.companionX + 160, 114 + this.companionY + 15, 3);
                            }
                            this.drawCharacterAt(graphics, this.partnerX, this.partnerY);
                            return;
                        }
                        // From sub-state 4 on, the partner and character are no longer drawn. The
                        // prompt can appear only above sub-state 4, and only once playerX - 52
                        // exceeds 300, that is playerX of 353 or more. Its second argument is (48
                        // - subState) × 10, which is 430 at sub-state 5.
                        if (this.subState == 4) {
                            this.renderer.drawFrame(graphics, 107, this.companionX + 160, 136, 17);
                            this.renderer.drawFrame(graphics, 127 + this.tick % 3, this.companionX + 160, 114 + this.companionY + 15, 3);
                        } else if (-40 + this.playerX - 12 > 300) {
                            graphics.setColor(255, 210, 0);
                            this.renderer.drawPrompt(graphics, 10, (48 - this.subState) * 10, 210, 17);
                        }
                        // The player and its frame-107 pair stop being drawn once animOffset
                        // reaches 5.
                        if (this.animOffset >= 5) return;
                        this.renderer.drawFrame(graphics, 107, -40 + this.playerX, this.playerY + 20 - 6 + 10, 17);
                        this.renderer.drawFrame(graphics, this.playerFrame, -40 + this.playerX, this.playerY + 10, 3);
                        return;
                    }
                    case 40: {
                        this.drawSplash(graphics);
                        return;
                    }
                    // Scene 30 draws only the background, with no sprites over it.
                    case 30: {
                        this.drawBackground(graphics, 0);
                        return;
                    }
                }
                break;
            }
        }
    }

}
