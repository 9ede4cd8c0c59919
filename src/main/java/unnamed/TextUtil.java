package unnamed;

public final class TextUtil {

    /** Drops leading and trailing white space. */
    public static CharSequence trim(final CharSequence text) {
        return text.toString().strip();
    }
}
