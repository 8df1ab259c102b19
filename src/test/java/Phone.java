import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts Main in MicroEmulator's Headless host, once per test class (each class runs in a JVM of
 * its own), and drives the screens it shows.
 */
public abstract class Phone {

    /** The URLs the MIDlet asked the host to open. */
    static final Vector<String> requests = new Vector<String>();
    static Displayable first;

    @BeforeClass
    public static void startPhone() throws Exception {
        Message.addListener((level, title, text, e) -> {
            if (text.contains("http://")) {
                requests.addElement(text.substring(text.indexOf("http://")));
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        first = waitFor(SoundPromptCanvas.class, null);
    }

    static Displayable current() {
        return Main.midlet == null ? null : Main.midlet.dsp.getCurrent();
    }

    /** Waits until the current screen is a new one of that type. */
    static <T> T waitFor(Class<T> type, Displayable old) throws InterruptedException {
        // Up to 250 polls of 20 ms, five seconds; if the wait runs out, the cast below throws on a
        // screen of another type.
        for (int i = 0; i < 250 && !(type.isInstance(current()) && current() != old); i++) {
            Thread.sleep(20);
        }
        return type.cast(current());
    }

    static void show(Displayable screen) throws InterruptedException {
        Main.midlet.dsp.setCurrent(screen);
        // The same five-second wait for the host to show the screen.
        for (int i = 0; i < 250 && current() != screen; i++) {
            Thread.sleep(20);
        }
    }

    /** The menu, as "Нет" on a new prompt opens it. */
    static HomeScreen menu() throws InterruptedException {
        SoundPromptCanvas prompt = new SoundPromptCanvas();
        show(prompt);
        // The right soft key is the prompt's no answer.
        prompt.keyPressed(SoftKeys.right);
        return waitFor(HomeScreen.class, prompt);
    }

    /** Opens menu item i with the down key and fire. */
    static BookCanvas open(int item) throws InterruptedException {
        HomeScreen menu = menu();
        for (int i = 0; i < item; i++) {
            menu.keyPressed(-2);
        }
        menu.keyPressed(-5);
        return waitFor(BookCanvas.class, null);
    }

    /** The screen's pixels, painted as the host paints it. */
    static int[] paint(Canvas c) throws Exception {
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        // getMethod finds only public methods, so each screen's paint must be declared public.
        c.getClass().getMethod("paint", Graphics.class).invoke(c, img.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        // Pixels row by row: the pixel at x, y is at y * width + x.
        img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return rgb;
    }

    static byte[] bytes(String resource) throws Exception {
        java.io.InputStream in = Phone.class.getResourceAsStream(resource);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A missing resource makes in null, and the test fails here.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static int size(String resource) throws Exception {
        return bytes(resource).length;
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off so that colours compare as 0xRRGGBB.
            if ((rgb[i] & 0xFFFFFF) == color) {
                n++;
            }
        }
        return n;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        // Finds only fields declared by the object's own class, not inherited ones; private ones
        // are opened for reading.
        f.setAccessible(true);
        return f.get(o);
    }

    /** The lines the book shows now. */
    static String[] lines(BookCanvas book) throws Exception {
        // A copy, so later scrolling does not change what the test holds.
        return ((String[]) field(book, "lines")).clone();
    }
}
