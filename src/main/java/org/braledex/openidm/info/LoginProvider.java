/*
 * Serves the singleton info/login endpoint, which describes the authenticated caller of the
 * current request. It takes the security context from the request's context chain and returns its
 * authentication id and authorization map as one JSON resource.
 */
package org.braledex.openidm.info;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newResourceResponse;

import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.info.api.LoginInfoResource;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Component;

/**
 * Calling user information.
 */
@SingletonProvider(
        @Handler(
                id = "loginProvider:0",
                title = "Information",
                description = "Service that provides information about an authenticated account.",
                resourceSchema = @Schema(fromType = LoginInfoResource.class),
                mvccSupported = false))
@Component(name = LoginProvider.NAME)
@RouterPrefix("info/login")
public class LoginProvider implements SingletonResourceProvider {

    static final String NAME = "org.braledex.openidm.info.login";

    // Shared by every request that arrives without a security context; it is returned in a failed
    // promise rather than thrown.
    private static final NotFoundException NO_SECURITY_CONTEXT =
            new NotFoundException("Request does not provide login information.");

    @Read(
            operationDescription = @Operation(
                    description = "Provides authentication and authorization details, for the authenticated caller " +
                                  "(e.g., User).")
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest request) {
        // context.as searches the context chain for a SecurityContext and yields an empty Optional
        // when there is none. In that case the promise fails with NotFoundException instead of
        // returning an empty object. A found context gives a resource with id "login", no
        // revision, and exactly two fields: authenticationId and authorization.
        return context.as(SecurityContext.class)
                .map(security -> newResourceResponse("login", null, json(object(
                        field("authenticationId", security.getAuthenticationId()),
                        field("authorization", security.getAuthorization())))))
                .map(Promises::<ResourceResponse, ResourceException>newResultPromise)
                .orElseGet(() -> Promises.<ResourceResponse, ResourceException>newExceptionPromise(NO_SECURITY_CONTEXT));
    }
}
