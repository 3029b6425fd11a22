/*
 * Reports how complete a managed object's profile is compared with the schema for its type. A read
 * resolves the managed resource path and looks up the schema for that path through the
 * SchemaService. It then reads the stored object over a router connection and passes both JSON
 * documents to ProfileUtil.calculateProfileCompleteness. The response carries the path as its id,
 * the stored object's revision and the computed completeness document as content.
 */
package org.braledex.openidm.profile.impl;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.profile.api.ProfileCompletenessApiDescription;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A {@link RequestHandler} for {@code profile/managed/{objectType}/{id}/completeness}.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Profile Completeness")
@RouterPrefix(value =  ProfileCompleteness.ROUTER_PATH)
@Component(name = ProfileCompleteness.PID, service = RequestHandler.class)
public class ProfileCompleteness extends AbstractProfileHandler implements RequestHandler {

    static final String PID = "org.braledex.openidm.profile.completeness";
    /**
     * Route template this handler is mounted at; only the trailing segment distinguishes it from
     * the other profile handlers under the same prefix.
     */
    static final String ROUTER_PATH = "profile/managed/{objectType}/{id}/completeness";
    /**
     * Supplies the schema for the managed object's type; without a schema there is nothing to
     * measure completeness against.
     */
    private final SchemaService schemaService;

    /**
     * Dependency injection constructor for this RequestHandler.
     * @param connectionFactory for underlying repository access
     * @param metaService to get metadata information
     * @param schemaService to get the schema of the managed object type
     */
    @Activate
    public ProfileCompleteness(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)") ConnectionFactory connectionFactory,
            @Reference MetaService metaService, @Reference SchemaService schemaService) {
        super(connectionFactory, metaService, ProfileCompletenessApiDescription.build());
        this.schemaService = schemaService;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // If getSchema finds nothing, the read fails with NotFoundException naming the path's
        // parent, and no object is read. Otherwise the object is fetched with a plain read request
        // rather than readObjectWithMeta, and the reply's revision is taken from that read, so it
        // matches the version that was measured.
        return managedRoute(context).thenAsync(resourcePath ->
                schemaService.getSchema(resourcePath)
                        .map(Schema::asJsonValue)
                        .map(schema -> connectionFactory.getConnectionAsync().thenAsync(connection ->
                                connection.readAsync(context, Requests.newReadRequest(resourcePath)))
                                        .then(resourceResponse ->
                                                Responses.newResourceResponse(resourcePath.toString(), resourceResponse.getRevision(),
                                                        ProfileUtil.calculateProfileCompleteness(resourceResponse.getContent(), schema))))
                        .orElseGet(() -> Promises.newExceptionPromise(new NotFoundException("Schema does not exist for " + resourcePath.parent()))));
    }
}
