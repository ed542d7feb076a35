/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return StringUtils.isEmpty(text);
    }
}
