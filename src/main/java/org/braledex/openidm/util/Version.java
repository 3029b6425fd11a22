package org.braledex.openidm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product version such as {@code 7.2.0}, {@code 4.5} or {@code 7.1.0-SNAPSHOT}: numeric components separated by
 * dots, optionally followed by a qualifier after a dash. Missing components count as zero, so {@code 4.5} equals
 * {@code 4.5.0}. The qualifier takes no part in ordering or equality.
 */
public final class Version implements Comparable<Version> {

    /**
     * Group 1 holds the dotted numbers; the rest only lets a qualifier through, so
     * "7.2.0-SNAPSHOT" and " 7.2.0.Final " both give 7, 2, 0. Text that does not start with a
     * digit fails.
     */
    private static final Pattern VERSION = Pattern.compile("\\s*(\\d+(?:\\.\\d+)*)(?:[-.+_]?([0-9A-Za-z.+_-]*))?\\s*");

    /**
     * Never empty and never negative; both factories ensure this.
     */
    private final int[] components;

    private Version(int[] components) {
        this.components = components;
    }

    /**
     * Returns the version made of the given numbers.
     *
     * @param components the major, minor, micro ... numbers
     * @return the version
     */
    public static Version version(int... components) {
        if (components.length == 0) {
            throw new IllegalArgumentException("A version needs at least one number");
        }
        for (int component : components) {
            if (component < 0) {
                throw new IllegalArgumentException("Version numbers must not be negative: "
                        + Arrays.toString(components));
            }
        }
        // Copied so a later change to the caller's array cannot alter the version.
        return new Version(components.clone());
    }

    /**
     * Parses a version such as {@code 3.1.0}, {@code 7} or {@code 7.2.0-SNAPSHOT}.
     *
     * @param text the text
     * @return the version
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public static Version parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Version must not be null");
        }
        final Matcher matcher = VERSION.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not a valid version");
        }
        final List<Integer> numbers = new ArrayList<>();
        for (String part : matcher.group(1).split("\\.")) {
            try {
                // The pattern admits only digits here, so this fails only on overflow, as for
                // "99999999999".
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + text + "' is not a valid version", e);
            }
        }
        return new Version(numbers.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Returns the numeric component at the index, 0 when the version has fewer components.
     *
     * @param index 0 for major, 1 for minor, 2 for micro ...
     * @return the component
     */
    public int getComponent(int index) {
        // The index must not be negative; any index past the end gives 0, which is how missing
        // components compare.
        return index < components.length ? components[index] : 0;
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer length, so 4.5 against 4.5.1 compares 0 with 1 at index 2 and is
        // lower.
        final int length = Math.max(components.length, other.components.length);
        for (int i = 0; i < length; i++) {
            final int compared = Integer.compare(getComponent(i), other.getComponent(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so 4.5 equals 4.5.0 and qualifiers are ignored; hashCode
        // must agree.
        return this == o || (o instanceof Version && compareTo((Version) o) == 0);
    }

    @Override
    public int hashCode() {
        int length = components.length;
        // Trailing zeros are dropped before hashing, so 4.5 and 4.5.0 hash alike; 0 and 0.0 both
        // hash an empty array.
        while (length > 0 && components[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(components, length));
    }
}
