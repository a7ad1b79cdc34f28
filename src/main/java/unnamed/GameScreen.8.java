/*
 * Draws one complete frame of the game screen onto the given Graphics, reading state that other
 * code keeps in the fields. The order is a top HUD, a scrolling background, then a depth pass over
 * nine rows. Each row gets its lane objects, the player, bonus-mode lines and markers, and
 * effects. After that come the energy bar, blinking sprites, floating labels, a bottom HUD with a
 * progress bar, and an ending overlay. Drawing goes through the renderer; the only field written
 * here is blink, cleared once shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase {
    private boolean ready = false;
    private int counter = 0;
    // sprite ids per stage: first entry faces one way, second the other
    private final int[][] stageSpriteIds = {{210, 212}, {210, 214}, {210, 216}, {218, 220}, {222, 224}, {210, 214},
            {218, 220, 222, 224, 210, 214}, {226, 220}};
    private boolean active;
    /**
     * The five line arrays below share an index (0 to 2); lineDepth picks the depth row, and
     * lineKind picks how the line is drawn.
     */
    private int[] lineKind = new int[3];
    private int[] lineLength = new int[3];
    private int[] lineY = new int[3];
    private int[] lineDepth = new int[3];
    private boolean[] slotActive = new boolean[3];
    private boolean blink = false;
    private int countdown2;
    private int offsetY;
    /**
     * Labels for floating text share an index: flags enables an entry, and its y is itemValues
     * plus itemColors; x is always playerX.
     */
    private boolean[] flags = new boolean[10];
    private String[] itemLabels = new String[10];
    private int[] itemValues = new int[10];
    private int[] itemColors = new int[10];
    private byte currentLevel;
    private boolean bonusActive;
    private boolean[] bonusSlotActive = new boolean[6];
    private int[] bonusSpriteIndex = new int[6];
    private int[] bonusSlotIndex = new int[6];
    private boolean flashing;
    private byte flashCount;
    /**
     * Positions for the flashing sprites; only indices 0 to flashCount are drawn, never more than
     * four.
     */
    private int[] bonusX = new int[4];
    private int[] bonusY = new int[4];
    /**
     * Bonus-mode enemies; enemyType is used as the depth row the enemy is drawn on, and
     * enemyDirection selects one of the two sprite ids of the pair.
     */
    private boolean[] enemyAlive = new boolean[10];
    private byte[] enemyType = new byte[10];
    private int[] enemyX = new int[10];
    private byte[] enemyDirection = new byte[10];
    private boolean[] itemActive = new boolean[6];
    private byte[] itemRow = new byte[6];
    private int[] itemX = new int[6];
    private boolean[] bulletActive = new boolean[6];
    private int[] bulletX = new int[6];
    private byte[] bulletType = new byte[6];
    private boolean[] explosionActive = new boolean[6];
    private int[] explosionX = new int[6];
    private byte[] explosionFrame = new byte[6];
    private int energy;
    private int combo;
    private int bias;
    private int ammo;
    private int barLevel;
    private int cursorKind;
    private boolean[] flags3 = new boolean[3];
    private int[] baseX = new int[3];
    private int[] markerRow = new int[3];
    private boolean bonusMode;
    private int bandState;
    private int endingStep;
    private int chosenIndex;
    private int countdown;
    private Image backImage;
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
    private byte[] bufferB = new byte[2];
    private byte[] gateTypes = new byte[2];
    private short[] gateXs = new short[2];
    private byte[] gateSpeeds = new byte[2];
    private int currentStage;
    private int baseScore;
    private int bonusCount;
    private int accuracyValue;
    private int elapsedSeconds;
    private int combo2;
    private int[] scroll = new int[3];
    private int bufferSize;
    private int scrollSpeed;
    private boolean endingShown;
    private int endingDelay;
    private boolean bonusDone;
    private int animFrame2;
    private int playerX;
    private int playerY;
    private int beatSlot;
    private int focus;
    private int[] bonusX2;
    private int[] bonusY2;
    private boolean[] bonusVisible;
    private int frame;
    private Renderer renderer;

    private void drawGameplay(Graphics g) {
      // Anchor values are MIDP Graphics constants: 3 centers, 17 is top-centre, 20 top-left and 36
      // bottom-left.
      this.renderer.drawSprite(g, 89, 0, 0, 20);
      this.renderer.drawSprite(g, 91, 18, 18, 36);
      // eight-digit score, most significant digit first
      int divisor = 1;
      for (int digit = 0; digit < 8; digit++) {
         // Digit sprites are 95 + digit. With baseScore 12345678, the first pass divides by
         // 10000000 and gives 1 (sprite 96); the eighth divides by 1 and gives 8.
         this.renderer.drawSprite(g, 95 + this.baseScore / (10000000 / divisor) % 10, 64 + digit * 9, 18, 36);
         divisor *= 10;
      }

      this.renderer.drawSprite(g, 94, 182, 16, 36);
      this.renderer.drawSprite(g, 95 + this.bonusCount / 10 % 10, 211, 16, 36);
      this.renderer.drawSprite(g, 95 + this.bonusCount % 10, 219, 16, 36);
      // Stage 7 reuses stage 6's background and floor sprites, while stageSpriteIds below is still
      // indexed by currentStage, which has its own eighth entry.
      int stage = this.currentStage;
      if (this.currentStage == 7) {
         stage = 6;
      }

      this.drawStageBackground(g, stage, this.scroll[1] / 20, 20);
      // Four floor tiles 80 px apart; Java's % keeps the sign, so scroll[1] 10 gives offset -35
      // and tiles at -35, 45, 125 and 205.
      this.renderer.drawSprite(g, 132 + stage * 3, (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 80 + (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 160 + (this.scroll[1] - 45) % 80, 80, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 240 + (this.scroll[1] - 45) % 80, 80, 20);
      // When scroll[2] is positive, scroll[2] % 128 is positive and would leave a gap at the left,
      // so one more copy is drawn 128 px further left. For example, 40 gives copies at -88, 40,
      // 168 and 296.
      if (this.scroll[2] > 0) {
         Renderer.drawImage(g, this.backImage, this.scroll[2] % 128 - 128, 90);
      }

      Renderer.drawImage(g, this.backImage, this.scroll[2] % 128, 90);
      Renderer.drawImage(g, this.backImage, this.scroll[2] % 128 + 128, 90);
      Renderer.drawImage(g, this.backImage, this.scroll[2] % 128 + 256, 90);
      this.renderer.drawSprite(g, 132 + stage * 3, this.scroll[1] % 80, 190, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 80 + this.scroll[1] % 80, 190, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 160 + this.scroll[1] % 80, 190, 20);
      this.renderer.drawSprite(g, 132 + stage * 3, 240 + this.scroll[1] % 80, 190, 20);

      for (int column = 0; column < 5; column++) {
         int sprite = 0;
         for (int i = 0; i < this.columnCount[column]; i++) {
            // Screen x is column index times 32 plus scroll[2], so -(scroll[2] / 32) is the
            // leftmost visible column. With scroll[2] -320, only positions strictly between -2 and
            // 20 are drawn.
            if (this.columnPosX[column][i] > -(this.scroll[2] / 32) - 2 - 10 && this.columnPosX[column][i] < -(this.scroll[2] / 32) + 10) {
               int offset = 10;
               // Kinds 0 and 1 cycle three frames, and kinds 2 and 3 are static, with kind 3 drawn
               // 6 px higher. Any other kind reuses the sprite last chosen in the same column.
               if (this.columnKind[column][i] == 0) {
                  sprite = 165 + this.frame % 3;
               } else if (this.columnKind[column][i] == 1) {
                  sprite = 168 + this.frame % 3;
               } else if (this.columnKind[column][i] == 2) {
                  sprite = 171;
               } else if (this.columnKind[column][i] == 3) {
                  sprite = 172;
                  offset = 4;
               }

               // Each lane is shifted 9 px right and 20 px down from the one before, giving the
               // slanted view.
               this.renderer.drawSprite(g, sprite, (this.columnPosX[column][i] << 5) + this.scroll[2] + 3 + column * 9, offset + 80 + column * 20, 20);
            }
         }
      }

      // draw back to front, row by row
      for (int row = 0; row < 9; row++) {
         // Normal mode draws world-column cells and gates. Bonus mode draws items and enemies
         // instead, and only while ammo is under 250.
         if (!this.bonusMode) {
            if (row % 2 == 0) {
               // Cells occupy only even rows, one lane per two rows (lane row / 2). Each cell is
               // base sprite 107 with a four-frame sprite 25 px above it.
               for (int i = 0; i < this.hiScores[row / 2]; i++) {
                  if (this.cellX[row / 2][i] > -(this.scroll[2] / 32) - 2 && this.cellX[row / 2][i] < -(this.scroll[2] / 32) + 10
                        && !this.cellDone[row / 2][i]) {
                     this.renderer.drawSprite(g, 107, (this.cellX[row / 2][i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           100 + row * 10, 3);
                     this.renderer.drawSprite(g, 108 + this.frame % 4, (this.cellX[row / 2][i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           75 + row * 10, 3);
                  }
               }
            }

            for (int i = 0; i < this.bufferSize; i++) {
               // The gate's row is gateSpeeds[i], and a gate shows only while bufferB[i] is at
               // most gateTypes[i].
               if (this.gateXs[i] > -(this.scroll[2] / 32) - 2 && this.gateXs[i] < -(this.scroll[2] / 32) + 10 && this.gateSpeeds[i] == row
                     && this.bufferB[i] < this.gateTypes[i] + 1) {
                  this.renderer.drawSprite(g, 107, (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gateSpeeds[i], 100 + 10 * this.gateSpeeds[i], 3);
                  if (this.gateTypes[i] == 0) {
                     // frame / 2 % 2 switches between the two frames of the pair every two frames:
                     // frames 0 and 1 add 0, frames 2 and 3 add 1. Type 0 takes the first id and
                     // is drawn 5 px lower than the others.
                     this.renderer.drawSprite(g, this.stageSpriteIds[this.currentStage][0] + this.frame / 2 % 2,
                           (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gateSpeeds[i], 70 + 10 * this.gateSpeeds[i], 17);
                  } else {
                     this.renderer.drawSprite(g, this.stageSpriteIds[this.currentStage][1] + this.frame / 2 % 2,
                           (this.gateXs[i] << 5) + this.scroll[2] + 20 + 4 * this.gateSpeeds[i], 65 + 10 * this.gateSpeeds[i], 17);
                  }
               }
            }
         } else if (this.ammo < 250 && row % 2 == 0) {
            for (int i = 0; i < 6; i++) {
               if (this.itemActive[i] && this.itemRow[i] == row) {
                  this.renderer.drawSprite(g, 107, this.itemX[i], 100 + row * 10, 3);
                  this.renderer.drawSprite(g, 108 + this.frame % 4, this.itemX[i], 75 + row * 10, 17);
               }
            }

            for (int i = 0; i < 10; i++) {
               if (this.enemyAlive[i] && this.enemyType[i] == row) {
                  this.renderer.drawSprite(g, 107, this.enemyX[i], 100 + 10 * this.enemyType[i], 3);
                  if (this.enemyDirection[i] == 0) {
                     // Enemies take their sprite pair from cursorKind, not from currentStage.
                     this.renderer.drawSprite(g, this.stageSpriteIds[this.cursorKind][0] + this.frame / 2 % 2, this.enemyX[i], 70 + 10 * this.enemyType[i], 17);
                  } else {
                     this.renderer.drawSprite(g, this.stageSpriteIds[this.cursorKind][1] + this.frame / 2 % 2, this.enemyX[i], 65 + 10 * this.enemyType[i], 17);
                  }
               }
            }
         }

         // beatSlot / 3 is compared with row / 2, so the player is drawn on both rows of a lane
         // pair (beatSlot 4 gives rows 2 and 3), and only while currentLevel is even.
         if (this.beatSlot / 3 == row / 2 && this.currentLevel % 2 == 0) {
            // Once bonusDone is set, only sprite 84 appears, and only while endingDelay is above
            // zero.
            if (this.bonusDone) {
               if (this.endingDelay > 0) {
                  this.renderer.drawSprite(g, 84, this.playerX, this.playerY + 5 + 10, 3);
               }
            } else {
               this.renderer.drawSprite(g, 107, this.playerX, this.playerY + this.focus + 20 - 6 + 10, 17);
               // Above a scrollSpeed of 20, the player sprite is drawn 5 px lower.
               if (this.scrollSpeed > 20) {
                  this.renderer.drawSprite(g, this.animFrame2, this.playerX, this.playerY + 5 + 10, 3);
               } else {
                  this.renderer.drawSprite(g, this.animFrame2, this.playerX, this.playerY + 10, 3);
               }
            }
         }

         if (this.bonusMode && this.ammo < 250) {
            for (int i = 0; i < 3; i++) {
               // A line is drawn in the row whose band (row*10-10, row*10] holds lineDepth; for
               // example, depth 35 falls in row 4. Kind 0 is a 2 px white line centred on lineY.
               // Kinds 1 and 2 draw a 6 px black bar with a sprite whose left edge is 240 px
               // behind the bar's end.
               if (this.slotActive[i] && this.lineDepth[i] > row * 10 - 10 && this.lineDepth[i] <= row * 10) {
                  if (this.lineKind[i] == 0) {
                     g.setColor(255, 255, 255);
                     Renderer.fillRect(g, 0, this.lineY[i] - 1, this.lineLength[i], 2);
                  } else if (this.lineKind[i] == 1) {
                     g.setColor(0, 0, 0);
                     Renderer.fillRect(g, 0, this.lineDepth[i] + 100 - 3, this.lineLength[i] + 2, 6);
                     this.renderer.drawSprite(g, 152, this.lineLength[i] - 240, this.lineY[i] - 12, 20);
                  } else if (this.lineKind[i] == 2) {
                     g.setColor(0, 0, 0);
                     Renderer.fillRect(g, 0, this.lineDepth[i] + 100 - 3, this.lineLength[i] + 2, 6);
                     this.renderer.drawSprite(g, 153 + this.frame % 3, this.lineLength[i] - 240, this.lineY[i] - 12, 20);
                  }
               }
            }

            for (int i = 0; i < 3; i++) {
               // Markers go in row markerRow / 10 and shift right by 0.45 px per depth unit to
               // follow the slant; markerRow 40 gives row 4 and +18 px.
               if (this.flags3[i] && this.markerRow[i] / 10 == row) {
                  this.renderer.drawSprite(g, 107, this.baseX[i] + this.markerRow[i] * 45 / 100, this.markerRow[i] + 100, 3);
                  this.renderer.drawSprite(g, 187, this.baseX[i] + this.markerRow[i] * 45 / 100, this.markerRow[i] + 109 - 36, 3);
               }
            }

            if (this.barLevel / 10 == row) {
               // The cursor sprite is 189 + kind * 3 + frame % 3, with kind 7 mapped to 6, and it
               // is raised by bias.
               this.renderer.drawSprite(g, 189 + (this.cursorKind == 7 ? 6 : this.cursorKind) * 3 + this.frame % 3, this.ammo + this.barLevel * 45 / 100,
                     this.barLevel + 100 - this.bias, 20);
            }
         }

         if (!this.bonusMode) {
            for (int i = 0; i < 12; i++) {
               if (this.burstActive[i] && this.burstRow[i] == row) {
                  // Bursts are tested on every row and use 9 px and 20 px per row, unlike the
                  // even-row objects, which use 9/2 and 10.
                  this.renderer.drawSprite(g, 116 + this.burstVariant[i], (this.burstX[i] << 5) + this.scroll[2] + 20 + row * 9, 65 + row * 20, 17);
               }
            }

            if (row % 2 == 0) {
               for (int i = 0; i < 12; i++) {
                  // bytesB holds the effect's lane, compared with row / 2, and bytesA holds its
                  // sprite offset.
                  if (this.flagsB[i] && this.bytesB[i] == row / 2) {
                     this.renderer.drawSprite(g, 112 + this.bytesA[i], (this.fxColumn[i] << 5) + this.scroll[2] + 20 + row * 9 / 2,
                           75 + row * 10, 17);
                  }
               }
            }
         } else if (row % 2 == 0) {
            for (int i = 0; i < 6; i++) {
               if (this.bulletActive[i] && this.bulletType[i] == row / 2) {
                  // Bullet sprites take their offset from burstVariant at the same index, and
                  // explosionFrame below serves as the explosion's row.
                  this.renderer.drawSprite(g, 116 + this.burstVariant[i], this.bulletX[i] + row * 9 / 2, 65 + row * 10, 17);
               }
            }

            for (int i = 0; i < 6; i++) {
               if (this.explosionActive[i] && this.explosionFrame[i] == row) {
                  this.renderer.drawSprite(g, 112 + this.bytesA[i], this.explosionX[i], 75 + row * 10, 17);
               }
            }
         }

         if (row % 2 == 0) {
            for (int i = 0; i < 5; i++) {
               if (this.bonusVisible[i] && this.bonusY2[i] == 67 + row * 10) {
                  this.renderer.drawSprite(g, 106, this.bonusX2[i], this.bonusY2[i] + 10, 3);
               }
            }

            // shown for a single frame only
            if (this.blink) {
               // Cleared before drawing, so sprite 151 shows again only if blink is set before the
               // next frame.
               this.blink = false;
               this.renderer.drawSprite(g, 151, this.countdown2, this.offsetY + 10, 3);
            }
         }
      }

      if (this.bonusMode && this.ammo < 250) {
         if (this.bonusActive) {
            for (int i = 0; i < 6; i++) {
               if (this.bonusSlotActive[i]) {
                  // 5 * idx % 4 is evaluated as (5 * idx) % 4, which equals idx % 4, so slots form
                  // rows of four. For example, idx 5 gives x = ammo + 10 + 9 and y 20 px below the
                  // first row.
                  int x = this.ammo + 5 * this.bonusSlotIndex[i] % 4 * 10 + this.bonusSlotIndex[i] / 4 * 9;
                  int y = this.barLevel + 10 + this.bonusSlotIndex[i] / 4 * 20 + 100 - this.bias;
                  this.renderer.drawSprite(g, 116 + this.bonusSpriteIndex[i], x, y, 20);
               }
            }
         }

         g.setColor(0, 0, 0);
         Renderer.fillRect(g, 39, 23, 162, 6);
         g.setColor(98, 98, 98);
         Renderer.fillRect(g, 41, 25, 158, 2);
         g.setColor(246, 94, 0);
         // The bar is 158 px wide at full energy, scaled by energy / combo. When ammo is 161 to
         // 200 it also shrinks linearly to zero; at full energy, ammo 180 gives 79 px. Above 200,
         // only the grey track shows.
         if (this.ammo - 160 <= 0) {
            Renderer.fillRect(g, 41, 25, 158 * this.energy / this.combo, 2);
         } else if (this.ammo - 160 <= 40) {
            Renderer.fillRect(g, 41, 25, 158 * this.energy / this.combo * (40 - (this.ammo - 160)) / 40, 2);
         }
      }

      if (this.frame % 2 == 0 && this.flashing) {
         // On even frames, flashCount + 1 sprites are drawn, capped at four, so the set blinks.
         for (int i = 0; i <= (this.flashCount > 3 ? (byte) 3 : this.flashCount); i++) {
            this.renderer.drawSprite(g, 108 + this.frame % 4, this.bonusX[i], this.bonusY[i] + 10, 20);
         }
      }

      for (int i = 0; i < 10; i++) {
         if (this.flags[i]) {
            if (this.frame % 2 == 0) {
               // Label colours swap every frame, from orange to red, with the same white third
               // colour.
               this.drawOutlinedText(g, this.itemLabels[i], this.playerX, this.itemValues[i] + this.itemColors[i], 255, 167, 61, 255, 255, 255);
            } else {
               this.drawOutlinedText(g, this.itemLabels[i], this.playerX, this.itemValues[i] + this.itemColors[i], 249, 0, 20, 255, 255, 255);
            }
         }
      }

      g.setColor(0, 0, 0);
      // Clears the bottom 40 px so the HUD digits draw on black.
      Renderer.fillRect(g, 0, 200, 240, 40);
      this.renderer.drawSprite(g, 90, 0, 200, 20);
      this.renderer.drawSprite(g, 93, 127, 214, 36);
      // Three two-digit values separated by sprite 105. Only the last two digits show, so 7 prints
      // as 07 and 123 as 23.
      this.renderer.drawSprite(g, 95 + this.accuracyValue / 10 % 10, 168, 214, 36);
      this.renderer.drawSprite(g, 95 + this.accuracyValue % 10, 177, 214, 36);
      this.renderer.drawSprite(g, 105, 187, 214, 36);
      this.renderer.drawSprite(g, 95 + this.elapsedSeconds / 10 % 10, 192, 214, 36);
      this.renderer.drawSprite(g, 95 + this.elapsedSeconds % 10, 201, 214, 36);
      this.renderer.drawSprite(g, 105, 211, 214, 36);
      this.renderer.drawSprite(g, 95 + this.combo2 / 10 % 10, 216, 214, 36);
      this.renderer.drawSprite(g, 95 + this.combo2 % 10, 225, 214, 36);
      this.renderer.drawSprite(g, 126, 10, 230, 20);
      if (!this.bonusMode) {
         g.setColor(0, 117, 169);
         // The left edge is 21 - q and the width is 199 + q, so the right edge stays at 220. For
         // example, chosenIndex 2000 and countdown -1000 give q -100 and a bar from 121 to 220.
         if (199 + this.countdown / (this.chosenIndex / 200) > 0) {
            Renderer.fillRect(g, 21 - this.countdown / (this.chosenIndex / 200), 232, 199 + this.countdown / (this.chosenIndex / 200), 4);
         }

         // The marker moves with countdown / (chosenIndex / 190) and is clamped at x 208, the same
         // place it sits in bonus mode.
         if (18 - this.countdown / (this.chosenIndex / 190) <= 208) {
            this.renderer.drawSprite(g, 125, 18 - this.countdown / (this.chosenIndex / 190), 227, 20);
         } else {
            this.renderer.drawSprite(g, 125, 208, 227, 20);
         }
      } else {
         this.renderer.drawSprite(g, 125, 208, 227, 20);
      }

      if (this.endingShown && this.endingDelay == 0) {
         // With bandState set, the outer band is 1 + 14*step px tall, centred on y 119, and the
         // inner band grows by 8 px per step. With bandState zero, a fixed band is drawn with
         // sprite 122 centred on it.
         if (this.bandState != 0) {
            g.setColor(80, 0, 71);
            Renderer.fillRect(g, 0, 119 - this.endingStep * 7, 240, 1 + this.endingStep * 14);
            if (this.endingStep > 0) {
               g.setColor(100, 1, 89);
               Renderer.fillRect(g, 0, 119 - (this.endingStep << 2), 240, 1 + (this.endingStep << 3));
               return;
            }
         } else {
            g.setColor(80, 0, 71);
            Renderer.fillRect(g, 0, 98, 240, 43);
            g.setColor(100, 1, 89);
            Renderer.fillRect(g, 0, 108, 240, 23);
            this.renderer.drawSprite(g, 122, 120, 113, 17);
         }
      }

   }
}
