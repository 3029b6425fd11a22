// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

import java.util.Iterator;

/** String helpers. */
public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True when the string is null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Joins the string forms of the values, separated by the separator. */
    public static String joinAsString(String separator, Iterable<?> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            Iterator<?> it = values.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(separator);
                }
            }
        }
        return sb.toString();
    }
}
