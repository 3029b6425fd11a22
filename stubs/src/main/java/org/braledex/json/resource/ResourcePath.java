// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The path of a resource: an immutable list of segments such as {@code managed}, {@code user}, {@code 42}.
 * Segments are held decoded; the string form joins them with {@code /} and percent-encodes each segment, so that
 * a segment may itself hold a {@code /}. Leading and trailing slashes of a parsed path are ignored.
 */
public final class ResourcePath implements Comparable<ResourcePath> {

    private static final ResourcePath EMPTY = new ResourcePath(Collections.emptyList());
    private static final String HEX = "0123456789ABCDEF";

    private final List<String> segments;

    /**
     * Creates a path from decoded segments.
     *
     * @param segments the segments, none of them {@code null}
     */
    public ResourcePath(String... segments) {
        this(Arrays.asList(segments.clone()));
    }

    private ResourcePath(List<String> segments) {
        for (String segment : segments) {
            if (segment == null) {
                throw new IllegalArgumentException("A resource path segment must not be null");
            }
        }
        this.segments = Collections.unmodifiableList(segments);
    }

    /** Returns the empty path. */
    public static ResourcePath empty() {
        return EMPTY;
    }

    /**
     * Parses a path whose segments are percent-encoded and separated by {@code /}.
     *
     * @param path the path, such as {@code "managed/user/42"} or {@code "/repo/locks"}
     * @return the path
     * @throws IllegalArgumentException if a segment is badly encoded
     */
    public static ResourcePath valueOf(String path) {
        if (path == null) {
            throw new IllegalArgumentException("A resource path must not be null");
        }
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        if (start == end) {
            return EMPTY;
        }
        List<String> segments = new ArrayList<>();
        for (String encoded : path.substring(start, end).split("/", -1)) {
            if (encoded.isEmpty()) {
                throw new IllegalArgumentException("Empty segment in resource path '" + path + "'");
            }
            segments.add(decode(encoded));
        }
        return new ResourcePath(segments);
    }

    /**
     * Same as {@link #valueOf(String)}.
     *
     * @param path the encoded path
     * @return the path
     */
    public static ResourcePath resourcePath(String path) {
        return valueOf(path);
    }

    /** Returns the number of segments. */
    public int size() {
        return segments.size();
    }

    /** Returns whether this path has no segments. */
    public boolean isEmpty() {
        return segments.isEmpty();
    }

    /**
     * Returns a decoded segment.
     *
     * @param index the index of the segment
     * @return the segment
     */
    public String get(int index) {
        return segments.get(index);
    }

    /** Returns the last segment, decoded, or {@code null} if this path is empty. */
    public String leaf() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /** Returns this path without its last segment, or {@code null} if this path is empty. */
    public ResourcePath parent() {
        return segments.isEmpty() ? null : subSequence(0, segments.size() - 1);
    }

    /**
     * Returns this path with one more segment.
     *
     * @param segment the decoded segment to add
     * @return the child path
     */
    public ResourcePath child(String segment) {
        List<String> child = new ArrayList<>(segments);
        child.add(segment);
        return new ResourcePath(child);
    }

    /**
     * Returns this path followed by the segments of another.
     *
     * @param suffix the path to append
     * @return the joined path
     */
    public ResourcePath concat(ResourcePath suffix) {
        if (suffix.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return suffix;
        }
        List<String> joined = new ArrayList<>(segments);
        joined.addAll(suffix.segments);
        return new ResourcePath(joined);
    }

    /**
     * Returns this path followed by the segments of an encoded path.
     *
     * @param suffix the encoded path to append
     * @return the joined path
     */
    public ResourcePath concat(String suffix) {
        return concat(valueOf(suffix));
    }

    /**
     * Returns the first segments of this path.
     *
     * @param endIndex the number of segments to keep
     * @return the leading part
     */
    public ResourcePath head(int endIndex) {
        return subSequence(0, endIndex);
    }

    /**
     * Returns this path without its first segments.
     *
     * @param beginIndex the number of segments to drop
     * @return the trailing part
     */
    public ResourcePath tail(int beginIndex) {
        return subSequence(beginIndex, segments.size());
    }

    /**
     * Returns the segments from {@code beginIndex} (inclusive) to {@code endIndex} (exclusive).
     *
     * @param beginIndex the first segment to keep
     * @param endIndex the end of the part to keep
     * @return the part
     */
    public ResourcePath subSequence(int beginIndex, int endIndex) {
        if (beginIndex == 0 && endIndex == segments.size()) {
            return this;
        }
        return new ResourcePath(new ArrayList<>(segments.subList(beginIndex, endIndex)));
    }

    /**
     * Returns whether this path begins with all the segments of the given one.
     *
     * @param prefix the prefix
     * @return whether this path starts with it
     */
    public boolean startsWith(ResourcePath prefix) {
        return prefix.size() <= size() && segments.subList(0, prefix.size()).equals(prefix.segments);
    }

    /**
     * Returns whether this path begins with all the segments of the given encoded path.
     *
     * @param prefix the encoded prefix
     * @return whether this path starts with it
     */
    public boolean startsWith(String prefix) {
        return startsWith(valueOf(prefix));
    }

    /** Compares segment by segment; a path sorts after its own prefixes. */
    @Override
    public int compareTo(ResourcePath other) {
        int common = Math.min(size(), other.size());
        for (int i = 0; i < common; i++) {
            int result = segments.get(i).compareTo(other.segments.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(size(), other.size());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ResourcePath && segments.equals(((ResourcePath) o).segments));
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    /** Returns the encoded path, segments separated by {@code /}, without leading or trailing slash. */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            encode(segment, builder);
        }
        return builder.toString();
    }

    /** Percent-encodes every character that may not appear as such in a URI path segment. */
    private static void encode(String segment, StringBuilder builder) {
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (isSegmentChar(c)) {
                builder.append((char) c);
            } else {
                builder.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
    }

    /** Unreserved, sub-delims, ':' and '@' (RFC 3986 pchar), and the braces of route templates. */
    private static boolean isSegmentChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "-._~!$&'()*+,;=:@{}".indexOf(c) >= 0;
    }

    private static String decode(String encoded) {
        if (encoded.indexOf('%') < 0) {
            return encoded;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '%') {
                if (i + 2 >= encoded.length()) {
                    throw new IllegalArgumentException("Bad percent-encoding in path segment '" + encoded + "'");
                }
                int high = Character.digit(encoded.charAt(i + 1), 16);
                int low = Character.digit(encoded.charAt(i + 2), 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException("Bad percent-encoding in path segment '" + encoded + "'");
                }
                bytes.write((high << 4) | low);
                i += 2;
            } else {
                int codePoint = encoded.codePointAt(i);
                byte[] raw = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                bytes.write(raw, 0, raw.length);
                i += Character.charCount(codePoint) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
