package unnamed;

import java.util.Collection;

public final class Iterables {

    /** A collection's size, else 10. */
    public static int sizeHint(final Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
