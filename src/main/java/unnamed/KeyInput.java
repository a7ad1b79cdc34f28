package unnamed;

import BRANOVIA.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class KeyInput extends Canvas implements Runnable {
    // current key states
    protected static int keyBits = 0x00;
    protected static int keyHeld = 0x00;

    // keys newly pressed this frame
    protected static int keyPressed = 0x00;

    // state of keys previous frame
    protected static int keyPrevious = 0x00;

    // messages for soft keys
    private static String[] messages = new String[2];
    private static Image[] images = new Image[2];

    // message display timer
    private static int messageTimer;

    // clear screen and draw messages on next paint
    public static boolean redraw = true;

    // stops the game loop
    private boolean stopped;

    private long now;
    private long lastFrameTime;

    // frame time delay
    public static int frameDelay = 100;

    // screen dimensions
    public int width = getWidth(), height = getHeight();

    // utility method for key input
    public static boolean isKeyDown(int key) {
        if ((KeyInput.keyHeld & key) != 0)
            return true;

        return false;
    }

    public static boolean isKeyPressed(int key) {
        if ((KeyInput.keyPressed & key) != 0)
            return true;

        return false;
    }

    // called once before the game loop starts
    public abstract void initialize();

    // perform game processing...
    public abstract void update();

    // draw to graphics context
    public abstract void render(Graphics g);

    // key bits: 0x01 up, 0x02 left, 0x04 down, 0x08 right, 0x10 fire,
    // 0x20 key -6, 0x40 key -7
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM8:
            keyBits |= 0x04;
            break;

        case Canvas.KEY_NUM2:
            keyBits |= 0x01;
            break;

        case Canvas.KEY_NUM4:
            keyBits |= 0x02;
            break;

        case Canvas.KEY_NUM6:
            keyBits |= 0x08;
            break;

        case -7:
            keyBits |= 0x40;
            break;

        case -6:
            keyBits |= 0x20;
            break;

        case Canvas.KEY_NUM5:
            keyBits |= 0x10;
            break;

        default:
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keyBits |= 0x01;
                break;

            case Canvas.RIGHT:
                keyBits |= 0x08;
                break;

            case Canvas.DOWN:
                keyBits |= 0x04;
                break;

            case Canvas.FIRE:
                keyBits |= 0x10;
                break;

            case Canvas.LEFT:
                keyBits |= 0x02;
                break;
            }
            break;
        }
    }

    protected void keyReleased(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM8:
            keyBits &= ~0x04;
            break;

        case Canvas.KEY_NUM2:
            keyBits &= ~0x01;
            break;

        case Canvas.KEY_NUM4:
            keyBits &= ~0x02;
            break;

        case Canvas.KEY_NUM6:
            keyBits &= ~0x08;
            break;

        case -6:
            keyBits &= ~0x20;
            break;

        case -7:
            keyBits &= ~0x40;
            break;

        case Canvas.KEY_NUM5:
            keyBits &= ~0x10;
            break;

        default:
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keyBits &= ~0x01;
                break;

            case Canvas.RIGHT:
                keyBits &= ~0x08;
                break;

            case Canvas.DOWN:
                keyBits &= ~0x04;
                break;

            case Canvas.FIRE:
                keyBits &= ~0x10;
                break;

            case Canvas.LEFT:
                keyBits &= ~0x02;
                break;
            }
            break;
        }
    }

    public static void showMessage(String left, String right) {
        messages[0] = left;
        messages[1] = right;

        // reset message timer
        messageTimer = 0;

        redraw = true;
    }

    public final void stop() {
        stopped = true;
    }

    public void paint(Graphics g) {
        if (redraw) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }

        if (!stopped)
            render(g);

        // paint softkey messages after render
        if (redraw) {
            g.setColor(0xffffff);

            if (messages[0] != null)
                g.drawString(messages[0], 1, height - 1, Graphics.LEFT
                        | Graphics.BOTTOM);
            if (messages[1] != null)
                g.drawString(messages[1], width - 1, height - 1, Graphics.RIGHT
                        | Graphics.BOTTOM);

            redraw = false;
        }

        repaintPending = false;
    }

    // set until paint has run
    private boolean repaintPending = false;

    public void run() {
        width = getWidth();
        height = getHeight();

        now = LoadingCanvas.currentTime();
        lastFrameTime = LoadingCanvas.currentTime();

        long deltaTime;

        RecordStorage.open();

        LoadingCanvas.init();
        Renderer.init();

        GameHost.init();

        initialize();

        while (!stopped) {
            try {
                now = LoadingCanvas.currentTime();

                // delay the render loop based on the frame time delay
                deltaTime = now - lastFrameTime;

                if (deltaTime < KeyInput.frameDelay) {
                    while (now - lastFrameTime < KeyInput.frameDelay) {
                        now = LoadingCanvas.currentTime();
                        Thread.yield();
                    }
                } else {
                    Thread.yield();
                }

                lastFrameTime = now;

                keyHeld = keyBits;
                keyPressed = (~keyPrevious) & keyHeld;

                keyPrevious = keyHeld;

                GameHost.getInstance().update();

                update();

                // set flag and wait for display thread to finish
                // repainting...
                repaintPending = true;

                repaint();
                while (repaintPending) {
                    Thread.yield();
                }

                serviceRepaints();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        GameHost.destroy();

        Renderer.release();

        LoadingCanvas.release();

        RecordStorage.close();

        MainMidlet.instance.destroyApp(true);
    }
}
