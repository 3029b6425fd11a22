// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.keys;

import java.security.Key;
import java.time.Instant;
import java.util.Objects;

import org.braledex.secrets.Secret;

/**
 * A secret that is a cryptographic key.
 */
public class CryptoKey extends Secret {

    private final Key key;

    /**
     * Creates a key secret.
     *
     * @param stableId the stable id (such as the key alias)
     * @param key the key
     * @param expiryTime when it stops being valid, or {@code null} for never
     */
    public CryptoKey(String stableId, Key key, Instant expiryTime) {
        super(stableId, expiryTime);
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Exports the key.
     *
     * @param format the format
     * @return the key
     */
    public Key export(KeyFormatRaw format) {
        return key;
    }
}
