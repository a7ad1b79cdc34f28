package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    private static Renderer instance;

    // resource loader reference (set by init)
    private LoadingCanvas loader;

    // punctuation marks checked at line wrap points
    private char[] punctuation = new char[] { ',', '.', '，', '。', '?', '？', '!',
            '！', ';', '；', ':', '：' };

    private int clipX, clipY, clipWidth, clipHeight;

    private int scrollOffset;
    private int maxScroll;

    private Font font;

    private int lineHeight;

    // text lines for the scroll view
    private String[] lines;

    private int lineWidth;
    private int viewHeight;

    public static void init() {
        if (instance == null) {
            Renderer instance = new Renderer();
            Renderer.instance = instance;

            instance.loader = LoadingCanvas.getInstance();

            instance.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            instance.lineHeight = instance.font.getHeight();
        }
    }

    public static Renderer getInstance() {
        return instance;
    }

    public static void release() {
        instance.loader = null;
        Renderer.instance = null;
    }

    // *****************************
    // * Resolution Scaling Utils (scale by 3/4)
    // *****************************
    public static Image createBuffer(int width, int height) {
        return Image.createImage(width * 3 >> 2, height * 3 >> 2);
    }

    public static void drawImageScaled(Graphics graphics, Image image, int x,
            int y) {
        graphics.drawImage(image, x * 3 >> 2, 67, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextScaled(Graphics graphics, String text, int x,
            int y, int anchor) {
        graphics.drawString(text, x * 3 >> 2, y * 3 >> 2, anchor);
    }

    public final void drawPrompt(Graphics graphics, int x1, int x2, int y1,
            int y2) {
        graphics.drawString(loader.getString(10), x2 * 3 >> 2, 157,
                Graphics.TOP | Graphics.HCENTER);

    }

    public static void fillRectScaled(Graphics graphics, int x, int y,
            int width, int height) {
        graphics.fillRect(x * 3 >> 2, y * 3 >> 2, width * 3 >> 2,
                height * 3 >> 2);
    }

    public static void drawLineScaled(Graphics graphics, int x1, int y1,
            int x2, int y2) {
        graphics.drawLine(x1 * 3 >> 2, y1 * 3 >> 2, x2 * 3 >> 2, y2 * 3 >> 2);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        // draw image
        g.drawImage(loader.getImage(frame), x * 3 >> 2, y * 3 >> 2, anchor);
    }

    public final void drawFrameRegion(Graphics g, int frame, int x, int y) {
        Image img = loader.getImage(frame);

        // transform 2: mirrored
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2,
                x * 3 >> 2, y * 3 >> 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawScrollList(Graphics g, int x, int y, int t) {
        // store current clip region
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // set clip area to list area
        g.setClip(clipX, 37, clipWidth, viewHeight);

        // draw text lines
        for (int i = 0; i < lines.length - 1; ++i) {
            if (i * lineHeight - scrollOffset < 0)
                continue;
            if (i * lineHeight - scrollOffset > viewHeight - lineHeight)
                break;

            g.drawString(lines[i], 90, 37 + i * lineHeight - scrollOffset,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // restore previous clipping area
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // draw up arrow
        if (scrollOffset != 0) {
            for (int i = 0; i < 5; ++i) {
                g.drawLine(98 - i, 37 + viewHeight + 2 + i, i + 98, 37
                        + viewHeight + 2 + i);
            }
        }

        // draw down arrow
        if (scrollOffset != maxScroll) {
            for (int i = 0; i < 5; ++i) {
                g.drawLine(i + 78, 37 + viewHeight + 2 + i, 86 - i, 37
                        + viewHeight + 2 + i);
            }
        }
    }

    public final void clearLines() {
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = null;
        }

        lines = null;
    }

    public final void setText(int stringId, int m, int mt) {
        lineWidth = 115;
        viewHeight = 123;

        scrollOffset = 0;
        maxScroll = 0;

        // get raw text
        String s = loader.getString(stringId);

        // split raw text into lines
        String temp = null;

        int linebreak = 0;
        int count = 0;
        int index = 0;
        int end = 0;

        // get text dimensions
        int textWidth = font.stringWidth(s);

        // set line array size
        lines = new String[textWidth / viewHeight];

        // parse text and apply line breaks
        while ((s.indexOf("|")) != -1) {
            // grow the line array if it is full
            if (count > lines.length - 1) {
                String[] lineTemp = lines;
                lines = new String[lines.length + 1];
                System.arraycopy(lineTemp, 0, lines, 0, lineTemp.length);
            }

            // cut off line at | delimiter
            linebreak = s.indexOf("|");

            // if not directly after linebreak (empty line), scan text for
            // wrap
            if (linebreak != 0) {
                index = 0;
                end = 0;

                // number of characters to remove from the text
                int length = 0;

                while (true) {
                    temp = s.substring(0, index);
                    if (font.stringWidth(temp) <= lineWidth) {
                        index += 1;
                        if (index >= linebreak) {
                            // whole segment fits; drop the delimiter too
                            end = linebreak;
                            length = linebreak + 1;
                            break;
                        }
                    } else {
                        // line too wide: check the character at the wrap
                        // point
                        temp = s.substring(index);
                        boolean ate = false;

                        for (int i = 0; i < punctuation.length; i++) {
                            if (temp.charAt(0) == punctuation[i]) {
                                // wrap one character earlier
                                end = index - 1;
                                length = index - 1;
                                ate = true;
                                break;
                            }
                        }
                        if (ate) {
                            break;
                        }

                        end = index;
                        length = end;
                        break;
                    }
                }
                // split line
                temp = s.substring(0, end);

                // remove this line and cue next to wrap
                s = s.substring(length);
            } else {
                temp = "";
                s = s.substring(1);
            }

            // store line in array
            lines[count] = temp;

            ++count;
        }

        maxScroll = lineHeight * lines.length - viewHeight;
        if (maxScroll < 0)
            maxScroll = 0;

    }

    public final void scrollDown() {
        scrollOffset += 4;

        if (scrollOffset > maxScroll)
            scrollOffset = maxScroll;
    }

    public final void scrollUp() {
        scrollOffset -= 4;

        if (scrollOffset < 0)
            scrollOffset = 0;
    }
}
