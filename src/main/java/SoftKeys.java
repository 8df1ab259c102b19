/**
 * Key codes of the soft keys, as the emulator sends them.
 */
public final class SoftKeys {
    /**
     * These codes differ between phones; they match the emulator.
     */
    public static int left = -6;
    public static int right = -7;
    /** The clear key (the emulator's Backspace). */
    public static int clear = -8;
}
