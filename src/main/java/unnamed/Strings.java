package unnamed;

public final class Strings {

    public static String wrapNumber(final String prefix, final String suffix, final int n) {
        return prefix + n + suffix;
    }

    public static String withNumber(final int n, final String prefix) {
        return prefix + n;
    }
}
