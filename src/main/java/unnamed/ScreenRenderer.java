package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ScreenRenderer
{

    public ScreenRenderer()
    {
    }

    public static void setSize(int i, int j)
    {
        width = i;
        height = j;
    }

    public static int update(int i)
    {
        if(screen == null)
        {
            screen = new LoadingScreen();
            screen.init();
            font = Font.getFont(0, 0, 8);
        }
        int j = screen.update(i);
        if(j == 3)
        {
            screen.release();
            screen = null;
        }
        return j;
    }

    public static void paint(Graphics g)
    {
        if(screen != null)
        {
            Graphics g1 = g;
            g.setFont(font);
            g1.setColor(0xffffff);
            g1.fillRect(0, 0, width, height);
            screen.paint(g, width, height);
        }
    }

    private static int width;
    private static int height;
    private static Font font;
    private static LoadingScreen screen;
}
