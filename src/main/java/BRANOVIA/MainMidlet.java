package BRANOVIA;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{    

    private Display display;
    private MainCanvas canvas;

    public static MainMidlet instance = null;

    public static int startCount = 0;


    public void startApp(){
        // First start shows the splash; later starts, such as after a pause, show the game
        // canvas directly once the splash has made it.
        if( startCount == 0 ){
            unnamed.LoadingCanvas splash = new unnamed.LoadingCanvas(this);
            splash.start2();
            startCount++;
        }
        else if( canvas != null ){
            showCurrent();
        }
    }

    public void pauseApp(){
        if( canvas != null ){
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional){
        notifyDestroyed();
    }

    /**
     * Sets display and canvas, which showCurrent and pauseApp use; the canvas runs on its own
     * thread.
     */
    public void startGame() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new MainCanvas();
        canvas.setFullScreenMode(true);
        Thread t = new Thread(canvas);
        t.start();
    }
    
    public void showCurrent()
    {
            display.setCurrent(canvas);
            canvas.showNotify();
    }
}
