package BRANOVIA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameHost;
import unnamed.GameScreen;
import unnamed.KeyInput;
import unnamed.Renderer;
import unnamed.ScreenRenderer;

public final class MainCanvas extends KeyInput {
    private int state = 0;

    private GameScreen screen;

    // pause game flag
    private boolean paused;

    private Image buffer;
    private Graphics bufferGraphics;

    MainCanvas() {
    }

    public final void initialize() {
        buffer = Renderer.createBuffer(240, 240);
        bufferGraphics = buffer.getGraphics();

        paused = false;
        state = 1;

        // pass screen dimensions to the screen renderer
        ScreenRenderer.setSize(width, height);
    }

    public final void update() {

        if (paused)
            return;

        switch (state) {
            // start screen
            case 1:
                int result = ScreenRenderer.update(keyPressed);

                switch (result) {
                    // turn sound on if it is fully off
                    case 1:
                        if (!GameHost.getInstance().isBgmOn() && !GameHost.getInstance().isSfxOn()) {
                            GameHost.getInstance().setSfxOn(true);
                            GameHost.getInstance().setBgmOn(true);
                        }
                        break;

                    // turn sound off
                    case 2:
                        GameHost.getInstance().setBgmOn(false);
                        GameHost.getInstance().setSfxOn(false);
                        break;

                    // leave the start screen
                    case 3:
                        redraw = true;
                        state = 2;
                        break;
                }
                break;

            // initialise the game screen
            case 2:
                screen = new GameScreen();
                screen.initGame();
                state = 4;
                break;

            // stop the game loop
            case 3:
                stop();
                break;
            case 4:
                int result2 = screen.update();

                switch (result2) {
                    // stop on the next update
                    case 1:
                        state = 3;
                        break;

                    // exit game
                    case 2:
                        stop();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    public final void render(Graphics g) {
        if (paused)
            return;

        switch (state) {
            case 1:
                ScreenRenderer.paint(g);
                break;

            case 4:
                screen.paint(bufferGraphics);

                // draw buffer centred on screen
                g.drawImage(buffer, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;

            default:
                break;
        }
    }

    protected final void showNotify() {
        if (paused) {
            // reset stored key states
            keyBits = 0;
            keyHeld = 0;
            keyPressed = 0;
            keyPrevious = 0;

            // resume the game screen
            if (screen != null) {
                screen.resume();
            }

            paused = false;
        }

        KeyInput.redraw = true;
    }

    protected final void hideNotify() {
        if (!paused) {
            // reset stored key states
            keyBits = 0;
            keyHeld = 0;
            keyPressed = 0;
            keyPrevious = 0;

            // pause the game screen
            if (screen != null) {
                screen.pause();
            }

            paused = true;
        }
    }
}
