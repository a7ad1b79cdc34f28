package BRANOVIA;

import unnamed.LoadingCanvas;

/**
 * Starts the game where the splash hands over: run() on a LoadingCanvas made without the MIDlet
 * (no splash), then startGame() and showCurrent().
 */
public class TestMidlet extends MainMidlet {
    public void startApp() {
        if (startCount == 0) {
            startCount++;
            new LoadingCanvas().run();
            startGame();
            showCurrent();
        } else {
            super.startApp();
        }
    }
}
