/*
 * Runs the game's screen flow as a state machine: title splash, then menu, then the game, with a
 * help state reached from the game. update sends the pressed keys to the handler for the current
 * state and switches state on the code it returns. render draws the screen for that state.
 * initialize must run first, because state starts at 0, which matches no case. hideNotify and
 * showNotify pause and resume the stage through the paused flag, which makes update and render
 * return at once.
 */
package BRANOVIA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.Screens;
import unnamed.SoundSettings;
import unnamed.Stage;

final public class GameCanvas extends BaseCanvas {

    /**
     * Null until the menu starts a game, so hideNotify and showNotify check it before pausing or
     * resuming.
     */
    private Stage stage;

    final static int STATE_SPLASH = 1;
    final static int STATE_MENU = 2;
    final static int STATE_HELP = 3;
    final static int STATE_GAME = 4;
  

    private int state = 0;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Set only by hideNotify and cleared only by showNotify.
     */
    private boolean paused;


    GameCanvas() {
        
    }

    public final void initialize() {

        // the game is drawn into a fixed 240x240 off-screen buffer
        buffer = Image.createImage(240, 240);
        bufferGraphics = buffer.getGraphics();
        paused = false;
        state = STATE_SPLASH;
        // Screens receives the real canvas size; only the game itself uses the fixed buffer.
        Screens.init(screenWidth, screenHeight);
    }

    public final void update() {
        if (paused) {
            return;
        }

        switch (state) {
            case STATE_SPLASH:

                switch (Screens.updateTitle(pressedKeys)) {
                    case 1:
                        // switch sound on unless something is already enabled
                        if (!SoundSettings.getInstance().isSoundOn() && !SoundSettings.getInstance().isVibrationOn()) {
                            SoundSettings.getInstance().setSoundOn(true);
                            SoundSettings.getInstance().setVibrationOn(true);
                        }
                        break;
                    case 2:
                        SoundSettings.getInstance().setVibrationOn(false);
                        SoundSettings.getInstance().setSoundOn(false);
                        break;
                    case 3:
                        redraw = true;
                        state = STATE_MENU;
                        break;
                }
                break;
            case STATE_MENU:
                switch (Screens.updateMenu(pressedKeys)) {
                    case 1:
                        quit();
                        break;
                    case 2:
                        // Each time the menu returns 2, a new Stage is built and the previous one
                        // is dropped.
                        stage = new Stage();
                        stage.start();
                        state = STATE_GAME;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_HELP:
                int keyPad = Screens.updateHelp(pressedKeys);
                switch (keyPad) {
                    case 0:
                    case 1:
                        quit();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_GAME:
                // A result of 1 moves to help, and 2 resets Screens and quits; any other value
                // keeps the game running.
                int result = stage.update();
                switch (result) {
                    case 1:
                        state = STATE_HELP;
                        break;
                    case 2:
                        Screens.reset();
                        quit();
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
        if (paused) {
            return;
        }
        switch (state) {
            case STATE_SPLASH:
                Screens.drawTitle(g);
                break;
            case STATE_MENU:
                Screens.drawMenu(g);
                break;
            case STATE_HELP:
                Screens.drawHelp(g);
                break;
            case STATE_GAME:
                stage.render(bufferGraphics);
                // Centring the 240x240 buffer on a 240x320 screen puts the anchor at (120,160), so
                // the image covers y from 40 to 280.
                g.drawImage(buffer, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            default:
                break;
        }
        
    }

    protected final void showNotify() {
        if (paused) {
            // Clearing the key fields stops a key that was held when the canvas was hidden from
            // acting after it returns.
            keyStates = 0;
            keyCode = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            if (stage != null) {
                stage.resume();
            }
            paused = false;
        }
        // Set even when the canvas was not paused, so every show asks for a repaint.
        redraw = true;
        
    }

    protected final void hideNotify() {
        // The guard stops a second hide, for example through pauseApp, from pausing the stage
        // again.
        if (!paused) {
            keyStates = 0;
            keyCode = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            if (stage != null) {
                stage.pause();
            }
            paused = true;
        }
        
    }
}
