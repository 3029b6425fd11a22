package org.braledex.openidm.repo.jdbc.impl;

/** Helper methods for common String manipulation operations. */
public final class StringHelper {

    // Utility class, not to be instantiated.
    private StringHelper() {
        // Do nothing.
    }

    /**
     * Return a sub-string of the first characters of a given string, to the given number of characters.
     *
     * @param string The string to operate upon.
     * @param maxLength The maximum number of characters to return.
     * @return The left side substring.
     */
    public static String left(final String string, final Integer maxLength) {
        // Taking the smaller of the two lengths keeps short strings whole. A negative maxLength
        // makes substring throw.
        return string.substring(0, Math.min(string.length(), maxLength));
    }

}
