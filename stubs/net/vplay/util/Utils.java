/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    public interface Mapper<F, R> {
        R apply(F value);
    }

    /** A LIKE pattern matching the text anywhere; wildcard characters in the text are dropped. */
    public static String toLikePattern(CharSequence text) {
        String plain = text == null ? "" : text.toString();
        return "%" + plain.replace("%", "").replace("_", "") + "%";
    }

    public static boolean isNumeric(CharSequence text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int toInt(Integer value) {
        return value == null ? 0 : value;
    }

    public static long toLong(Long value) {
        return value == null ? 0 : value;
    }

    public static boolean toBoolean(Boolean value) {
        return value != null && value;
    }

    public static <F, R> List<R> map(Collection<? extends F> values, Mapper<F, R> mapper) {
        List<R> result = new ArrayList<>(values.size());
        for (F value : values) {
            result.add(mapper.apply(value));
        }
        return result;
    }
}
