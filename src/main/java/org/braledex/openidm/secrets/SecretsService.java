package org.braledex.openidm.secrets;

import java.security.Key;
import java.security.KeyPair;
import java.util.Optional;

import org.braledex.openidm.secrets.config.Secret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.Pair;

/**
 * The server's secrets, as {@code conf/secrets.json} maps them to purposes.
 */
public interface SecretsService {

    /**
     * Returns a key of a purpose by its alias.
     *
     * @param purpose the purpose
     * @param alias the alias (stable id) of the key
     * @return the key, empty when there is none
     */
    Optional<Key> getKey(Purpose<? extends CryptoKey> purpose, String alias);

    /**
     * Returns the key to use now for a purpose.
     *
     * @param purpose the purpose
     * @return the stable id of the key and the key, empty when there is none
     */
    Optional<Pair<String, Key>> getActiveKey(Purpose<? extends CryptoKey> purpose);

    /**
     * Returns a key pair of a purpose by its alias.
     *
     * @param purpose the purpose
     * @param alias the alias of the key pair
     * @return the key pair, empty when there is none
     */
    Optional<KeyPair> getKeyPair(Purpose<? extends SigningKey> purpose, String alias);

    /**
     * Returns the key pair to use now for a purpose.
     *
     * @param purpose the purpose
     * @return the key pair, empty when there is none
     */
    Optional<KeyPair> getActiveKeyPair(Purpose<? extends SigningKey> purpose);

    /** @return the provider answering for the configured secret stores */
    SecretsProvider getSecretsProvider();

    /**
     * Maps a secret in a store of {@code conf/secrets.json}, replacing the mapping of the same secret id.
     *
     * @param storeName the name of the store
     * @param secret the mapping
     */
    void putSecret(String storeName, Secret secret);

    /**
     * Removes the mappings of a secret id from a store of {@code conf/secrets.json}.
     *
     * @param storeName the name of the store
     * @param secretId the secret id
     */
    void removeSecret(String storeName, String secretId);
}
