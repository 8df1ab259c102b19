import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All the bytes of the open book. There is one book at a time, so the read position is shared:
 * CharReader moves it, and BookCanvas sets it directly.
 */
public final class ByteSource {

    public static int position;
    public static int totalSize;
    /** The first three bytes, for the UTF-8 BOM check. */
    public static byte[] head = new byte[3];
    static byte[] data = new byte[0];

    /** Reads the whole stream; a null stream is an empty book. */
    public ByteSource(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[1024];
            int n;
            // With a non-empty buffer read never returns 0; -1 marks the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        data = out.toByteArray();
        totalSize = data.length;
        position = 0;
        head = new byte[3];
        // A book shorter than three bytes leaves the rest of head zero, so no BOM is found in it.
        System.arraycopy(data, 0, head, 0, Math.min(3, totalSize));
    }

    /** Ищет последовательность байтов от текущей позиции, сдвигая позицию */
    public static boolean find(byte[] pattern) {
        // On a miss, position stops where no whole match could start, totalSize - pattern.length +
        // 1, or stays put if the pattern is longer than what is left.
        for (; position + pattern.length <= totalSize; position++) {
            int i = 0;
            while (i < pattern.length && data[position + i] == pattern[i]) {
                i++;
            }
            if (i == pattern.length) {
                // Leaves position just past the match; an empty pattern matches at once without
                // moving.
                position += i;
                return true;
            }
        }
        return false;
    }

    public int available() {
        return totalSize - position;
    }

    public int offset() {
        return position;
    }

    /** The stream itself was closed once read; the bytes stay until the next book. */
    public void close() throws IOException {
    }
}
