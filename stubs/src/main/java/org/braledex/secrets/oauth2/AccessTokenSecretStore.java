// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.oauth2;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A secret store holding an OAuth 2.0 access token for one purpose. The token is fetched from the token endpoint
 * when first asked for, kept while it is valid, and fetched again shortly before it expires.
 */
public final class AccessTokenSecretStore implements SecretStore {

    /** Tokens are renewed this long before they expire. */
    private static final Duration EXPIRY_MARGIN = Duration.ofSeconds(10);

    private final Handler handler;
    private final URI tokenEndpoint;
    private final GrantTypeHandler grantTypeHandler;
    private final Purpose<GenericSecret> purpose;
    private final Clock clock;
    private final String clientId;
    private final SecretReference<GenericSecret> clientSecret;
    private GenericSecret token;

    private AccessTokenSecretStore(Builder builder) {
        this.handler = builder.handler;
        this.tokenEndpoint = builder.tokenEndpoint;
        this.grantTypeHandler = builder.grantTypeHandler;
        this.purpose = builder.purpose;
        this.clock = builder.clock;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getActive(Purpose<S> wanted) {
        if (!purpose.equals(wanted)) {
            return Promises.newExceptionPromise(new NoSuchSecretException("This store only holds " + purpose));
        }
        try {
            return Promises.newResultPromise(wanted.getSecretType().cast(currentToken()));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> wanted, String name) {
        return getActive(wanted).thenAsync(secret -> secret.getStableId().equals(name)
                ? Promises.newResultPromise(secret)
                : Promises.newExceptionPromise(new NoSuchSecretException("No access token named " + name)));
    }

    private synchronized GenericSecret currentToken() throws NoSuchSecretException {
        final Instant now = clock.instant();
        if (token == null || token.getExpiryTime().map(expiry -> !now.plus(EXPIRY_MARGIN).isBefore(expiry))
                .orElse(false)) {
            token = requestToken(now);
        }
        return token;
    }

    private GenericSecret requestToken(Instant now) throws NoSuchSecretException {
        final Form form = new Form();
        grantTypeHandler.addGrantParameters(form);
        if (clientId != null) {
            form.putSingle("client_id", clientId);
            form.putSingle("client_secret", clientSecret.get().revealAsUtf8(String::new));
        }
        final Request request = new Request().setUri(tokenEndpoint);
        request.getHeaders().put("Accept", "application/json");
        form.toRequestEntity(request);
        final Response response;
        try {
            response = handler.handle(new RootContext(), request).getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NoSuchSecretException("Interrupted while requesting an access token", e);
        } finally {
            request.close();
        }
        try (Response answer = response) {
            if (answer.getStatus() == null || !answer.getStatus().isSuccessful()) {
                throw new NoSuchSecretException("Token endpoint " + tokenEndpoint + " answered "
                        + answer.getStatus() + ": " + answer.getEntity().getString(), answer.getCause());
            }
            final Object json = answer.getEntity().getJson();
            final Object accessToken = json instanceof Map ? ((Map<?, ?>) json).get("access_token") : null;
            if (!(accessToken instanceof String)) {
                throw new NoSuchSecretException("Token endpoint " + tokenEndpoint + " gave no access_token");
            }
            final Object expiresIn = ((Map<?, ?>) json).get("expires_in");
            final Instant expiry = expiresIn instanceof Number
                    ? now.plusSeconds(((Number) expiresIn).longValue())
                    : expiresIn instanceof String ? now.plusSeconds(Long.parseLong((String) expiresIn)) : null;
            return GenericSecret.secret(UUID.randomUUID().toString(),
                    ((String) accessToken).getBytes(java.nio.charset.StandardCharsets.UTF_8), expiry);
        } catch (IOException | NumberFormatException e) {
            throw new NoSuchSecretException("Token endpoint " + tokenEndpoint + " gave an invalid answer", e);
        }
    }

    /** Builds an {@link AccessTokenSecretStore}. */
    public static final class Builder {
        private Handler handler;
        private URI tokenEndpoint;
        private GrantTypeHandler grantTypeHandler;
        private Purpose<GenericSecret> purpose;
        private Clock clock = Clock.systemUTC();
        private String clientId;
        private SecretReference<GenericSecret> clientSecret;

        private Builder() {
        }

        /**
         * Sets the HTTP handler that sends the token requests.
         *
         * @param handler the handler
         * @return this
         */
        public Builder withHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder withTokenEndpoint(URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        /**
         * Sets the grant used to get a token.
         *
         * @param grantTypeHandler the grant
         * @return this
         */
        public Builder withInitialGrantTypeHandler(GrantTypeHandler grantTypeHandler) {
            this.grantTypeHandler = grantTypeHandler;
            return this;
        }

        /**
         * Sets the purpose the store answers for.
         *
         * @param purpose the purpose
         * @return this
         */
        public Builder forPurpose(Purpose<GenericSecret> purpose) {
            this.purpose = purpose;
            return this;
        }

        public Builder withClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Authenticates the client by posting its id and secret in the token request body
         * ({@code client_secret_post}).
         *
         * @param clientId the client id
         * @param clientSecret the client secret
         * @return this
         */
        public Builder withClientSecretPostAuth(String clientId, SecretReference<GenericSecret> clientSecret) {
            this.clientId = Objects.requireNonNull(clientId, "clientId");
            this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret");
            return this;
        }

        public AccessTokenSecretStore build() {
            Objects.requireNonNull(handler, "handler");
            Objects.requireNonNull(tokenEndpoint, "tokenEndpoint");
            Objects.requireNonNull(grantTypeHandler, "grantTypeHandler");
            Objects.requireNonNull(purpose, "purpose");
            return new AccessTokenSecretStore(this);
        }
    }
}
