package org.braledex.openidm.util;

/**
 * Helpers for logging values that come from outside.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Makes a value safe to log: line breaks, tabs and other control characters are replaced by {@code _}, so that a
     * caller cannot forge extra log lines.
     *
     * @param value the value, may be null
     * @return the sanitized value, or null when the value is null
     */
    public static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // isISOControl covers U+0000–U+001F and U+007F–U+009F. U+2028 and U+2029 are the line
            // and paragraph separators, which some readers treat as line breaks.
            sb.append(Character.isISOControl(c) || c == '\u2028' || c == '\u2029' ? '_' : c);
        }
        return sb.toString();
    }
}
