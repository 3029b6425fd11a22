// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;

import org.braledex.util.Function;

/**
 * A secret made of bytes, such as a password or token. Its content is only handed out to a function, on a copy
 * that is wiped afterwards.
 */
public class GenericSecret extends Secret {

    private final byte[] value;

    /**
     * Creates a secret.
     *
     * @param stableId the stable id
     * @param value the content (copied)
     * @param expiryTime when it stops being valid, or {@code null} for never
     */
    protected GenericSecret(String stableId, byte[] value, Instant expiryTime) {
        super(stableId, expiryTime);
        this.value = value.clone();
    }

    /**
     * Makes a password secret that never expires. Its stable id is derived from its content.
     *
     * @param password the password (copied)
     * @return the secret
     */
    public static GenericSecret password(char[] password) {
        final byte[] bytes = utf8(password);
        return new GenericSecret(digest(bytes), bytes, null);
    }

    /**
     * Makes a secret from bytes.
     *
     * @param stableId the stable id
     * @param value the content (copied)
     * @param expiryTime when it stops being valid, or {@code null} for never
     * @return the secret
     */
    public static GenericSecret secret(String stableId, byte[] value, Instant expiryTime) {
        return new GenericSecret(stableId, value, expiryTime);
    }

    /**
     * Hands the content, decoded as UTF-8, to a function.
     *
     * @param function what to do with the characters (a copy, wiped afterwards)
     * @param <R> the result type
     * @param <E> the exception the function may throw
     * @return the function's result
     * @throws E from the function
     */
    public <R, E extends Exception> R revealAsUtf8(Function<char[], R, E> function) throws E {
        final CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(value));
        final char[] chars = Arrays.copyOf(buffer.array(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        try {
            return function.apply(chars);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Hands the content to a function.
     *
     * @param function what to do with the bytes (a copy, wiped afterwards)
     * @param <R> the result type
     * @param <E> the exception the function may throw
     * @return the function's result
     * @throws E from the function
     */
    public <R, E extends Exception> R reveal(Function<byte[], R, E> function) throws E {
        final byte[] copy = value.clone();
        try {
            return function.apply(copy);
        } finally {
            Arrays.fill(copy, (byte) 0);
        }
    }

    private static byte[] utf8(char[] chars) {
        final ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        final byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
