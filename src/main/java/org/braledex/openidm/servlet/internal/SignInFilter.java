package org.braledex.openidm.servlet.internal;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The authentication filter of the servlets beside the API (export, upload): signs the caller in through the
 * {@link SignIn} stand-in, from the {@value SignIn#HEADER_USERNAME} header, and refuses an unknown user.
 */
@Component(name = "org.braledex.openidm.auth.config", service = Filter.class)
public class SignInFilter implements Filter {

    private final SignIn signIn;

    /**
     * Creates the filter.
     *
     * @param signIn the sign-in stand-in
     */
    @Activate
    public SignInFilter(@Reference SignIn signIn) {
        this.signIn = signIn;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        try {
            // Only the first value of the username header is used. The signed-in context replaces
            // the incoming one for the rest of the chain.
            return next.handle(signIn.signIn(context, request.getHeaders().getFirst(SignIn.HEADER_USERNAME)),
                    request);
        } catch (ResourceException e) {
            // A failed sign-in ends the chain, and next is never called. The response carries the
            // exception's code, for example 401 for an unknown user.
            return Response.newResponsePromise(new Response(Status.valueOf(e.getCode())).setCause(e));
        }
    }
}
