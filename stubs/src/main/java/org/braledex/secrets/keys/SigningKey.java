// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Optional;

/**
 * A key that signs (a private or secret key), with the public key that verifies its signatures when there is one.
 */
public class SigningKey extends CryptoKey {

    private final PublicKey publicKey;

    /**
     * Creates a signing key.
     *
     * @param stableId the stable id
     * @param key the signing key
     * @param publicKey the matching public key, or {@code null}
     * @param expiryTime when it stops being valid, or {@code null} for never
     */
    public SigningKey(String stableId, Key key, PublicKey publicKey, Instant expiryTime) {
        super(stableId, key, expiryTime);
        this.publicKey = publicKey;
    }

    /** @return the public key, if there is one */
    public Optional<PublicKey> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }
}
