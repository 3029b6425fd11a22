// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

/** Argument checks that fail fast. */
public final class Reject {

    private Reject() {
    }

    /** Throws {@link IllegalArgumentException} when the condition holds. */
    public static void ifTrue(boolean condition) {
        ifTrue(condition, "Expected condition to be false");
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws {@link IllegalArgumentException} unless the condition holds. */
    public static void unless(boolean condition, String message) {
        ifTrue(!condition, message);
    }

    /** Throws {@link NullPointerException} when an argument is null. */
    public static void ifNull(Object... objects) {
        if (objects == null) {
            throw new NullPointerException();
        }
        for (Object o : objects) {
            if (o == null) {
                throw new NullPointerException();
            }
        }
    }
}
