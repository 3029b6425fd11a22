package org.braledex.openidm.scheduler;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.scheduler.api.TriggerResourceV1;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Provides version 1.0 of the trigger resource, converting V2 triggers into the V1 format.
 */
@CollectionProvider(details = @Handler(
        id = "schedulerTriggerService:1",
        title = "Scheduler Trigger",
        description = "Service providing access to Job Triggers.",
        mvccSupported = false,
        resourceSchema = @Schema(fromType = TriggerResourceV1.class)))
@Component(name = RepoTriggerProviderV1.NAME, service = CollectionResourceProvider.class)
@RouterPrefix("scheduler/trigger/*")
@RouterVersion("1.0")
public class RepoTriggerProviderV1 extends RepoTriggerProviderV2 {

    // Component name OSGi registers this provider under, used by the @Component annotation above.
    static final String NAME = "org.braledex.openidm.scheduler.trigger_1.0";

    /**
     * Constructs a repository trigger provider service.
     *
     * @param connectionFactory Used to obtain connections to the repository
     */
    @Activate
    public RepoTriggerProviderV1(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                                         ConnectionFactory connectionFactory) {
        // Passes the repository connection factory to the V2 provider, which does all repository
        // access.
        super(connectionFactory);
    }

    @Override
    @Query(
            operationDescription = @Operation(
                    description = "Queries the existing triggers."
            ),
            type = QueryType.FILTER
    )
    public Promise<QueryResponse, ResourceException> queryCollection(
            Context context,
            QueryRequest request,
            QueryResourceHandler handler) {
        // The wrapping handler converts each result and returns the caller handler's boolean
        // unchanged, so the caller can still stop the query early. The QueryResponse itself comes
        // from the V2 query unaltered.
        return super.queryCollection(context, request,
                response -> handler.handleResource(convertToV1TriggerResponse(response)));
    }

    @Override
    @Read(
            operationDescription = @Operation(
                    description = "Obtains the details of the specified trigger.",
                    errorRefs = {
                            "frapi:common#/errors/badRequest",
                            "frapi:common#/errors/notFound"
                    }
            )
    )
    public Promise<ResourceResponse, ResourceException> readInstance(
            Context context,
            String resourceId,
            ReadRequest request) {
        // Errors from the V2 read, such as not found or bad request, pass through unconverted.
        // Conversion only runs on a successful response.
        return super.readInstance(context, resourceId, request)
                    .then(response -> convertToV1TriggerResponse(response));
    }

    // Keeps the resource id but sets the revision to null, in line with the handler declaring
    // mvccSupported = false. Only the content is rewritten into V1 form.
    private ResourceResponse convertToV1TriggerResponse(final ResourceResponse fromResponse) {
        return Responses.newResourceResponse(fromResponse.getId(),
                null,
                V2ToV1TriggerConverter.v2ToV1TriggerConverter().apply(fromResponse.getContent()));
    }
}
