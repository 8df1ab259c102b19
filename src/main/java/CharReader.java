import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Characters of the open book, read forwards and backwards from ByteSource.position, in UTF-8 or
 * windows-1251. '\uffff' stands for either end of the book.
 */
public final class CharReader {

    /** windows-1251 codes 0x80 to 0xBF; from 0xC0 on the codes are А to я. */
    private static final String CP1251 =
        "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—\u0098™љ›њќћџ\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї";

    private final boolean utf8;

    public CharReader(ByteSource source, String encoding) {
        // Any other encoding name is read as windows-1251.
        utf8 = encoding.equals("UTF-8");
    }

    /** The character at the position, moving past it. */
    public char next() throws IOException {
        char ch = decode();
        // The UTF-8 byte order mark is not part of the text.
        return ch == '\uFEFF' ? next() : ch;
    }

    /** The character before the position, moving back onto its first byte. */
    public char prev() throws IOException {
        int p = ByteSource.position - 1;
        if (p < 0) {
            return '\uffff';
        }
        // Steps back over continuation bytes (10xxxxxx) to the lead byte of the character.
        while (utf8 && p > 0 && (ByteSource.data[p] & 0xC0) == 0x80) {
            p--;
        }
        ByteSource.position = p;
        char ch = decode();
        // decode moved past the character; prev leaves position on its first byte, so the next
        // prev keeps going backwards.
        ByteSource.position = p;
        return ch == '\uFEFF' ? prev() : ch;
    }

    private char decode() {
        byte[] d = ByteSource.data;
        int p = ByteSource.position;
        // A position inside a UTF-8 sequence moves on to the next character.
        while (utf8 && p >= 0 && p < ByteSource.totalSize && (d[p] & 0xC0) == 0x80) {
            p++;
        }
        if (p < 0 || p >= ByteSource.totalSize) {
            return '\uffff';
        }
        int b = d[p++] & 0xFF;
        int ch = b;
        if (b >= 0x80 && !utf8) {
            // 0xC0 + 848 = 0x410, which is А; codes 0x80 to 0xBF come from the table.
            ch = b >= 0xC0 ? b + 848 : CP1251.charAt(b - 0x80);
        } else if (b >= 0xC0) {
            // Lead byte 110xxxxx takes one continuation byte, 1110xxxx two and 11110xxx three.
            int n = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
            // Keeps the lead byte's payload bits: 0x3F >> 1 = 0x1F for two bytes, 0x0F for three,
            // 0x07 for four.
            ch = b & (0x3F >> n);
            // A sequence cut short by the end or by a byte that is not a continuation gives the
            // bits read so far.
            for (; n > 0 && p < ByteSource.totalSize && (d[p] & 0xC0) == 0x80; n--) {
                ch = (ch << 6) | (d[p++] & 0x3F);
            }
        }
        ByteSource.position = p;
        return (char) ch;
    }

    /** Высота строки шрифта: системного или растрового */
    public static int heightOf(Object font) {
        // Anything that is not a ResourceFont must be a Font, or the cast throws.
        if (font instanceof ResourceFont) {
            return ((ResourceFont) font).getCharHeight();
        }
        return ((Font) font).getHeight();
    }

    public static int widthOf(Object font, String s) {
        if (font instanceof ResourceFont) {
            return ((ResourceFont) font).measureText(s);
        }
        return ((Font) font).stringWidth(s);
    }
}
