package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Start screen that asks whether to play with sound. update() returns 1 for yes (fire or left soft
 * key), 2 for no (right soft key), 0 while waiting, and 3 on the update after a choice.
 */
public final class LoadingScreen {
    // the answer given, 0 until a key chooses one
    private int choice;

    public final void init() {
        choice = 0;
    }

    public final int update(int keys) {
        if (choice != 0)
            return 3;

        // 0x10 fire, 0x20 left soft key: yes
        if ((keys & 0x30) != 0)
            choice = 1;
        // 0x40 right soft key: no
        else if ((keys & 0x40) != 0)
            choice = 2;

        return choice;
    }

    public final void paint(Graphics g, int w, int h) {
        g.setColor(0x000000);
        g.drawString("开启声音？", w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("是", 1, h - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", w - 1, h - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void release() {
        choice = 0;
    }
}
