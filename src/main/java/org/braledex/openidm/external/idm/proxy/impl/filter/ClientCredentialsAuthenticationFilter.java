/*
 * Sends each outbound request on with a bearer token from the OAuth2 client credentials grant,
 * fetching that token through the same next handler. A valid token response is cached in an atomic
 * reference and shared by all requests through this filter instance, so a new token is requested
 * only when the cache is empty or invalid. If the token response has no access token, that
 * response is returned to the caller and the original request is not forwarded.
 */
package org.braledex.openidm.external.idm.proxy.impl.filter;

import java.io.Closeable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.CloseSilentlyFunction;
import org.braledex.util.Closeables;
import org.braledex.util.Strings;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Adds an Authorization: Bearer header to the outbound request,
 * fetching an access token using the OAuth2 client credentials grant.
 */
public final class ClientCredentialsAuthenticationFilter implements Filter {

	static final String CLIENT_ID = "client_id";
    static final String CLIENT_SECRET = "client_secret";
    static final String GRANT_TYPE = "grant_type";
    static final String SCOPE = "scope";
    
    private final ClientCredentialsConfig config;
    /**
     * Holds the most recent token response, whether it succeeded or not; its validity is checked
     * on each use rather than when it is stored.
     */
    private final AtomicReference<TokenResponse> lastTokenResponse = new AtomicReference<>();
    
    public ClientCredentialsAuthenticationFilter(ClientCredentialsConfig config) {
    	this.config = config;
    }
    
	@Override
	public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // A new bearer-token filter is built around next for each call, with the token as a
        // constant secret; because it is the no-retry variant, a rejected token is not refreshed
        // and retried here.
        Function<String, Promise<Response, NeverThrowsException>> handleRequestWithToken = token -> {
            Handler delegate = Handlers.chainOf(next, new Filter[]{Filters.newBearerTokenAuthFilterWithoutRetry(
                    SecretReference.constant(GenericSecret.password(token.toCharArray())))});
            return delegate.handle(context, request);
        };
        // Runtime exceptions thrown while getting the token or handling the request become a 500
        // JSON response.
        return getOrRequestAccessToken(context, next)
                .thenAsync(result -> {
                    TokenResponse tokenResponse = result;
                    // A null access token means the grant failed, so the token response's own
                    // response form is returned instead of calling next.
                    return Optional.ofNullable(tokenResponse.getAccessToken()).map(handleRequestWithToken)
                            .orElseGet(() -> Response.newResponsePromise(tokenResponse.asResponse()));
                })
                .thenCatchRuntimeException(ex -> failureResponse(Status.INTERNAL_SERVER_ERROR,
                        "Unexpected failure obtaining access token", ex));
	}

    private Request newAccessTokenRequest(ClientCredentialsConfig config) {
        Request accessTokenRequest = new Request().setUri(config.getTokenEndpoint());
        Form form = new Form();
        form.add(GRANT_TYPE, "client_credentials");
        form.add(CLIENT_ID, config.getClientId());
        form.add(CLIENT_SECRET, config.getClientSecret());
        // Scopes are joined with the configured delimiter; for example, scopes "read" and "write"
        // with a space delimiter give "read write".
        form.add(SCOPE, Strings.joinAsString(config.getScopeDelimiter(), config.getScope()));
        form.toRequestEntity(accessTokenRequest);
        return accessTokenRequest;
    }

    // Reuses the cached token response while it is valid, otherwise requests and caches a new one.
    private Promise<TokenResponse, NeverThrowsException> getOrRequestAccessToken(Context context, Handler next) {
        // A cached response that fails isValid is treated like an empty cache, and the fresh
        // result replaces it.
        return Optional.ofNullable(lastTokenResponse.get()).filter(TokenResponse::isValid)
                .<Promise<TokenResponse, NeverThrowsException>>map(Promises::newResultPromise)
                .orElseGet(() -> requestAccessToken(context, next).thenOnResult(lastTokenResponse::set).thenAlways(lastTokenResponse::get));
    }

    private Promise<TokenResponse, NeverThrowsException> requestAccessToken(Context context, Handler next) {

        Request tokenRequest = newAccessTokenRequest(config);

        // The token request goes through next, the same chain as the original request; the request
        // is closed once handling completes, and the response is closed after it is parsed.
        return next.handle(context, tokenRequest)
                .thenAlways(Closeables.closeSilentlyAsync(new Closeable[]{tokenRequest}))
                .then(CloseSilentlyFunction.closeSilently(TokenResponse::newTokenResponse));
    }

    /**
     * Builds a JSON body with the status code, the given message and the cause's message as
     * detail.
     */
    private static Response failureResponse(Status status, String message, Throwable cause) {
        return new Response(status).setEntity(JsonValue.json(JsonValue.object(new Map.Entry[]{
                JsonValue.field("code", status.getCode()),
                JsonValue.field("message", message),
                JsonValue.field("detail", cause.getMessage())})));
    }

}
