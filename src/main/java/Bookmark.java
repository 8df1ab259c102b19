/**
 * A place in a book, kept under the book's title.
 */
public final class Bookmark {
    /**
     * The title the place is kept under.
     */
    public String name;
    public int pageStart;
    public int pageEnd;
}
