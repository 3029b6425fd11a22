// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable JSON pointer (RFC 6901): a path of reference tokens. Its string form has a leading "/" ("/a/b"),
 * and "~" and "/" in tokens are escaped as "~0" and "~1". The empty pointer points at the whole value; it is
 * written "/" and parsed from "" or "/". A leading "/" is optional when parsing ("a/b" is "/a/b").
 */
public final class JsonPointer implements Iterable<String>, Comparable<JsonPointer> {

    private static final JsonPointer EMPTY = new JsonPointer(new String[0], false);

    private final String[] tokens;

    /** The empty pointer. */
    public JsonPointer() {
        this(new String[0], false);
    }

    /** Parses a pointer from its string form. */
    public JsonPointer(String pointer) {
        this(parse(pointer), false);
    }

    /** Builds a pointer from unescaped reference tokens. */
    public JsonPointer(String... tokens) {
        this(tokens.clone(), false);
    }

    private JsonPointer(String[] tokens, boolean unused) {
        for (String token : tokens) {
            if (token == null) {
                throw new NullPointerException("JSON pointer token is null");
            }
        }
        this.tokens = tokens;
    }

    private static String[] parse(String pointer) {
        if (pointer == null || pointer.isEmpty() || pointer.equals("/")) {
            return new String[0];
        }
        String body = pointer.charAt(0) == '/' ? pointer.substring(1) : pointer;
        String[] parts = body.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decode(parts[i]);
        }
        return parts;
    }

    private static String decode(String token) {
        return token.indexOf('~') < 0 ? token : token.replace("~1", "/").replace("~0", "~");
    }

    private static String encode(String token) {
        return token.replace("~", "~0").replace("/", "~1");
    }

    /**
     * Returns the pointer made of the given paths, each parsed as a pointer string, one after another:
     * {@code ptr("a/b", "c")} is "/a/b/c". With no argument, the empty pointer.
     */
    public static JsonPointer ptr(String... pointers) {
        if (pointers == null || pointers.length == 0) {
            return EMPTY;
        }
        if (pointers.length == 1) {
            return new JsonPointer(pointers[0]);
        }
        List<String> all = new ArrayList<>();
        for (String p : pointers) {
            all.addAll(Arrays.asList(parse(p)));
        }
        return new JsonPointer(all.toArray(new String[0]), false);
    }

    public int size() {
        return tokens.length;
    }

    public boolean isEmpty() {
        return tokens.length == 0;
    }

    /** Returns the unescaped token at the index. */
    public String get(int index) {
        return tokens[index];
    }

    /** Returns the last token, or null for the empty pointer. */
    public String leaf() {
        return tokens.length == 0 ? null : tokens[tokens.length - 1];
    }

    /** Returns the pointer without its last token, or null for the empty pointer. */
    public JsonPointer parent() {
        return tokens.length == 0 ? null : new JsonPointer(Arrays.copyOf(tokens, tokens.length - 1), false);
    }

    /** Returns the pointer made of the first {@code count} tokens. */
    public JsonPointer head(int count) {
        return new JsonPointer(Arrays.copyOfRange(tokens, 0, Math.max(0, Math.min(count, tokens.length))), false);
    }

    /** Returns the pointer without its first {@code count} tokens. */
    public JsonPointer tail(int count) {
        return new JsonPointer(Arrays.copyOfRange(tokens, Math.max(0, Math.min(count, tokens.length)), tokens.length),
                false);
    }

    /** Returns the pointer without its first token (the empty pointer stays empty). */
    public JsonPointer relativePointer() {
        return tail(1);
    }

    /** Returns the pointer made of the last {@code count} tokens: {@code /a/b/c} with 1 gives {@code /c}. */
    public JsonPointer relativePointer(int count) {
        return tail(tokens.length - Math.max(0, count));
    }

    public JsonPointer child(String token) {
        String[] t = Arrays.copyOf(tokens, tokens.length + 1);
        t[tokens.length] = token;
        return new JsonPointer(t, false);
    }

    public JsonPointer child(int index) {
        return child(Integer.toString(index));
    }

    public JsonPointer concat(JsonPointer other) {
        if (other == null || other.isEmpty()) {
            return this;
        }
        String[] t = Arrays.copyOf(tokens, tokens.length + other.tokens.length);
        System.arraycopy(other.tokens, 0, t, tokens.length, other.tokens.length);
        return new JsonPointer(t, false);
    }

    /** True when this pointer begins with all the tokens of the other. */
    public boolean startsWith(JsonPointer other) {
        if (other.tokens.length > tokens.length) {
            return false;
        }
        for (int i = 0; i < other.tokens.length; i++) {
            if (!tokens[i].equals(other.tokens[i])) {
                return false;
            }
        }
        return true;
    }

    public List<String> toList() {
        return Collections.unmodifiableList(Arrays.asList(tokens));
    }

    /** Returns the string form, the same as {@link #toString()}. */
    public String getValue() {
        return toString();
    }

    @Override
    public Iterator<String> iterator() {
        return toList().iterator();
    }

    @Override
    public int compareTo(JsonPointer o) {
        int n = Math.min(tokens.length, o.tokens.length);
        for (int i = 0; i < n; i++) {
            int c = tokens[i].compareTo(o.tokens[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(tokens.length, o.tokens.length);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof JsonPointer && Arrays.equals(tokens, ((JsonPointer) o).tokens));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tokens);
    }

    @Override
    public String toString() {
        if (tokens.length == 0) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append('/').append(encode(token));
        }
        return sb.toString();
    }
}
