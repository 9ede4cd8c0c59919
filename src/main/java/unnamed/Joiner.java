package unnamed;

public final class Joiner {

    /**
     * Joins the items' texts. Bit 0 of defaults set: separator ", "; bit 1: no prefix; bit 2: no
     * postfix; the higher bits default the limit, truncation and transform, which are not
     * supported: all items are joined as they are.
     */
    public static String join(final Iterable items, final CharSequence separator, final CharSequence prefix, final CharSequence postfix, final Object transform, final int defaults) {
        final StringBuilder builder = new StringBuilder((defaults & 2) != 0 ? "" : prefix);
        boolean first = true;
        for (final Object item : items) {
            if (!first) builder.append((defaults & 1) != 0 ? ", " : separator);
            builder.append(item);
            first = false;
        }
        return builder.append((defaults & 4) != 0 ? "" : postfix).toString();
    }
}
