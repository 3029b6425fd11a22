// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.credentials;

import java.util.Objects;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.json.CredentialsJsonMapper;

/**
 * A principal and its secret (such as a user name and password), resolved when asked for, so that rotated secrets
 * are followed.
 *
 * @param <T> the type of the secret
 */
public final class CredentialPair<T extends Secret> {

    /** Resolves both halves at once. */
    private interface Resolver<T extends Secret> {
        Credentials<T> resolve() throws NoSuchSecretException;
    }

    /**
     * A resolved principal and secret.
     *
     * @param <T> the type of the secret
     */
    public static final class Credentials<T extends Secret> {
        private final String principal;
        private final T secret;

        public Credentials(String principal, T secret) {
            this.principal = principal;
            this.secret = secret;
        }

        public String getPrincipal() {
            return principal;
        }

        public T getSecret() {
            return secret;
        }
    }

    private final Resolver<T> resolver;

    private CredentialPair(Resolver<T> resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns a pair read from one secret holding both halves as JSON.
     *
     * @param reference the secret holding the JSON
     * @param mapper where the principal and the secret are in the JSON
     * @return the pair
     */
    public static CredentialPair<GenericSecret> credentialPair(SecretReference<GenericSecret> reference,
            CredentialsJsonMapper mapper) {
        Objects.requireNonNull(reference);
        Objects.requireNonNull(mapper);
        return new CredentialPair<>(() -> mapper.map(reference.get()));
    }

    /**
     * Returns a pair of a fixed principal and a secret.
     *
     * @param principal the principal
     * @param secret the secret
     * @param <T> the type of the secret
     * @return the pair
     */
    public static <T extends Secret> CredentialPair<T> fixedPrincipalCredentialPair(String principal,
            SecretReference<T> secret) {
        Objects.requireNonNull(principal);
        Objects.requireNonNull(secret);
        return new CredentialPair<>(() -> new Credentials<>(principal, secret.get()));
    }

    /**
     * Resolves the pair.
     *
     * @return the principal and the secret as they are now
     * @throws NoSuchSecretException if the secret cannot be found or read
     */
    public Credentials<T> get() throws NoSuchSecretException {
        return resolver.resolve();
    }
}
