/**
 * Reads a book's resource off the screen's thread and hands it to BookCanvas.load.
 */
public final class LoadTask implements Runnable {

    private final BookCanvas canvas;
    private final String fileName;

    public LoadTask(BookCanvas canvas, String fileName) {
        this.canvas = canvas;
        this.fileName = fileName;
    }

    public void run() {
        // A missing resource gives null, which ByteSource reads as an empty book.
        BookCanvas.load(canvas, getClass().getResourceAsStream(fileName));
    }
}
