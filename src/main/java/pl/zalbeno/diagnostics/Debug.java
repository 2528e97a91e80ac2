package pl.zalbeno.diagnostics;

/**
 * Debugging helpers.
 */
public final class Debug {
    /**
     * Longest tag android.util.Log accepts before API 26.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private Debug() {
    }

    /**
     * Returns a log tag for the class: its simple name, cut to 23 characters.
     */
    public static String getClassTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }
}
