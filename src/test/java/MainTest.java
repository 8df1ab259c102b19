/*
 * Starts the MIDlet once through Phone and checks, in name order, the first screen, both answers
 * on the sound prompt, the portal request and exit. The order matters because every test works on
 * the one running MIDlet, and job6 ends it, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 5 and 6: start, the sound prompt, the portal and exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest extends Phone {

    @Test
    public void job1StartShowsThePromptOverTheBackground() {
        assertTrue(first instanceof SoundPromptCanvas);
        assertEquals(first.getWidth(), Settings.background.getWidth());
        assertEquals(first.getHeight(), Settings.background.getHeight());
    }

    @Test
    public void job2NoAndYesOpenTheMenu() throws Exception {
        SoundPromptCanvas prompt = (SoundPromptCanvas) first;
        prompt.keyPressed(SoftKeys.right);
        waitFor(HomeScreen.class, null);

        prompt = new SoundPromptCanvas();
        show(prompt);
        // A tap at the bottom-left corner gives the prompt's other answer, and it too must lead to
        // the menu.
        prompt.pointerPressed(1, prompt.getHeight() - 1);
        waitFor(HomeScreen.class, null);
    }

    @Test
    public void job5PortalReachesTheHost() throws Exception {
        menu().keyPressed(-5);
        // Polls for up to about two seconds, since the host reports the request after the key
        // handler returns.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("http://portal.example/", requests.firstElement());
    }

    @Test
    public void job6ExitSavesTheSettings() throws Exception {
        BookCanvas.fontIndex = 4;
        HomeScreen menu = menu();
        // Up from the first item wraps to "Выход"; fire there exits, which saves the settings, so
        // reloading brings back 4 over the 1 set after it.
        menu.keyPressed(-1);
        menu.keyPressed(-5);
        BookCanvas.fontIndex = 1;
        Settings.loadSettings();
        assertEquals(4, BookCanvas.fontIndex);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main);
    }
}
