import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: loads the settings, makes the background and asks about sound.
 */
public final class Main extends MIDlet {

    public static Main midlet;
    /** The menu's first item and its title. */
    public static String name = "Читалка";

    public Display dsp;

    protected void startApp() {
        // A resume after pauseApp keeps the screen and the bookmarks it has.
        if (midlet != null) {
            return;
        }
        midlet = this;
        dsp = Display.getDisplay(this);
        Settings.loadSettings();
        SoundPromptCanvas prompt = new SoundPromptCanvas();
        // The prompt's size is the screen's, so the background fits before any screen is shown.
        Settings.background = getImage(prompt.getWidth(), prompt.getHeight());
        dsp.setCurrent(prompt);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saved before notifyDestroyed, so values such as the font index survive a restart.
        Settings.saveSettings();
        notifyDestroyed();
    }

    /** Фоновая картинка размером w на h */
    static Image getImage(int w, int h) {
        try {
            // Scaled one pixel short of w and h; without the picture the fallback is a blank w by
            // h image.
            return ImageScaler.scaleImage(Image.createImage("/bg.png"), w - 1, h - 1);
        } catch (IOException e) {
            return Image.createImage(w, h);
        }
    }
}
