import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen turned a quarter. While Settings.landscape is set, the screens draw on an off-screen
 * image through graphics, and flush draws it turned onto the real screen.
 */
public final class Rotation {

    public static Graphics graphics;
    private static Image buffer;

    /** Новый буфер размером w на h */
    public static void init(int w, int h) {
        // TRANS_ROT90 in flush swaps the sides, so a buffer w by h covers h by w on the screen.
        buffer = Image.createImage(w, h);
        // Fetched anew on each init, since a Graphics keeps drawing on the image it came from.
        graphics = buffer.getGraphics();
    }

    /** Clears the buffer and draws the picture centred on it. */
    public static void drawBackground(Image background) {
        graphics.setColor(0xFFFFFF);
        // Plain white first, so whatever the picture leaves uncovered is blank.
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        if (background != null) {
            graphics.drawImage(background, buffer.getWidth() / 2, buffer.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Draws the buffer a quarter turn clockwise, so its top is at the screen's right edge. */
    public static void flush(Graphics g) {
        // Drawn at 0,0 on the screen; the buffer must be made with the screen's height as its
        // width to cover it.
        g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turns the arrows with the screen: with the phone held turned, the right key points up, up
     * points left, left points down and down points right.
     */
    public static int mapGameAction(int action) {
        if (!Settings.landscape) {
            return action;
        }
        switch (action) {
            case Canvas.RIGHT:
                return Canvas.UP;
            case Canvas.UP:
                return Canvas.LEFT;
            case Canvas.LEFT:
                return Canvas.DOWN;
            case Canvas.DOWN:
                return Canvas.RIGHT;
        }
        // Other actions, such as FIRE, are not turned.
        return action;
    }
}
