package org.braledex.openidm.external.idm.proxy.impl.filter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sends a request as it is, relying on the session that the cookies keep, and when the remote server answers 401
 * sends it again with HTTP Basic credentials.
 */
public class BasicAuthFallbackFilter implements Filter {

    private final String userName;
    private final SecretReference<GenericSecret> password;

    /**
     * Creates the filter.
     *
     * @param userName the user to sign in as
     * @param password the user's password
     */
    public BasicAuthFallbackFilter(String userName, SecretReference<GenericSecret> password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return next.handle(context, request).thenAsync(response -> {
            // Any status other than 401, or a response without a status, is returned unchanged
            // without a retry.
            if (response.getStatus() == null || response.getStatus().getCode() != Status.UNAUTHORIZED.getCode()) {
                return Response.newResponsePromise(response);
            }
            final String credentials;
            try {
                // If the password secret cannot be found, the original 401 is returned to the
                // caller.
                credentials = userName + ":" + password.get().revealAsUtf8(String::new);
            } catch (NoSuchSecretException e) {
                return Response.newResponsePromise(response);
            }
            // The 401 response is discarded, so it is closed before the retry.
            response.close();
            // For example, "user:secret" is sent as "Basic dXNlcjpzZWNyZXQ=". put replaces any
            // Authorization header already present.
            request.getHeaders().put("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            // The same request is retried once; a second 401 is returned as it is.
            return next.handle(context, request);
        });
    }
}
