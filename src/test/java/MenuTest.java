import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Jobs 3 and 4: rotation, and moving through the menu. */
public class MenuTest extends Phone {

    @Test
    public void job3StarTurnsTheMenuItsKeysAndTheBook() throws Exception {
        HomeScreen menu = menu();
        int w = menu.getWidth();
        // Middle row, two pixels in from the right edge; unturned, that pixel is clear of both
        // bars.
        int middleOfRightEdge = w * (menu.getHeight() / 2) + w - 2;
        assertNotEquals(Skin.barFill, paint(menu)[middleOfRightEdge] & 0xFFFFFF);
        // '*' turns the screen.
        menu.keyPressed('*');
        // The title bar now runs down the right edge.
        assertEquals(Skin.barFill, paint(menu)[middleOfRightEdge] & 0xFFFFFF);
        // Turned, the right key moves up: from the portal to "Выход", then to "О нас".
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-5);
        BookCanvas book = waitFor(BookCanvas.class, null);
        assertEquals(size("/txt/about.txt"), ByteSource.totalSize);
        // Turned, the book lays out its text across the screen's height.
        assertEquals(book.getHeight(), field(book, "width"));
    }

    @Test
    public void job4KeysWrapAndTapsOpen() throws Exception {
        HomeScreen menu = menu();
        menu.keyPressed(-1); // to "Выход"
        menu.keyPressed(-2); // back to the portal
        menu.keyPressed(-2); // FAQ
        menu.keyPressed(-5);
        BookCanvas book = waitFor(BookCanvas.class, null);
        assertEquals(size("/txt/FAQ.txt"), ByteSource.totalSize);

        book.keyPressed(SoftKeys.right);
        assertSame(menu, waitFor(HomeScreen.class, null));
        int row = Skin.font.getHeight();
        // Centre of the third row of a five-row menu centred on the screen: top at h / 2 - 5 * row
        // / 2, plus two and a half rows.
        int helpRow = menu.getHeight() / 2 - 5 * row / 2 + 2 * row + row / 2;
        // The first tap only selects the item; the screen must stay put until a second tap opens
        // it.
        menu.pointerPressed(10, helpRow);
        Thread.sleep(200);
        assertSame(menu, current());
        menu.pointerPressed(10, helpRow);
        waitFor(BookCanvas.class, book);
        assertEquals(size("/txt/help.txt"), ByteSource.totalSize);

        // The previous button at the right edge, then the select button at the bottom left.
        show(menu);
        int s = Skin.getButtonSize();
        // Middle of the previous button, just below the title bar at the right edge.
        menu.pointerPressed(menu.getWidth() - 5, s + s / 2);
        menu.pointerPressed(5, menu.getHeight() - 5);
        waitFor(BookCanvas.class, book);
        assertEquals(size("/txt/FAQ.txt"), ByteSource.totalSize);

        // The highlight's slide stops also where a fifth of a row is not a whole pixel step.
        Font medium = Skin.font;
        // The menu is built with the large font, whose row height is not a multiple of five, then
        // the font is put back.
        Skin.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        menu = menu();
        Skin.font = medium;
        menu.keyPressed(-2);
        for (int i = 0; i < 20; i++) {
            paint(menu);
        }
        // dMenuMove at zero means the slide came to rest.
        assertEquals(0, field(menu, "dMenuMove"));
    }
}
