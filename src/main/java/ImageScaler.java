import javax.microedition.lcdui.Image;

public final class ImageScaler {
    
    /**
     * Nearest-neighbour scaling. The result is |w| + 1 by |h| + 1, so 99 and 49 give 100 by 50.
     */
    public static Image scaleImage(Image im, int w, int h) {
        w = Math.abs(w) + 1;
        h = Math.abs(h) + 1;
        
        int[] ia = new int[im.getWidth() * im.getHeight()];
        im.getRGB(ia, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        int ma[] = new int[w * h];
        int m = im.getHeight();
        int k = im.getWidth();
        for (int y = 0; y < h; y++) {
            // With 200 source rows scaled to 100, row 50 reads source row 100.
            int r = (int)(y * m / h);
            for (int x = 0; x < w; x++) {
                int c = (int)(x * k / w);
                ma[w * y + x] = ia[k * r + c];
            }
        }
        
        im = Image.createRGBImage(ma, w, h, true);
        return im;
    }
    
    /** Вернуть составляющую цвета */
    public static int getChannel(int color, char ch) {
        // The unsigned shift keeps alpha in 0..255. An unknown channel returns color unchanged.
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
