// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.filter;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;

/**
 * Common HTTP filters.
 */
public final class Filters {

    private Filters() {
    }

    /**
     * Returns a filter that sends the secret as an OAuth 2.0 bearer token ({@code Authorization: Bearer <token>}).
     * When the answer is 401 and the reference now holds another token (say, a refreshed access token), the
     * request is sent once more with the new token.
     *
     * @param token the reference to the token
     * @return the filter
     */
    public static Filter newBearerTokenAuthFilter(SecretReference<GenericSecret> token) {
        return bearerTokenFilter(token, true);
    }

    /**
     * Returns a filter that sends the secret as an OAuth 2.0 bearer token, and never sends a request again.
     *
     * @param token the reference to the token
     * @return the filter
     */
    public static Filter newBearerTokenAuthFilterWithoutRetry(SecretReference<GenericSecret> token) {
        return bearerTokenFilter(token, false);
    }

    private static Filter bearerTokenFilter(SecretReference<GenericSecret> reference, boolean retry) {
        return (context, request, next) -> {
            final String token;
            try {
                token = reference.get().revealAsUtf8(String::new);
            } catch (NoSuchSecretException e) {
                return Response.newResponsePromise(new Response(Status.UNAUTHORIZED).setCause(e));
            }
            request.getHeaders().put("Authorization", "Bearer " + token);
            return next.handle(context, request).thenAsync(response -> {
                if (!retry || response.getStatus() == null
                        || response.getStatus().getCode() != Status.UNAUTHORIZED.getCode()) {
                    return Response.newResponsePromise(response);
                }
                final String fresh;
                try {
                    fresh = reference.get().revealAsUtf8(String::new);
                } catch (NoSuchSecretException e) {
                    return Response.newResponsePromise(response);
                }
                if (fresh.equals(token)) {
                    return Response.newResponsePromise(response);
                }
                response.close();
                request.getHeaders().put("Authorization", "Bearer " + fresh);
                return next.handle(context, request);
            });
        };
    }
}
