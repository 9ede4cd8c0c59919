package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {

    /** Keeps the entries' order; null values are kept. */
    public static Map build(final KeyValue... entries) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
