// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core.crypto;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.braledex.json.JsonValue;

/**
 * Hashes values with a random salt. A hash is stored as
 * {@code {"$crypto": {"type": "salted-hash", "value": {"algorithm": ..., "salt": ..., "data": ...}}}}, salt and
 * data in Base64.
 */
public class CryptoService {

    private static final String CRYPTO = "$crypto";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String SALTED_HASH = "salted-hash";
    private static final String ALGORITHM = "algorithm";
    private static final String SALT = "salt";
    private static final String DATA = "data";
    private static final int SALT_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();

    /**
     * Hashes a value with a fresh salt.
     *
     * @param value the value
     * @param algorithm the digest algorithm, such as {@code SHA-256}
     * @return the hash
     * @throws IllegalArgumentException if the algorithm is unknown
     */
    public JsonValue hash(String value, String algorithm) {
        final byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return json(object(field(CRYPTO, object(
                field(TYPE, SALTED_HASH),
                field(VALUE, object(
                        field(ALGORITHM, algorithm),
                        field(SALT, Base64.getEncoder().encodeToString(salt)),
                        field(DATA, Base64.getEncoder().encodeToString(digest(algorithm, salt, value)))))))));
    }

    /**
     * Whether a value is a hash made by {@link #hash}.
     *
     * @param value the value
     * @return whether it is a salted hash
     */
    public boolean isHashed(JsonValue value) {
        return value != null && value.isMap() && value.get(CRYPTO).isMap()
                && SALTED_HASH.equals(value.get(CRYPTO).get(TYPE).asString())
                && value.get(CRYPTO).get(VALUE).isMap();
    }

    private static byte[] digest(String algorithm, byte[] salt, String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(salt);
            return digest.digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown hash algorithm " + algorithm, e);
        }
    }
}
