/*
 * Exposes a managed object's login count for reading and lets callers raise it with an action.
 * Both paths start from the resource path given by managedRoute and pick a behaviour from the
 * MetaService keyed by that path's parent. Reading loads the object with its metadata first and
 * extracts the count from it. Incrementing skips that read and hands the context and the path's
 * leaf straight to the increment behaviour. Reads whose behaviour returns nothing fail as not
 * supported, and unknown actions fail as bad requests.
 */
package org.braledex.openidm.profile.impl;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.profile.api.LoginCountApiDescription;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.openidm.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A {@link RequestHandler} for {@code profile/managed/{objectType}/{id}/loginCount}.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Profile Login Count")
@RouterPrefix(value = LoginCount.ROUTER_PATH)
@Component(name = LoginCount.PID, service = RequestHandler.class)
public class LoginCount extends AbstractProfileHandler implements RequestHandler {

    /**
     * The PID of the LoginCount class.
     */
    static final String PID = "org.braledex.openidm.profile.logincount";
    /**
     * The path where the LoginCount class will be mounted.
     */
    static final String ROUTER_PATH = "profile/managed/{objectType}/{id}/loginCount";
    /**
     * The increment action.
     */
    public static final String INCREMENT_ACTION = "increment";
    /**
     * A standard ResourceException indicating that login count is not supported.
     */
    private static final ResourceException LOGIN_COUNT_NOT_SUPPORTED =
            new NotSupportedException("Login count is not supported for this object");

    /**
     * Dependency injection constructor for this RequestHandler.
     * @param connectionFactory for underlying repository access
     * @param metaService to get metadata information
     */
    @Activate
    public LoginCount(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)") ConnectionFactory connectionFactory,
            @Reference MetaService metaService) {
        // Passes the login-count API description to the base class with the router-bound
        // connection factory and the metadata service used by both handlers below.
        super(connectionFactory, metaService, LoginCountApiDescription.build());
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // The action name is compared exactly and case-sensitively, so only "increment" is
        // accepted; "Increment" or a null action falls through to the rejection below.
        if (INCREMENT_ACTION.equals(request.getAction())) {
            // No read happens before incrementing. The increment behaviour receives the path's
            // leaf, and whatever value its promise yields becomes the body of the action response.
            return managedRoute(context)
                    .thenAsync(resourcePath ->
                            metaService.getIncrementLoginCountBehaviorFor(resourcePath.parent())
                                    .incrementLoginCount(context, resourcePath.leaf())
                                    .then(value -> Responses.newActionResponse(value)));
        }
        // Any other action fails with a bad request that names it; for a null action the message
        // reads "null is not recognized." because string concatenation renders null that way.
        return Promises.newExceptionPromise(new BadRequestException(request.getAction() + " is not recognized."));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // The object is read with its metadata before the retrieval behaviour is consulted. An
        // empty result from that behaviour fails the read with the shared
        // LOGIN_COUNT_NOT_SUPPORTED exception.
        return managedRoute(context).thenAsync(resourcePath ->
                readObjectWithMeta(context, resourcePath).thenAsync(value ->
                        metaService.getRetrieveLoginCountBehaviorFor(resourcePath.parent())
                                .retrieveLoginCount(value)
                                .map(this::toResourceResponse).map(Promises::newResultPromise)
                                .orElseGet(() -> Promises.newExceptionPromise(LOGIN_COUNT_NOT_SUPPORTED))));
    }
}
