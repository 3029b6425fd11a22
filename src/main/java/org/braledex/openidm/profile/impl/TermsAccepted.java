/*
 * Reads and updates a managed object's accepted terms and conditions. Both read and update resolve
 * the managed path with managedRoute, load the object with its metadata, and then delegate to a
 * MetaService behaviour chosen by the path's parent. For a read, the behaviour extracts the
 * acceptance. For an update, it applies the change using the request's revision and content.
 * Creating through this route is always refused.
 */
package org.braledex.openidm.profile.impl;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateNotSupportedException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.profile.api.TermsAcceptedApiDescription;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.openidm.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A {@link RequestHandler} for {@code profile/managed/{objectType}/{id}/termsAccepted}.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Profile Terms Accepted")
@RouterPrefix(value = TermsAccepted.ROUTER_PATH)
@Component(name = TermsAccepted.PID, service = RequestHandler.class)
public class TermsAccepted extends AbstractProfileHandler implements RequestHandler {

    /**
     * The PID of the TermsAccepted class.
     */
    static final String PID = "org.braledex.openidm.profile.termsaccepted";
    /**
     * The path where the TermsAccepted class will be mounted.
     */
    static final String ROUTER_PATH = "profile/managed/{objectType}/{id}/termsAccepted";
    /**
     * A standard ResourceException indicating that accepted terms and conditions are not supported.
     */
    private static final ResourceException TERMS_ACCEPTED_NOT_SUPPORTED = new BadRequestException("Accepted Terms and Conditions is not supported for this object");

    /**
     * Dependency injection constructor for this RequestHandler.
     * @param connectionFactory for underlying repository access
     * @param metaService to get metadata information
     */
    @Activate
    public TermsAccepted(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)")
                         ConnectionFactory connectionFactory, @Reference MetaService metaService) {
        // Passes the terms-accepted API description to the base class with the router-bound
        // connection factory and the metadata service used by the read and update handlers.
        super(connectionFactory, metaService, TermsAcceptedApiDescription.build());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest createRequest) {
        // Creation is rejected outright with a CreateNotSupportedException carrying an empty
        // message, whatever the request holds.
        return Promises.newExceptionPromise(new CreateNotSupportedException(""));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest readRequest) {
        // When the retrieval behaviour finds nothing, the read fails with a BadRequestException,
        // so clients see a bad-request error here rather than the not-supported error that the
        // create-date and login-count handlers return.
        return managedRoute(context).thenAsync(resourcePath ->
                readObjectWithMeta(context, resourcePath).thenAsync(value ->
                    metaService.getRetrieveTermsAndConditionsAcceptedBehaviorFor(resourcePath.parent())
                            .retrieveTermsAndConditions(value).map(this::toResourceResponse).map(Promises::newResultPromise)
                            .orElseGet(() -> Promises.newExceptionPromise(TERMS_ACCEPTED_NOT_SUPPORTED))));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest updateRequest) {
        // The current object is read first so the update behaviour gets the existing value
        // alongside the new content, the path's leaf and the caller's revision. The promise it
        // returns is mapped straight to a resource response, so any failure it signals passes
        // through unchanged.
        return managedRoute(context).thenAsync(resourcePath ->
                readObjectWithMeta(context, resourcePath).thenAsync(value ->
                    metaService.getUpdateTermsAndConditionsBehaviorFor(resourcePath.parent())
                            .updateTermsAndConditions(context, resourcePath.leaf(), updateRequest.getRevision(), value, updateRequest.getContent())
                            .then(this::toResourceResponse)));
    }
}
