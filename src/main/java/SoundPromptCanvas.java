/*
 * Asks whether to turn sound on before the menu appears. Yes (left soft key, FIRE or a bottom-left
 * tap) starts a looping MIDI resource and then shows a new HomeScreen. No (right soft key or a
 * bottom-right tap) shows the menu without sound. The star key flips Settings.landscape, which
 * HomeScreen's constructor reads, so the orientation chosen here carries into the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPromptCanvas extends Canvas {

    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    private String message;
    
    public SoundPromptCanvas() {
        setFullScreenMode(true);
        updateScreenConstants();
        message = "Включить звук?";
    }

    private void updateScreenConstants() {
        if (Settings.landscape) {
            SCREEN_WIDTH = getHeight();
            SCREEN_HEIGHT = getWidth();
            Rotation.init(SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();
        }
    }
    
    public final void paint(Graphics g) {
        if (Settings.landscape) {
            Rotation.drawBackground(Settings.background);
            drawPrompt(Rotation.graphics);
            Rotation.flush(g);
        } else {
            g.drawImage(Settings.background, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, Graphics.HCENTER | Graphics.VCENTER);
            drawPrompt(g);
        }
    }

    private void drawPrompt(Graphics g) {
        // The message appears both in the soft bar and top-aligned at the vertical center, just
        // below the middle of the screen.
        Skin.drawSoftBar(g, message, "Да", "Нет");
        
        g.setColor(Skin.selectedTextColor);
        g.setFont(Skin.selectedFont);
        g.drawString(message, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, Graphics.HCENTER | Graphics.TOP);
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int mappedAction = Rotation.mapGameAction(action);
        // These are separate ifs comparing raw soft key codes, with the right key checked before
        // the left.
        if (keyCode == SoftKeys.right) {
            openMenu();
        }
        if (keyCode == SoftKeys.left || mappedAction == Canvas.FIRE) {
            playSoundThenOpenMenu();
        }
        //Поворот экрана
        if (keyCode == KEY_STAR) {
            Settings.landscape = !Settings.landscape;
            updateScreenConstants();
        }
        
        repaint();
    }
    private static void openMenu() {
        // Each call builds a fresh HomeScreen.
        Main.midlet.dsp.setCurrent(new HomeScreen());
    }
    private void playSoundThenOpenMenu() {
        try {
            Player p = Manager.createPlayer(this.getClass().getResourceAsStream("/res/0"), "audio/midi");
            // Realize and prefetch run before start, and setLoopCount(-1) makes the tune repeat
            // until stopped. If playback fails, the stack trace is printed and the menu still
            // opens.
            p.realize();
            p.prefetch();
            p.setLoopCount(-1);
            p.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        openMenu();
    }
    
    protected final void pointerPressed(int x, int y) {
        int s = Skin.getButtonSize();
        if (x < 2*s && y > SCREEN_HEIGHT - s) {
            playSoundThenOpenMenu();
            return;
        }
        // Taps outside these two areas do nothing.
        if (x > SCREEN_WIDTH - 2*s && y > SCREEN_HEIGHT - s) {
            openMenu();
        }
    }    

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
