// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import org.braledex.util.promise.Promise;

/**
 * Keeps secrets and hands them out by purpose.
 */
public interface SecretStore {

    /**
     * Returns the secret to use now for a purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} if there is none
     */
    <S extends Secret> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    /**
     * Returns a secret of a purpose by its stable id (for instance to decrypt with an older key).
     *
     * @param purpose the purpose
     * @param name the stable id
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} if there is none
     */
    <S extends Secret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name);
}
