package unnamed;

import java.util.Objects;
import java.util.UUID;

public final class UuidUtil {

    public static boolean areEqual(final UUID a, final UUID b) {
        return Objects.equals(a, b);
    }
}
