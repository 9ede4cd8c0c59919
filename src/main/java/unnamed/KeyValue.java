/*
 * Immutable pair of a string key and any value, read by MapBuilder.build.
 */
package unnamed;

public final class KeyValue {

    public final String key;
    public final Object value;

    public KeyValue(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }
}
