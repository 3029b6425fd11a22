package org.braledex.openidm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A range of versions in interval notation: {@code [3.0.0,4.0.0)} holds 3.0.0 and everything up to, but not
 * including, 4.0.0; {@code [1,99]} holds both ends. A bare version such as {@code 2.0} means "this version and
 * above".
 */
public final class VersionRange {

    /**
     * Groups: opening bracket, floor, ceiling, closing bracket. Spaces are allowed around each
     * part; the floor cannot hold a comma, and neither bound can hold spaces.
     */
    private static final Pattern INTERVAL = Pattern.compile("\\s*([\\[(])\\s*([^,\\s]+)\\s*,\\s*([^\\])\\s]+)\\s*([\\])])\\s*");

    private final Version floor;
    private final boolean floorIncluded;
    /**
     * Null only for a bare version, which has no upper bound; the floor is never null.
     */
    private final Version ceiling;
    private final boolean ceilingIncluded;

    private VersionRange(Version floor, boolean floorIncluded, Version ceiling, boolean ceilingIncluded) {
        this.floor = floor;
        this.floorIncluded = floorIncluded;
        this.ceiling = ceiling;
        this.ceilingIncluded = ceilingIncluded;
    }

    /**
     * Parses a range.
     *
     * @param text {@code [a,b]}, {@code [a,b)}, {@code (a,b]}, {@code (a,b)} or a bare version {@code a}
     * @return the range
     * @throws IllegalArgumentException if the text is not a range, or its floor is above its ceiling
     */
    public static VersionRange parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Version range must not be null");
        }
        final Matcher matcher = INTERVAL.matcher(text);
        if (!matcher.matches()) {
            // Text that opens like an interval but does not match is reported as a bad range
            // rather than passed to Version.parse.
            if (text.trim().startsWith("[") || text.trim().startsWith("(")) {
                throw new IllegalArgumentException("'" + text + "' is not a valid version range");
            }
            // A bare version: floor included and no ceiling, so "2.0" holds 2.0 and everything
            // above it.
            return new VersionRange(Version.parse(text), true, null, false);
        }
        // "[" and "]" include their bound; "(" and ")" exclude it.
        final VersionRange range = new VersionRange(Version.parse(matcher.group(2)), "[".equals(matcher.group(1)),
                Version.parse(matcher.group(3)), "]".equals(matcher.group(4)));
        // Equal bounds are allowed: "[2,2]" holds only 2, and "(2,2)" holds nothing.
        if (range.floor.compareTo(range.ceiling) > 0) {
            throw new IllegalArgumentException("'" + text + "': the floor is above the ceiling");
        }
        return range;
    }

    /**
     * Tells whether the version lies in this range.
     *
     * @param version the version
     * @return whether it is in range
     */
    public boolean isInRange(Version version) {
        final int toFloor = version.compareTo(floor);
        if (toFloor < 0 || (toFloor == 0 && !floorIncluded)) {
            return false;
        }
        if (ceiling == null) {
            return true;
        }
        final int toCeiling = version.compareTo(ceiling);
        return toCeiling < 0 || (toCeiling == 0 && ceilingIncluded);
    }

    /**
     * Tells whether a resource API version (major.minor) lies in this range.
     *
     * @param version the version
     * @return whether it is in range
     */
    public boolean isInRange(org.braledex.http.routing.Version version) {
        // Only major and minor are compared, so 1.2 is outside [1.2.1,2.0) because it counts as
        // 1.2.0.
        return isInRange(Version.version(version.getMajor(), version.getMinor()));
    }
}
