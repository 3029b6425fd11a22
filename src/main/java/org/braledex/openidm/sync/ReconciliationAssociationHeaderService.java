package org.braledex.openidm.sync;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates recon association header resource queries in to a specific repo query based upon the
 * given {@link QueryRequest}
 *
 */
@Component(
        name = ReconciliationAssociationHeaderService.PID,
        service =  CollectionResourceProvider.class,
        reference = {
                @Reference(name = "ref_ReconciliationAssociationHeaderService_RepoService",
                        service = RouteService.class,
                        target = "(openidm.router.prefix=repo/*)"
                        )
        })
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Association Header Service")
@RouterPrefix("recon/assoc")
@CollectionProvider(
        details = @Handler(
                id = "reconciliationAssociationHeader:0",
                title = "Reconciliation Association Header",
                description = "Provides reconciliation ids for which association entry state is available.",
                resourceSchema = @Schema(fromType = ReconAssociationHeader.class),
                mvccSupported = false
        )
)
public class ReconciliationAssociationHeaderService implements CollectionResourceProvider {
    // Shared by the class; static so it is created once rather than per instance.
    static final Logger logger = LoggerFactory.getLogger(ReconciliationAssociationHeaderService.class);

    // Used as the component name, so configuration bound to the service is keyed by this value.
    static final String PID = "org.braledex.openidm.recon.assoc.header";

    // Injected Configuration
    /** Used to query the repo */
    private final ConnectionFactory connectionFactory;

    // The constructor receives the router connection factory, selected by component name, so repo
    // calls go through the internal router instead of a direct repo connection.
    @Activate
    public ReconciliationAssociationHeaderService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                                          ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Reads an association header.
     * The returned ResourceResponse will contain the header data retrieved from the repo.
     *
     * @param context context of request chain
     * @param resourceId id of resource to read
     * @param request request containing parameters
     * @return promise of {@link ResourceResponse}
     */
    @Read(operationDescription = @Operation(
            description = "Reads a recon association header, identified by recon id."
    ))
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        // The request is copied before its path is changed, so the caller's request object keeps
        // its original resource path.
        ReadRequest readRequest = Requests.copyOfReadRequest(request);
        // The requested id is appended under the repo header path, mapping recon/assoc/{id} onto
        // the stored header with that id.
        readRequest.setResourcePath(ReconAssociationPersistence.REPO_ASSOC_HEADER_PATH.child(resourceId));

        // The connection is obtained asynchronously and the read chained onto it, so a failure
        // from either step surfaces through the returned promise.
        return connectionFactory.getConnectionAsync()
                .thenAsync(conn -> conn.readAsync(context, readRequest));

    }

    /**
     * Query for recons that have association state stored.
     * The returned QueryResponse is the result of the corresponding repo query.
     *
     * @param context context of request chain
     * @param request request containing parameters
     * @param handler handler receiving the query results
     * @return promise of {@link QueryResponse}
     */
    @Queries({
            @Query(
                    operationDescription = @Operation(description = "Queries recons for which association state is available."),
                    type = QueryType.FILTER
            )
    })
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Only filter queries are declared for this endpoint; a query id or expression request
        // carries no filter and is rejected before any repo call is made.
        if (request.getQueryFilter() == null) {
            return new NotSupportedException("Only queryFilters are supported").asPromise();
        }

        // As with reads, a copy is retargeted so the incoming request is left unchanged.
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        // The whole header collection is queried; the filter from the original request narrows the
        // results, and the handler passed in receives each match.
        queryRequest.setResourcePath(ReconAssociationPersistence.REPO_ASSOC_HEADER_PATH);

        return connectionFactory.getConnectionAsync()
                .thenAsync(conn -> conn.queryAsync(context, queryRequest, handler));
    }
}
