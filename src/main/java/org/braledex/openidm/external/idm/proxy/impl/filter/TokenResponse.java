package org.braledex.openidm.external.idm.proxy.impl.filter;

import java.time.Instant;
import java.util.Map;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;

/**
 * The answer of a token endpoint: its access token and when the token expires, or the failure it reported.
 */
final class TokenResponse {

    private final String accessToken;
    private final Instant expiry;
    /**
     * Exactly one of accessToken and failure is set; expiry can only be set alongside a token.
     */
    private final Response failure;

    private TokenResponse(String accessToken, Instant expiry, Response failure) {
        this.accessToken = accessToken;
        this.expiry = expiry;
        this.failure = failure;
    }

    /**
     * Reads the answer of a token endpoint ({@code {"access_token": ..., "expires_in": <seconds>}}).
     *
     * @param response the answer
     * @return the token, or the failure when the answer holds none
     */
    static TokenResponse newTokenResponse(Response response) {
        try {
            // Only a successful status has its body parsed; a null status counts as unsuccessful.
            final Object json = response.getStatus() != null && response.getStatus().isSuccessful()
                    ? response.getEntity().getJson() : null;
            final Object token = json instanceof Map ? ((Map<?, ?>) json).get("access_token") : null;
            if (token instanceof String) {
                final Object expiresIn = ((Map<?, ?>) json).get("expires_in");
                // Example: expires_in 3600 gives an expiry one hour from now. A missing or
                // non-numeric value leaves expiry null, which isValid treats as never expiring.
                return new TokenResponse((String) token, expiresIn instanceof Number
                        ? Instant.now().plusSeconds(((Number) expiresIn).longValue()) : null, null);
            }
        } catch (java.io.IOException e) {
            return new TokenResponse(null, null, Response.newInternalServerError(e));
        }
        // A successful answer without a string access_token still fails, as 500; an unsuccessful
        // status is kept. Either way the body is copied over as bytes.
        final Response failure = new Response(response.getStatus() != null && !response.getStatus().isSuccessful()
                ? response.getStatus() : Status.INTERNAL_SERVER_ERROR);
        failure.getEntity().setBytes(response.getEntity().getBytes());
        return new TokenResponse(null, null, failure);
    }

    String getAccessToken() {
        return accessToken;
    }

    /** @return whether there is a token which has not expired */
    boolean isValid() {
        return accessToken != null && (expiry == null || Instant.now().isBefore(expiry));
    }

    /** @return the token endpoint's failure, as an answer to send back */
    Response asResponse() {
        return failure;
    }
}
