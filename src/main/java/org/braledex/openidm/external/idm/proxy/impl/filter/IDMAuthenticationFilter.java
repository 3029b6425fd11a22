package org.braledex.openidm.external.idm.proxy.impl.filter;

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
 * Signs in to the remote server with its own headers, {@value #HEADER_USERNAME} and {@value #HEADER_PASSWORD}. The
 * password is read from its secret at each request, so that a changed secret is followed.
 */
public class IDMAuthenticationFilter implements Filter {

    static final String HEADER_USERNAME = "X-OpenIDM-Username";
    static final String HEADER_PASSWORD = "X-OpenIDM-Password";

    private final String userName;
    /**
     * Held as a reference, not as the revealed value, so every request reads the current secret.
     */
    private final SecretReference<GenericSecret> password;

    /**
     * Creates the filter.
     *
     * @param userName the user to sign in as
     * @param password the user's password
     */
    public IDMAuthenticationFilter(String userName, SecretReference<GenericSecret> password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        try {
            // Put replaces any value already set for these headers, so the configured user always
            // wins.
            request.getHeaders().put(HEADER_USERNAME, userName);
            // A missing secret answers 401 without calling next, so the request never reaches the
            // remote server.
            request.getHeaders().put(HEADER_PASSWORD, password.get().revealAsUtf8(String::new));
        } catch (NoSuchSecretException e) {
            return Response.newResponsePromise(new Response(Status.UNAUTHORIZED).setCause(e));
        }
        return next.handle(context, request);
    }
}
