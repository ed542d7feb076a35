/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for null and for text of length 0. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
