// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.keys;

import java.security.Key;
import java.time.Instant;

/**
 * A key that encrypts and decrypts data.
 */
public class DataEncryptionKey extends CryptoKey {

    public DataEncryptionKey(String stableId, Key key, Instant expiryTime) {
        super(stableId, key, expiryTime);
    }
}
