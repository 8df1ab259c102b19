/*
 * Shows a vertically centered text menu over the settings background and turns key presses, taps
 * and double taps into a selected row. A selection change sets an offset, dMenuMove. Each paint
 * shrinks that offset toward zero and requests another repaint until it reaches zero, so the
 * highlight slides to its new row. Opening a row looks up the same index in a parallel action
 * array, which leads to an external page, to exit, or to a text resource handed to a new
 * BookCanvas. With Settings.landscape on, width and height are swapped and drawing goes through
 * Rotation's graphics before being flushed to the real one.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HomeScreen extends Canvas {

    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    
    /**
     * Display labels. Entry i pairs with MENU_FILES[i], and SELECTED_ITEM indexes both arrays, so
     * they must keep the same length and order.
     */
    private String[] MENU_ITEMS;
    /**
     * Action for each row: "%main" and "%exit" are markers handled in openItem, and any other
     * string is a resource path opened as a book.
     */
    private String[] MENU_FILES;
    
    private int dispMenuY;
    private int MENU_ITEM_H;
    private int MENU_H;
    /**
     * Index of the highlighted row, kept between 0 and MENU_ITEMS.length - 1 by the wrap-around in
     * selectPrevious and selectNext and by the row bounds test in pointerPressed.
     */
    private int SELECTED_ITEM = 0;
    
    /**
     * Time of the last tap that reached the menu-row test, used for the 700 ms double tap check.
     */
    private long lastPressTime;
    /**
     * Pixel offset added to the highlighted row while it slides: selectNext sets it to minus one
     * row height, selectPrevious to plus one, and drawMenu eases it back to zero.
     */
    private int dMenuMove;
           
    public HomeScreen() {
        setFullScreenMode(true);
        updateScreenConstants();
        
        MENU_ITEMS = new String[] {
            "%name", //Название
            "FAQ", //FAQ
            "Помощь", //Помощь
            "О нас", //О нас
            "Выход" //Выход
        };
        MENU_FILES = new String[] {
            "%main", //Название
            "/txt/FAQ.txt", //FAQ
            "/txt/help.txt", //Помощь
            "/txt/about.txt", //О нас
            "%exit" //Выход
        };
        MENU_ITEM_H = Skin.font.getHeight();
        // The menu height depends only on the font, so it stays the same after rotation. Rows
        // start at SCREEN_HEIGHT/2 - MENU_H/2.
        MENU_H = MENU_ITEM_H * MENU_ITEMS.length;
        dMenuMove = 0;
    }
    
    private void updateScreenConstants() {
        // With landscape set, width and height are swapped and drawing goes through Rotation.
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
            drawMenu(Rotation.graphics);
            Rotation.flush(g);
        } else {
            g.drawImage(Settings.background, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, Graphics.HCENTER | Graphics.VCENTER);
            drawMenu(g);
        }
    }
    
    private void drawMenu(Graphics g) {
        dispMenuY = 0;
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            String string = MENU_ITEMS[i];
            // The "%name" label is replaced by Main.name each time it is drawn.
            if (string.equals("%name")) string = Main.name;
            
            // dispMenuY equals i * MENU_ITEM_H at this point, so this holds only for the row at
            // SELECTED_ITEM.
            if (dispMenuY == SELECTED_ITEM * MENU_ITEM_H) {
                // The offset is added only while this row is drawn and is taken off again below,
                // so the rows after it keep their normal positions.
                dispMenuY += dMenuMove;
                
                //Градиентная подсветка выбранного пункта
                    int j,k;
                    int startR = ImageScaler.getChannel(Skin.gradientStart, 'r');
                    int endR = ImageScaler.getChannel(Skin.gradientEnd, 'r');
                    int startG = ImageScaler.getChannel(Skin.gradientStart, 'g');
                    int endG = ImageScaler.getChannel(Skin.gradientEnd, 'g');
                    int startB = ImageScaler.getChannel(Skin.gradientStart, 'b');
                    int endB = ImageScaler.getChannel(Skin.gradientEnd, 'b');
                    int x = Skin.selectedFont.stringWidth(string) + 1;
                    // Equal start and end colors give one solid bar across the whole width.
                    if (Skin.gradientStart == Skin.gradientEnd) {
                        g.setColor(Skin.gradientStart);
                        g.fillRect(0, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1, SCREEN_WIDTH, MENU_ITEM_H);
                    } else {
                        for (j = 0; j < MENU_ITEM_H; j++) {
                            for (k = x; k < x + MENU_ITEM_H/2; k++) {
                                // Each channel runs from its start value on the first line to its
                                // end value on the last. With MENU_ITEM_H 15, startR 0 and endR
                                // 140, j = 0 gives 0 - 140 + 140 = 0 and j = 7 gives 0 - 70 + 140
                                // = 70.
                                int r = startR + ((j - MENU_ITEM_H + 1) * (endR - startR)/(MENU_ITEM_H - 1)) + (endR - startR);
                                int green = startG + ((j - MENU_ITEM_H + 1) * (endG - startG)/(MENU_ITEM_H - 1)) + (endG - startG);
                                int b = startB + ((j - MENU_ITEM_H + 1) * (endB - startB)/(MENU_ITEM_H - 1)) + (endB - startB);
                                int gray = (r + green + b)/3;

                                // Each line first gets a full-width line in the average of the
                                // three channels, then a centered colored line of half-width k/2 +
                                // j, so the colored band widens toward the bottom. The last k, x +
                                // MENU_ITEM_H/2 - 1, sets the final width, where x is the selected
                                // label's width plus one.
                                g.setColor(gray, gray, gray);
                                g.drawLine(0, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1 + j, SCREEN_WIDTH, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1 + j);
                                g.setColor(r, green, b);
                                g.drawLine(SCREEN_WIDTH/2 - k/2 - j, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1 + j, SCREEN_WIDTH/2 + k/2 + j, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1 + j);
                            }
                        }
                    }
                
                g.setColor(Skin.selectedTextColor);
                g.setFont(Skin.selectedFont);
                // The selected text sits one pixel lower than the other rows, matching the bar's
                // +1 offset.
                g.drawString(string, SCREEN_WIDTH/2, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY + 1, Graphics.HCENTER | Graphics.TOP);
                dispMenuY -= dMenuMove;
                dispMenuY += MENU_ITEM_H;
            } else {
                g.setFont(Skin.font);
                g.setColor(Skin.textColor);
                g.drawString(string, SCREEN_WIDTH/2, SCREEN_HEIGHT/2 - MENU_H/2 + dispMenuY, Graphics.HCENTER | Graphics.TOP);
                dispMenuY += MENU_ITEM_H;
            }
        }
        
        // Touch buttons are drawn only on devices that report pointer events.
        if (hasPointerEvents()) Skin.drawTouchButtons(g);
        Skin.drawSoftBar(g, Main.name, "Выбор", "Выход");
        
        // Moves the offset a fifth of a row (at least a pixel) toward zero per frame, stopping at
        // zero, and repaints until it gets there. A 15-pixel row slides from -15 to 0 in five
        // frames.
        if (dMenuMove < 0) {
            dMenuMove = Math.min(0, dMenuMove + Math.max(1, MENU_ITEM_H / 5));
            repaint();
        }
        if (dMenuMove > 0) {
            dMenuMove = Math.max(0, dMenuMove - Math.max(1, MENU_ITEM_H / 5));
            repaint();
        }
    }
    
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int mappedAction = Rotation.mapGameAction(action);
        // These checks are separate ifs, so one key can trigger more than one of them.
        if (mappedAction == Canvas.UP || mappedAction == Canvas.LEFT) {
            selectPrevious();
        }
        if (mappedAction == Canvas.DOWN || mappedAction == Canvas.RIGHT) {
            selectNext();
        }
        // Compares the raw key code, not the game action.
        if (keyCode == SoftKeys.right) {
            Main.midlet.destroyApp(true);
        }
        if (keyCode == SoftKeys.left || mappedAction == Canvas.FIRE) {
            openItem(SELECTED_ITEM);
        }
        //Поворот экрана
        if (keyCode == KEY_STAR) {
            // Toggling recomputes width, height and the Rotation setup, and the repaint below
            // redraws in the new orientation.
            Settings.landscape = !Settings.landscape;
            updateScreenConstants();
        }
        
        repaint();
    }
    
    protected final void pointerPressed(int x, int y) {
        // Hit areas are in multiples of the button size s. The bottom-left 2s by s area opens the
        // row, the right strip just above the bottom band selects the next row, the right strip
        // from s to 2s selects the previous one, and the bottom-right area exits. Other taps are
        // tested against the menu rows.
        int s = Skin.getButtonSize();
        if (x < 2*s && y > SCREEN_HEIGHT - s) {
            openItem(SELECTED_ITEM);
            return;
        }
        if (y < SCREEN_HEIGHT - s && y > SCREEN_HEIGHT - 2*s && x > SCREEN_WIDTH - 2*s) {
            selectNext();
            return;
        }
        if (y > s && y < 2*s && x > SCREEN_WIDTH - 2*s) {
            selectPrevious();
            return;
        }
        if (x > SCREEN_WIDTH - 2*s && y > SCREEN_HEIGHT - s) {
            Main.midlet.destroyApp(true);
            return;
        }
        int old = SELECTED_ITEM;
        // Makes the tap y relative to the first row. With SCREEN_HEIGHT 320, MENU_H 100 and
        // MENU_ITEM_H 20 the menu starts at 110, so y = 155 gives 45, which is row 2.
        y = y - (SCREEN_HEIGHT/2 - MENU_H/2);
        boolean onRow = y > 0 && y < MENU_ITEMS.length * MENU_ITEM_H;
        if (onRow) {
            SELECTED_ITEM = y / MENU_ITEM_H;
        }
        // A second tap on the same row within 700 ms opens it, while a first tap only selects it.
        if (onRow && System.currentTimeMillis() - lastPressTime < 700 && old == SELECTED_ITEM) {
            openItem(SELECTED_ITEM);
        }
        lastPressTime = System.currentTimeMillis();
        repaint();
    }

    public final void keyRepeated(int keyCode) {
        // Held keys repeat the press, so holding a direction keeps moving the selection.
        keyPressed(keyCode);
    }

    private void selectPrevious() {
        SELECTED_ITEM--;
        if (SELECTED_ITEM < 0)
            SELECTED_ITEM = MENU_ITEMS.length - 1;
        // The highlight starts one row lower, at the old row, and slides up into place.
        dMenuMove = MENU_ITEM_H;
    }

    private void selectNext() {
        SELECTED_ITEM++;
        if (SELECTED_ITEM > MENU_ITEMS.length - 1)
            SELECTED_ITEM = 0;
        // The highlight starts one row higher, at the old row, and slides down into place.
        dMenuMove = -MENU_ITEM_H;
    }

    private void openItem(int i) {
        if (MENU_FILES[i].equals("%main")) {
            try {
                // If the request fails, the stack trace is printed and the menu stays shown.
                Main.midlet.platformRequest("http://portal.example/");
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (MENU_FILES[i].equals("%exit")) {
            Main.midlet.destroyApp(true);
        }else {
            // The book canvas gets the resource path, this screen and the row's label.
            BookCanvas bookCanvas = new BookCanvas();
            bookCanvas.open(MENU_FILES[i], this, MENU_ITEMS[i]);
        }
    }
}
