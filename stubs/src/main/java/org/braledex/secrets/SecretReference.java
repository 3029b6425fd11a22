// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import java.util.Objects;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A handle on a secret: either a fixed secret, or the active secret of a purpose, looked up each time.
 *
 * @param <T> the type of secret
 */
public final class SecretReference<T extends Secret> {

    private final T constant;
    private final SecretsProvider provider;
    private final Purpose<T> purpose;

    private SecretReference(T constant, SecretsProvider provider, Purpose<T> purpose) {
        this.constant = constant;
        this.provider = provider;
        this.purpose = purpose;
    }

    /**
     * Returns a reference that always gives the same secret.
     *
     * @param secret the secret
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> constant(T secret) {
        return new SecretReference<>(Objects.requireNonNull(secret, "secret"), null, null);
    }

    /**
     * Returns a reference to the active secret of a purpose.
     *
     * @param provider the provider to ask
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> active(SecretsProvider provider, Purpose<T> purpose) {
        return new SecretReference<>(null, Objects.requireNonNull(provider), Objects.requireNonNull(purpose));
    }

    /**
     * Returns the secret, waiting for the lookup.
     *
     * @return the secret
     * @throws NoSuchSecretException if there is no secret (or the lookup was interrupted)
     */
    public T get() throws NoSuchSecretException {
        try {
            return getAsync().getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NoSuchSecretException("Interrupted while looking up secret for " + purpose, e);
        }
    }

    /**
     * Returns the secret.
     *
     * @return a promise of the secret
     */
    public Promise<T, NoSuchSecretException> getAsync() {
        return constant != null ? Promises.newResultPromise(constant) : provider.getActiveSecret(purpose);
    }

    @Override
    public String toString() {
        return constant != null ? "SecretReference[constant]" : "SecretReference[" + purpose + "]";
    }
}
