// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.routing;

/**
 * A resource or protocol version: {@code major.minor}.
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;

    private Version(int major, int minor) {
        if (major < 0 || minor < 0) {
            throw new IllegalArgumentException("Version numbers must not be negative: " + major + "." + minor);
        }
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns the version {@code major.minor}.
     *
     * @param major the major number
     * @param minor the minor number
     * @return the version
     */
    public static Version version(int major, int minor) {
        return new Version(major, minor);
    }

    /**
     * Parses "2", "2.1" (surrounding blanks allowed).
     *
     * @param s the text
     * @return the version
     * @throws IllegalArgumentException if the text is not a version
     */
    public static Version version(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Version must not be null");
        }
        final String text = s.trim();
        final int dot = text.indexOf('.');
        try {
            if (dot < 0) {
                return new Version(Integer.parseInt(text), 0);
            }
            return new Version(Integer.parseInt(text.substring(0, dot)), Integer.parseInt(text.substring(dot + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + s + "' is not a valid version", e);
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Whether a resource of this version can serve a request asking for {@code requested}: same major number and
     * a minor number at least as high.
     *
     * @param requested the version asked for
     * @return whether this version satisfies it
     */
    public boolean isCompatibleWith(Version requested) {
        return major == requested.major && minor >= requested.minor;
    }

    @Override
    public int compareTo(Version o) {
        return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).major == major && ((Version) o).minor == minor;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
