/*
 * Drives one LoadingScreen through static update and paint calls. update creates and initialises
 * the screen and the small system font on first use, passes the key state on, and releases the
 * screen once it returns 3, so the next update starts a fresh one. paint clears to white at the
 * setSize dimensions before the screen draws.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ScreenRenderer
{

    public ScreenRenderer()
    {
    }

    public static void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    public static int update(int keys)
    {
        if(screen == null)
        {
            screen = new LoadingScreen();
            screen.init();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        int result = screen.update(keys);
        if(result == 3)
        {
            screen.release();
            screen = null;
        }
        return result;
    }

    public static void paint(Graphics g)
    {
        if(screen != null)
        {
            g.setFont(font);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            screen.paint(g, width, height);
        }
    }

    private static int width;
    private static int height;
    private static Font font;
    private static LoadingScreen screen;
}
