// Stand-in for the maker's library org.braledex.util.encode: only the members this program calls.
package org.braledex.util.encode;

/** Standard Base64 (RFC 4648) encoding and decoding. */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] content) {
        return java.util.Base64.getEncoder().encodeToString(content);
    }

    /** Decodes Base64 bytes, ignoring line breaks; returns null when they are not valid Base64. */
    public static byte[] decode(byte[] content) {
        if (content == null) {
            return null;
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
