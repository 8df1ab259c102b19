/*
 * Loads a bitmap font from a resource and draws text with it one glyph at a time. The constructor
 * reads a little-endian header, one width byte for each code from 32 to 255, and a length-prefixed
 * encoded image. It then lays the glyphs out left to right in rows of at most 200 pixels to find
 * each glyph's place in that image. Recoloring rewrites the image pixels of one exact color, and
 * drawing clips to each glyph cell after mapping characters to single-byte codes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceFont
{
    private short[] charX;
    private short[] charY;
    private byte[] charWidths;
    private Image fontImage;
    private byte charHeight;
    private InputStream dataInput;
    private int color;
    private int color2;
    
    private int readInt() throws IOException {
        // Reads four bytes, low byte first, so 01 02 03 04 reads as 0x04030201. At end of stream
        // read() gives -1, which becomes 255 for each missing byte.
        return ((dataInput.read() & 255) | ((dataInput.read() & 255) << 8) | ((dataInput.read() & 255) | ((dataInput.read() & 255) << 8)) << 16);
    }
    
    private byte readByte() throws IOException {
        return (byte)dataInput.read();
    }
    
    public ResourceFont(final String path) throws Exception {
        try {
            this.charX = new short[256];
            this.charY = new short[256];
            this.charWidths = new byte[256];
            this.dataInput = this.getClass().getResourceAsStream(path);
            //Сигнатура файла шрифта
            if (((this.dataInput.read() & 255) | ((this.dataInput.read() & 255) << 8)) != 13313) {
                this.dataInput.close();
                throw new Exception();
            }
            this.readInt();
            this.charHeight = this.readByte();
            this.readByte();
            this.color = this.readInt();
            this.color2 = this.readInt();
            // Codes below 32 keep zero width, so drawText and measureText skip them.
            for (int i = 0; i < 32; ++i) {
                this.charX[i] = 0;
                this.charY[i] = 0;
                this.charWidths[i] = 0;
            }
            int x = 0;
            int y = 0;
            int k = 32;
            while (k < 256) {
                final byte charWidth = this.readByte();
                // A glyph wraps to a new row when it would pass 200 pixels: at x 195, a glyph 8
                // wide goes to x 0, one charHeight lower.
                if (x + charWidth > 200) {
                    x = 0;
                    y += this.charHeight;
                }
                this.charX[k] = (short)x;
                this.charY[k] = (short)y;
                this.charWidths[k] = charWidth;
                x += charWidth;
                ++k;
            }
            final byte[] imageData = new byte[this.readInt()];
            new DataInputStream(this.dataInput).readFully(imageData);
            this.dataInput.close();
            this.fontImage = Image.createImage(imageData, 0, imageData.length);
            // Pixels in the second header color become 0, which the alpha-processed image treats
            // as fully transparent.
            this.color2 = this.recolorImage(0, this.color2);
        }
        catch (Exception e) {
            // Any failure, including a missing resource or running out of memory, surfaces as a
            // plain Exception.
            throw new Exception();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            throw new Exception();
        }
    }
    
    public final void setColor(final int color) {
        // Glyph pixels of the current color are changed to the new color made opaque, and the
        // stored color becomes its 24-bit RGB so the next call can match it again. Only exact
        // matches change, so pixels of other shades keep their old color.
        this.color = this.recolorImage(color | 0xFF000000, this.color);
    }
    
    //Заменяет в изображении шрифта пиксели цвета oldColor на newColor
    private int recolorImage(final int newColor, final int oldColor) {
        final int opaqueOld = oldColor | 0xFF000000;
        final int width = this.fontImage.getWidth();
        final int height = this.fontImage.getHeight();
        final int[] rgb = new int[width * height];
        this.fontImage.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; ++i) {
            if (rgb[i] == opaqueOld) {
                rgb[i] = newColor;
            }
        }
        // Replaces the image, so every later draw uses the new colors.
        this.fontImage = Image.createRGBImage(rgb, width, height, true);
        return newColor - 0xFF000000;
    }
    
    /** The font's windows-1251 code for a char. */
    private static int glyphCode(int ch) {
        // Chars above 1024 shift down by 848, so 1040 becomes 192. 1025 and 1105 map to 168
        // and 184.
        ch = ch == 1025 ? 168 : ch == 1105 ? 184 : ch;
        if (ch > 1024) {
            ch -= 848;
        }
        return ch;
    }
    
    public final void drawText(final Graphics graphics, int x, final int y, final String s) {
        final int[] clip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
        for (int i = 0; i < s.length(); ++i) {
            // A code above 255 has no glyph and is skipped.
            int ch = glyphCode(s.charAt(i));
            if (ch < 256 && this.charWidths[ch] != 0) {
                // A glyph lying entirely left of x = 0 is not drawn but still advances x.
                if (x + this.charWidths[ch] >= 0) {
                    // Clipping to one cell and drawing the whole atlas shifted by the glyph
                    // position shows only that glyph.
                    graphics.setClip(x, y, this.charWidths[ch], this.charHeight);
                    graphics.drawImage(this.fontImage, x - this.charX[ch], y - this.charY[ch], Graphics.TOP | Graphics.LEFT);
                }
                x += this.charWidths[ch];
            }
        }
        // Restores the caller's clip, which the per-glyph clipping changed.
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    
    public final int measureText(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            int ch = glyphCode(s.charAt(i));
            // Uses the same mapping as drawText, so the measured width matches what is drawn.
            width += ch < 256 ? this.charWidths[ch] : 0;
        }
        return width;
    }
    
    public final int charWidth(final byte b) {
        // Maps signed bytes back to 0 to 255, so -1 reads the width of code 255.
        int index = b;
        if (b < 0) {
            index += 256;
        }
        return this.charWidths[index];
    }
    
    public final int getCharHeight() {
        return this.charHeight;
    }
}
