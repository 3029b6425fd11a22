// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.keystore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A secret store backed by a Java {@link KeyStore}. Each purpose label maps to a list of key aliases: the first is
 * the active secret, and all of them can be asked for by name. The alias is the stable id of the secret.
 */
public class KeyStoreSecretStore implements SecretStore {

    private final KeyStore keyStore;
    private final char[] password;
    private final Map<String, List<String>> aliases;

    /**
     * Creates the store.
     *
     * @param keyStore the loaded key store
     * @param password the password of its entries
     * @param aliasesByPurposeLabel the aliases of each purpose label, the active one first
     */
    public KeyStoreSecretStore(KeyStore keyStore, char[] password, Map<String, List<String>> aliasesByPurposeLabel) {
        this.keyStore = keyStore;
        this.password = password == null ? null : password.clone();
        final Map<String, List<String>> copy = new LinkedHashMap<>();
        aliasesByPurposeLabel.forEach((label, list) -> copy.put(label, Collections.unmodifiableList(new ArrayList<>(list))));
        this.aliases = Collections.unmodifiableMap(copy);
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        final List<String> list = aliases.get(purpose.getLabel());
        if (list == null || list.isEmpty()) {
            return Promises.newExceptionPromise(new NoSuchSecretException("No alias mapped to purpose " + purpose));
        }
        return load(purpose, list.get(0));
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name) {
        final List<String> list = aliases.get(purpose.getLabel());
        if (list == null || !list.contains(name)) {
            return Promises.newExceptionPromise(
                    new NoSuchSecretException("Alias " + name + " is not mapped to purpose " + purpose));
        }
        return load(purpose, name);
    }

    private <S extends Secret> Promise<S, NoSuchSecretException> load(Purpose<S> purpose, String alias) {
        try {
            final Key key = keyStore.getKey(alias, password);
            if (key == null) {
                return Promises.newExceptionPromise(new NoSuchSecretException("No key with alias " + alias));
            }
            final Certificate certificate = keyStore.getCertificate(alias);
            final PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
            final Instant expiry = certificate instanceof X509Certificate
                    ? ((X509Certificate) certificate).getNotAfter().toInstant() : null;
            final Class<S> type = purpose.getSecretType();
            final Secret secret;
            if (type.isAssignableFrom(SigningKey.class)) {
                secret = new SigningKey(alias, key, publicKey, expiry);
            } else if (type.isAssignableFrom(DataEncryptionKey.class)) {
                secret = new DataEncryptionKey(alias, key, expiry);
            } else if (type.isAssignableFrom(CryptoKey.class)) {
                secret = new CryptoKey(alias, key, expiry);
            } else if (type.isAssignableFrom(GenericSecret.class) && key.getEncoded() != null) {
                secret = GenericSecret.secret(alias, key.getEncoded(), expiry);
            } else {
                return Promises.newExceptionPromise(new NoSuchSecretException(
                        "Key " + alias + " cannot serve as " + type.getSimpleName()));
            }
            return Promises.newResultPromise(type.cast(secret));
        } catch (GeneralSecurityException e) {
            return Promises.newExceptionPromise(new NoSuchSecretException("Cannot read key " + alias, e));
        }
    }
}
