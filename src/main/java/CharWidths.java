import javax.microedition.lcdui.Font;

/**
 * Character widths of a system font or of a bitmap ResourceFont.
 */
public final class CharWidths {

    private final Object font;

    private CharWidths(Object font) {
        this.font = font;
    }

    public static CharWidths of(Object font) {
        return new CharWidths(font);
    }

    public int widthOf(char ch) {
        if (font instanceof ResourceFont) {
            // The bitmap font is in windows-1251 order, as ResourceFont.drawText maps it; a
            // character outside it has no glyph.
            int code = ch == 'Ё' ? 168 : ch == 'ё' ? 184 : ch >= 'А' && ch <= 'я' ? ch - 848 : ch;
            return code < 256 ? ((ResourceFont) font).charWidth((byte) code) : 0;
        }
        return ((Font) font).charWidth(ch);
    }
}
