/*
 * Draws the pieces of a game screen from sprite frames and scaled primitives: eight-digit scores,
 * a minutes-seconds-hundredths clock, a status text with a progress bar, bevelled boxes, power-up
 * icons and an options menu. Every helper paints through the renderer field or Renderer's static
 * scaled calls with the caller's Graphics, so renderer must be set before any of them run. The
 * menu reads the shared frame and cursor fields along with GameHost's option list and sound,
 * vibration and volume settings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ScreenBase {
    private GameHost sound;
    private Renderer renderer;
    private boolean gameOver;
    private int[] bonusCounts = new int[3];
    private int frame;
    private int cursor;
    private int fadeCounter = 0;
    /**
     * Indexed by power-up type 0 to 4; a positive value picks that type's icon frame and zero
     * hides it.
     */
    private int[] bestScores = new int[5];
    private int delay = 0;

    /**
     * Each type is drawn at its own fixed offset from the base point; a value v draws frame 115 +
     * v, so value 1 gives frame 116.
     */
    private void drawPowerUpIcons(Graphics graphics, int baseX, int baseY) {
        int drawY;
        for (int type = 0; type < 5; type++) {
            if (bestScores[type] > 0) {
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
                renderer.drawFrame(graphics, 116 + bestScores[type] - 1, drawX, drawY, 17);
            }
        }
    }

    private void drawStatusBars(Graphics graphics) {
        drawTileRow(graphics, 0);
        graphics.setColor(255, 210, 0);
        Renderer.drawTextScaled(graphics, keys2.getStatusText(), 120, 80, 33);
        graphics.setColor(128, 0, 0);
        Renderer.fillRectScaled(graphics, 40, 120, 160, 10);
        graphics.setColor(255, 0, 0);
        // The bar's width scales with progress out of 100: progress 50 fills 160 * 50 / 100 = 80
        // of the 160-wide red track.
        Renderer.fillRectScaled(graphics, 40, 120, 160 * keys2.getProgress() / 100, 10);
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
        // Twenty tiles 12 apart span 240 units, the same width the menu panel uses.
        for (int x = 0; x < 20; x++) {
            renderer.drawFrame(graphics, tileId, 0, x * 12, 20);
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

    private void drawStaticIcons(Graphics graphics) {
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

    private void drawMenuItems(Graphics graphics) {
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

    private boolean active = false;
    private boolean dirty;

    private LoadingCanvas keys2;
}
