import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Jobs 7, 8, 9 and 12: opening a text, reading it, auto-scroll and markup. */
public class ReaderTest extends Phone {

    /** Hands the text to a book as LoadTask does, once the book is open. */
    static String[] load(byte[] text) throws Exception {
        BookCanvas book = new BookCanvas();
        Displayable before = current();
        // A missing file opens the book empty, so that the text can be handed in after it.
        book.open("/txt/missing.txt", null, "Текст");
        waitFor(BookCanvas.class, before);
        // Called on the test thread, as LoadTask would call it.
        BookCanvas.load(book, new ByteArrayInputStream(text));
        return lines(book);
    }

    @Test
    public void job7OpensAnyEncodingAsTheSameWrappedLines() throws Exception {
        // Item 2 is the help text.
        BookCanvas book = open(2);
        String[] lines = lines(book);
        // A line that ends a paragraph keeps its newline; a wrapped line ends in a space instead.
        assertEquals("Помощь\n", lines[0]);

        byte[] utf8 = bytes("/txt/help.txt");
        // The same bytes after a UTF-8 BOM must give the same lines.
        byte[] bom = new byte[utf8.length + 3];
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        assertArrayEquals(lines, load(bom));
        // So must the same text in windows-1251.
        assertArrayEquals(lines, load(new String(utf8, "UTF-8").getBytes("windows-1251")));
        // A Latin h or i at the end of a line does not join the next line to it.
        assertEquals("hi\n", load("hi\nтекст\n".getBytes("UTF-8"))[0]);

        // A line too long for the screen is cut after its last whole word.
        int wrapped = 0;
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].endsWith("\n")) {
                assertTrue(lines[i], lines[i].endsWith(" "));
                // Measured with the small system font, the one the book shows this text in.
                assertTrue(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(lines[i].trim())
                        < book.getWidth() - Skin.textMargin);
                wrapped++;
            }
        }
        // The help text has at least one line long enough to wrap.
        assertTrue(wrapped > 0);
    }

    @Test
    public void job7MissingFileOpensEmpty() throws Exception {
        BookCanvas book = new BookCanvas();
        book.open("/txt/missing.txt", menu(), "Нет");
        waitFor(BookCanvas.class, null);
        assertEquals(0, ByteSource.totalSize);
        // An empty book shows no line at all.
        assertNull(lines(book)[0]);
        // Painting an empty book must not throw.
        paint(book);
    }

    @Test
    public void job8PagesScrollAndJumps() throws Exception {
        BookCanvas book = open(2);
        String[] first = lines(book);
        // -4 is right, a page forward; -3 is left, a page back.
        book.keyPressed(-4);
        String[] second = lines(book);
        assertNotEquals(first[0], second[0]);
        book.keyPressed(-3);
        assertArrayEquals(first, lines(book));

        // Holding down moves the text up, a line at a time.
        book.keyPressed(-2);
        // Polls for up to two seconds until the top line changes.
        for (int i = 0; i < 100 && first[0].equals(lines(book)[0]); i++) {
            Thread.sleep(20);
        }
        book.keyReleased(-2);
        // The new top line comes from further down the first page, so the text moved by lines, not
        // by a page.
        assertTrue(java.util.Arrays.asList(first).indexOf(lines(book)[0]) > 0);
        book.keyPressed(-1);
        for (int i = 0; i < 100 && !first[0].equals(lines(book)[0]); i++) {
            Thread.sleep(20);
        }
        book.keyReleased(-1);
        assertArrayEquals(first, lines(book));

        // Paging while down is held keeps each line at its place in the book.
        book.keyPressed(-2);
        // Pages alternate while the scroll runs; holding the book's lock keeps lines and
        // lineOffsets from changing mid-check.
        for (int i = 0; i < 500; i++) {
            book.keyPressed(i % 2 == 0 ? -4 : -3);
            Thread.sleep(2);
            synchronized (book) {
                String[] shown = lines(book);
                int[] at = (int[]) field(book, "lineOffsets");
                for (int j = 0; j < shown.length && shown[j] != null; j++) {
                    // Each shown line must be exactly the UTF-8 bytes between its offset and the
                    // next.
                    assertEquals(new String(ByteSource.data, at[j], at[j + 1] - at[j], "UTF-8"), shown[j]);
                }
            }
        }
        book.keyReleased(-2);

        // '7' jumps to the end of the book; '1' goes back to the start.
        book.keyPressed('7');
        assertEquals(ByteSource.totalSize, field(book, "pageEnd"));
        // The last page starts with a tail of the text's closing line.
        assertTrue(lines(book)[0], "повёрнутой.\n".endsWith(lines(book)[0]));
        book.keyPressed('1');
        assertArrayEquals(first, lines(book));

        // Full screen has room for more lines; the windowed view draws its soft bar.
        assertEquals(Skin.barFill, paint(book)[book.getWidth() * 2 + 5] & 0xFFFFFF);
        // '#' switches to full screen.
        book.keyPressed('#');
        assertTrue(lines(book).length > first.length);
        assertNotEquals(Skin.barFill, paint(book)[book.getWidth() * 2 + 5] & 0xFFFFFF);
    }

    @Test
    public void job9FireScrollsByItselfAndSidesSetTheDelay() throws Exception {
        BookCanvas book = open(1);
        String top = lines(book)[0];
        // Fire starts the auto-scroll; right then sets its delay.
        book.keyPressed(-5);
        book.keyPressed(-4);
        assertEquals(3, field(book, "scrollDelay"));
        for (int i = 0; i < 150 && top.equals(lines(book)[0]); i++) {
            Thread.sleep(20);
        }
        // Fire again stops the scroll.
        book.keyPressed(-5);
        assertNotEquals(top, lines(book)[0]);
        // A second right press leaves the delay at 3.
        book.keyPressed(-4);
        assertEquals(3, field(book, "scrollDelay"));
    }

    @Test
    public void job12ColourPictureAndLinks() throws Exception {
        // Item 3 is the text with the colour, picture and link markup.
        BookCanvas book = open(3);
        // "#blue" is not drawn: the blue word starts at the line's indent.
        int[] rgb = paint(book);
        int left = book.getWidth();
        for (int i = 0; i < rgb.length; i++) {
            // Pure blue pixels belong to the word the markup colours.
            if ((rgb[i] & 0xFFFFFF) == 0x0000FF) {
                left = Math.min(left, i % book.getWidth());
            }
        }
        // Drawn, the tag would push the blue word further right.
        assertTrue(left <= Skin.textMargin + 1);

        // A colour found only in the picture.
        int logo = 0x4070C0;
        assertEquals(0, count(rgb, logo));
        // The left soft key opens the picture.
        book.keyPressed(SoftKeys.left);
        slidesIn(book);
        int[] popup = paint(book);
        assertTrue(count(popup, logo) > 0);
        // The page under the picture, which slides in from the left, is dimmed.
        int background = book.getWidth() * (book.getHeight() / 2 + 1) - 3;
        assertTrue((popup[background] & 0xFF) < (rgb[background] & 0xFF));
        // The right soft key follows the picture's link; left then closes it.
        book.keyPressed(SoftKeys.right);
        waitForRequest("http://portal.example/");
        book.keyPressed(SoftKeys.left);
        assertEquals(0, count(paint(book), logo));
        // The left soft button opens it by touch too.
        book.pointerPressed(1, book.getHeight() - 1);
        slidesIn(book);

        // The FAQ's link comes near its end.
        book = open(1);
        // Twenty pages forward reach the end of the FAQ.
        for (int i = 0; i < 20; i++) {
            book.keyPressed(-4);
        }
        book.keyPressed(SoftKeys.left);
        waitForRequest("http://portal.example/books");
    }

    /** Waits while the host's repaints slide the picture in to the centre. */
    static void slidesIn(BookCanvas book) throws Exception {
        // popupX reaches half the width once the picture is centred.
        for (int i = 0; i < 100 && (Integer) field(book, "popupX") < book.getWidth() / 2; i++) {
            Thread.sleep(20);
        }
        assertTrue((Integer) field(book, "popupX") >= book.getWidth() / 2);
    }

    static void waitForRequest(String url) throws InterruptedException {
        for (int i = 0; i < 100 && !requests.contains(url); i++) {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.contains(url));
        // Cleared, so the next wait sees only new requests.
        requests.clear();
    }
}
