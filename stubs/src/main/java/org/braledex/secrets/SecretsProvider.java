// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Finds secrets for purposes in the store set for each purpose ({@link #setActiveStore}). Expired secrets are
 * never handed out.
 */
public class SecretsProvider {

    private final Clock clock;
    private final Map<Purpose<?>, SecretStore> activeStores = new ConcurrentHashMap<>();

    /**
     * Creates a provider.
     *
     * @param clock the clock that decides whether secrets have expired
     */
    public SecretsProvider(Clock clock) {
        this.clock = clock;
    }

    /**
     * Makes a store the one to ask for a purpose.
     *
     * @param store the store
     * @param purpose the purpose
     * @return this
     */
    public SecretsProvider setActiveStore(SecretStore store, Purpose<?> purpose) {
        activeStores.put(purpose, store);
        return this;
    }

    /**
     * Returns the secret to use now for a purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} if there is none
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose) {
        return lookUp(purpose, store -> store.getActive(purpose));
    }

    /**
     * Returns a secret of a purpose by its stable id.
     *
     * @param purpose the purpose
     * @param name the stable id
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} if there is none
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose, String name) {
        return lookUp(purpose, store -> store.getNamed(purpose, name));
    }

    /**
     * Returns a reference that looks up the active secret of a purpose each time it is read, so that it follows
     * rotation and refreshed tokens.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return the reference
     */
    public <S extends Secret> SecretReference<S> createActiveReference(Purpose<S> purpose) {
        return SecretReference.active(this, purpose);
    }

    private <S extends Secret> Promise<S, NoSuchSecretException> lookUp(Purpose<S> purpose,
            AsyncFunction<SecretStore, S, NoSuchSecretException> query) {
        final SecretStore own = activeStores.get(purpose);
        final List<SecretStore> stores = own != null ? List.of(own) : List.of();
        return tryStores(purpose, stores, 0, query);
    }

    private <S extends Secret> Promise<S, NoSuchSecretException> tryStores(Purpose<S> purpose,
            List<SecretStore> stores, int index, AsyncFunction<SecretStore, S, NoSuchSecretException> query) {
        if (index >= stores.size()) {
            return Promises.newExceptionPromise(new NoSuchSecretException("No secret found for purpose " + purpose));
        }
        Promise<? extends S, ? extends NoSuchSecretException> found;
        try {
            found = query.apply(stores.get(index));
        } catch (NoSuchSecretException e) {
            found = Promises.newExceptionPromise(e);
        }
        return found.<S, NoSuchSecretException>thenAsync(secret -> {
                    if (secret == null || secret.isExpired(clock)) {
                        return tryStores(purpose, stores, index + 1, query);
                    }
                    return Promises.newResultPromise(secret);
                }, e -> tryStores(purpose, stores, index + 1, query));
    }
}
