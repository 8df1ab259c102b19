import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, colours and bars shared by the screens. Each draw call covers the screen that g draws
 * on, the real one or Rotation.graphics, as its clip gives it.
 */
public final class Skin {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int textColor = 0x000000;
    public static int selectedTextColor = 0x202040;
    public static int gradientStart = 0xFFE9A0;
    public static int gradientEnd = 0xD0A040;

    /** Отступ текста слева; отрицательный выравнивает текст по центру */
    public static int textMargin = 4;
    public static int barFill = 0x203040;
    public static int barBorder = 0x6080A0;
    public static int barText = 0xFFFFFF;

    /** The height of a bar and of a touch button. */
    public static int getButtonSize() {
        // Two pixels of room above and below the font's height.
        return font.getHeight() + 4;
    }

    /** The title bar on top and the soft-key labels at the bottom. */
    public static void drawSoftBar(Graphics g, String title, String left, String right) {
        // The right and bottom edges come from the clip, so the same code serves the real screen
        // and the turned buffer.
        int w = g.getClipX() + g.getClipWidth();
        int h = g.getClipY() + g.getClipHeight();
        int s = getButtonSize();
        drawBar(g, barFill, barBorder, 0, 0, w, s);
        drawBar(g, barFill, barBorder, 0, h - s, w, s);
        g.setColor(barText);
        g.setFont(font);
        g.drawString(title, w / 2, 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString(left, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** Previous and next buttons at the right edge, under the title bar and over the soft bar. */
    public static void drawTouchButtons(Graphics g) {
        int w = g.getClipX() + g.getClipWidth();
        int h = g.getClipY() + g.getClipHeight();
        int s = getButtonSize();
        drawBar(g, barFill, barBorder, w - 2 * s, s, 2 * s, s);
        drawBar(g, barFill, barBorder, w - 2 * s, h - 2 * s, 2 * s, s);
        g.setColor(barText);
        // Up arrow: apex 3 pixels below the button's top, base 3 pixels above its bottom, half a
        // button to either side of its centre.
        g.fillTriangle(w - s, s + 3, w - s - s / 2, 2 * s - 3, w - s + s / 2, 2 * s - 3);
        // The down arrow mirrors it inside the lower button.
        g.fillTriangle(w - s, h - s - 3, w - s - s / 2, h - 2 * s + 3, w - s + s / 2, h - 2 * s + 3);
    }

    public static void drawBar(Graphics g, int fill, int border, int x, int y, int w, int h) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border on the filled
        // box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Covers w by h with a translucent colour, one row image at a time. */
    public static void shade(Graphics g, int w, int h, int argb) {
        // w must be positive; createRGBImage throws for a zero width.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // With processAlpha true the row image blends argb over what lies beneath, which a plain
        // fillRect would not.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int y = 0; y < h; y++) {
            g.drawImage(line, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
