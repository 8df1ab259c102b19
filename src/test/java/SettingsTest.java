/*
 * Checks that the font index, the theme and the reading place survive key presses and a save and
 * reload of the settings, opening books through Phone's helpers. Each test changes shared statics,
 * such as BookCanvas.fontIndex and Settings.theme, and reads them back after Settings.saveSettings
 * and Settings.loadSettings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10, 11 and 13: fonts, themes and bookmarks. */
public class SettingsTest extends Phone {

    @Test
    public void job10ThreeStepsIntoTheBitmapFontKeptWithTheSettings() throws Exception {
        BookCanvas.fontIndex = 6;
        BookCanvas book = open(2);
        int systemLines = lines(book).length;
        // From index 6, key 3 steps to 7, which the cast below shows is a ResourceFont; the line
        // count changes and each line still fits inside the margin.
        book.keyPressed('3');
        assertEquals(7, BookCanvas.fontIndex);
        assertNotEquals(systemLines, lines(book).length);
        ResourceFont font = (ResourceFont) field(book, "font");
        for (String line : lines(book)) {
            assertTrue(line, font.measureText(line.trim()) < book.getWidth() - Skin.textMargin);
        }
        assertTrue(count(paint(book), Skin.textColor) > 0);

        Settings.saveSettings();
        BookCanvas.fontIndex = 1;
        Settings.loadSettings();
        assertEquals(7, BookCanvas.fontIndex);
        book.keyPressed('9');
        assertEquals(6, BookCanvas.fontIndex);
    }

    @Test
    public void job11ZeroStepsTheBrightnessAndTheForcedThemes() throws Exception {
        BookCanvas book = open(2);
        // One pixel in from the left edge at mid-height, taken as page background.
        int background = book.getWidth() * (book.getHeight() / 2) + 1;
        int normal = paint(book)[background] & 0xFFFFFF;
        // Key 0 moves the theme to 6 and lightens the background; five more presses bring it to 0,
        // where the background is black.
        book.keyPressed('0');
        assertEquals(6, Settings.theme);
        int lighter = paint(book)[background] & 0xFFFFFF;
        assertTrue((lighter & 0xFF) > (normal & 0xFF));
        for (int i = 0; i < 5; i++) {
            book.keyPressed('0');
        }
        assertEquals(0, Settings.theme);
        int[] dark = paint(book);
        assertEquals(0x000000, dark[background] & 0xFFFFFF);
        // The text is forced white; the soft bars are left out of the count.
        int s = Skin.getButtonSize();
        // Only rows s to height minus s are kept, so the white text of the soft bars is not
        // counted.
        int[] text = new int[book.getWidth() * (book.getHeight() - 2 * s)];
        System.arraycopy(dark, book.getWidth() * s, text, 0, text.length);
        assertTrue(count(text, 0xFFFFFF) > 0);
    }

    @Test
    public void job13LeavingKeepsThePlaceAlsoAfterARestart() throws Exception {
        BookCanvas book = open(2);
        book.keyPressed(-4);
        String[] place = lines(book);
        // Leaving with the right soft key and opening item 2 again shows the same lines, and so
        // does a save and reload.
        book.keyPressed(SoftKeys.right);
        assertArrayEquals(place, lines(open(2)));
        Settings.saveSettings();
        Settings.loadSettings();
        book = open(2);
        assertArrayEquals(place, lines(book));
        HomeScreen menu = (HomeScreen) field(book, "returnScreen");
        // The clear key also returns to the menu the book was opened from.
        book.keyPressed(SoftKeys.clear);
        assertSame(menu, waitFor(HomeScreen.class, null));
    }
}
