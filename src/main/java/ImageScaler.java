/*
 * Scales images by nearest-neighbor sampling and splits packed ARGB colors into their channels.
 */
import javax.microedition.lcdui.Image;

public final class ImageScaler {
    
    public static Image scaleImage(Image im, int w, int h) {
        // The result is one pixel larger than asked in each direction, and negative sizes count as
        // positive, so w = -4 gives 5.
        w = Math.abs(w) + 1;
        h = Math.abs(h) + 1;
        
        int srcHeight = im.getHeight();
        int srcWidth = im.getWidth();
        int[] srcPixels = new int[srcWidth * srcHeight];
        im.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] scaledPixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int r = y * srcHeight / h;
            for (int x = 0; x < w; x++) {
                // Source column for x. Scaling 10 source columns into w = 5, x = 3 reads column 6.
                int c = x * srcWidth / w;
                scaledPixels[w * y + x] = srcPixels[srcWidth * r + c];
            }
        }
        
        return Image.createRGBImage(scaledPixels, w, h, true);
    }
    
    /** Вернуть составляющую цвета */
    public static int getChannel(int color, char ch) {
        // Alpha uses an unsigned shift so it stays within 0 to 255. Any other letter returns the
        // color unchanged.
        if (ch == 'a') //Альфа
            return color >>> 24;
        if (ch == 'r') //Красный
            return (color >> 16) & 0xFF;
        if (ch == 'g') //Зелёный
            return (color >> 8) & 0xFF;
        if (ch == 'b') //Синий
            return color & 0xFF;
        return color;
    }
    
}
