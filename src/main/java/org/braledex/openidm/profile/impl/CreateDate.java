/*
 * Serves reads of a managed object's creation date under the profile route. The handler resolves
 * the request to a managed resource path with managedRoute and reads that object through
 * readObjectWithMeta. It then asks the MetaService for the create-date retrieval behaviour
 * registered for the path's parent. A value from that behaviour becomes the resource response, and
 * no value makes the read fail as not supported. Reading is the only operation this class
 * overrides.
 */
package org.braledex.openidm.profile.impl;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.profile.api.CreateDateApiDescription;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.openidm.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A {@link RequestHandler} for {@code profile/managed/{objectType}/{id}/createDate}.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Profile Create Date")
@RouterPrefix(value = CreateDate.ROUTER_PATH)
@Component(name = CreateDate.PID, service = RequestHandler.class)
public class CreateDate extends AbstractProfileHandler implements RequestHandler {

    /**
     * The PID of the CreateDate class.
     */
    static final String PID = "org.braledex.openidm.profile.createdate";
    /**
     * The path where the CreateDate class will be mounted.
     */
    static final String ROUTER_PATH = "profile/managed/{objectType}/{id}/createDate";
    /**
     * A standard ResourceException indicating that create date is not supported.
     */
    private static final ResourceException CREATE_DATE_NOT_SUPPORTED =
            new NotSupportedException("Create date is not supported for this object");

    /**
     * Dependency injection constructor for this RequestHandler.
     *
     * @param connectionFactory for underlying repository access
     * @param metaService to get metadata information
     */
    @Activate
    public CreateDate(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)") ConnectionFactory connectionFactory,
            @Reference MetaService metaService) {
        // The description from CreateDateApiDescription goes to the base class together with the
        // repository connection and metadata service, which the inherited helpers and the
        // metaService field rely on.
        super(connectionFactory, metaService, CreateDateApiDescription.build());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // Each step runs only after the previous promise resolves, because the object must be read
        // before the behaviour can inspect it. The behaviour is looked up by
        // resourcePath.parent(), so one rule applies to every object under the same parent path.
        // An empty result becomes a failed promise rather than an empty response.
        return managedRoute(context).thenAsync(resourcePath ->
                readObjectWithMeta(context, resourcePath).thenAsync(value ->
                        metaService.getRetrieveCreateDateBehaviorFor(resourcePath.parent())
                                .retrieveCreateDate(value)
                                .map(this::toResourceResponse).map(Promises::newResultPromise)
                                .orElseGet(() -> Promises.newExceptionPromise(CREATE_DATE_NOT_SUPPORTED))));
    }
}
