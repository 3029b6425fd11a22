/*
 * Passes action, create, delete, patch and update requests straight through, and rewrites the
 * content of each read or query result by running it through a chain of augmentation steps. The
 * constructor builds the chain once by wrapping an injected reference-reading step in three static
 * factory functions. The chain checks for a relationship schema context, walks the requested
 * fields present in the content, and keeps only fields whose link expansion was requested. It then
 * hands each surviving field to the reference reader. Steps read from the original content and
 * write into a copy that becomes the new response body. On reads, a ResourceRuntimeException is
 * unwrapped so callers receive its cause as a failed promise.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Filter which augments the fields of read and queried resources with relationship data. */
@Component(service = FieldAugmentationFilter.class)
public class FieldAugmentationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FieldAugmentationFilter.class);

    /** Name of the field augmentation metric for reads originating from a vertex. */
    public static final Name AUGMENTATION_READ_VERTEX_ORIGIN_METRIC_NAME = Name.name(Tags.of("origin-type", "vertex"),
            "field", new String[]{"augmentation"});

    /**
     * Stops processing the augmentation if there is no context containing relationship information
     * (rather than erroring on expectation of a present context).
     */
    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility>
            contextValidatingAugmentationResponsibilityFactory = next ->
            (container, fieldName, context, relationshipSchemaContext, augmentedResourceContent) -> {
                // The relationshipSchemaContext parameter is ignored at this step; the one held in
                // the request context replaces it, which is why augmentResourceResponse can start
                // the chain with null.
                if (context.containsContext(RelationshipSchemaContext.class)) {
                    // From here on, the chain receives a real schema context. The container is
                    // still the whole original content, because this is the first step.
                    next.process(container, fieldName, context,
                            context.asContext(RelationshipSchemaContext.class), augmentedResourceContent);
                } else {
                    // Missing context is not an error: the response goes back with its copied
                    // content unchanged.
                    logger.trace("Augmentation: Skipping - no RelationshipSchemaContext context");
                }
            };

    /** Iterate the requested field names and call the next responsible for each field, if present. */
    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility>
            requestedFieldIteratingAugmentationResponsibilityFactory = next ->
            (container, fieldName, context, relationshipSchemaContext, augmentedResourceContent) ->
                    relationshipSchemaContext.getRequestedFieldNames()
                            .stream()
                            .filter(name -> container.get(name).isNotNull())
                            .forEach(name -> next.process(container.get(name), name, context,
                                    relationshipSchemaContext, augmentedResourceContent));

    /** Invokes the next augmentation responsible when expanding the linked field is requested. */
    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility>
            linkExpansionValidatingAugmentationResponsibilityFactory = next ->
            (container, fieldName, context, relationshipSchemaContext, augmentedResourceContent) -> {
                // Here fieldName is one requested name and container is that field's non-null
                // value, not the whole content. For example, if "manager" and "reports" are
                // requested and the content has only a non-null "manager", the previous step calls
                // this step once, for "manager". The reference reader then runs only if expansion
                // of "manager" was requested.
                if (relationshipSchemaContext.isLinkExpanded(fieldName)) {
                    next.process(container, fieldName, context, relationshipSchemaContext, augmentedResourceContent);
                } else {
                    // A field without requested expansion is simply left as it was copied, and the
                    // remaining requested fields are still processed.
                    logger.trace("Augmentation: Skipping field \"{}\" - link expansion not requested", fieldName);
                }
            };

    /** The chain of augmentation responsibilities. */
    private final AugmentationResponsibility augmentationResponsibility;

    /**
     * Creates a new filter.
     *
     * @param referenceReadingAugmentationResponsibility responsible for reading the reference content, when necessary
     */
    @Activate
    public FieldAugmentationFilter(@Reference ReferenceReadingAugmentationResponsibility
            referenceReadingAugmentationResponsibility) {
        // Chain: validate context -> iterate requested fields -> check link expansion -> read reference
        this.augmentationResponsibility =
                contextValidatingAugmentationResponsibilityFactory.apply(
                requestedFieldIteratingAugmentationResponsibilityFactory.apply(
                linkExpansionValidatingAugmentationResponsibilityFactory.apply(
                        referenceReadingAugmentationResponsibility
                )));
    }

    /**
     * Action, create, delete, patch and update responses are returned exactly as the next handler
     * produced them, with no augmentation.
     */
    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next) {
        return next.handleAction(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {
        return next.handleCreate(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {
        return next.handleDelete(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {
        return next.handlePatch(context, request);
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next) {
        // Each query result is augmented synchronously as it arrives, before the caller's handler
        // sees it. The handler's boolean result is passed back to decide whether streaming
        // continues.
        return next.handleQuery(context, request, (resourceResponse) ->
                handler.handleResource(augmentResourceResponse(resourceResponse, context)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next) {
        try {
            // The ResourceRuntimeException catch below covers only exceptions thrown while this
            // call is made. An exception thrown later inside the then() callback is unwrapped
            // within the callback.
            return next.handleRead(context, request)
                    .then(resourceResponse -> {
                        try {
                            // Runs inside the promise callback, so an exception here happens after
                            // handleRead has returned and the outer catch cannot see it.
                            return augmentResourceResponse(resourceResponse, context);
                        } catch (ResourceRuntimeException e) {
                            // Rethrowing the wrapped cause turns the returned promise into a
                            // failed one carrying that cause, instead of the runtime wrapper.
                            throw e.getCause();
                        }
                    });
        } catch (ResourceRuntimeException e) {
            // Covers a wrapped failure raised synchronously while handleRead is called, giving the
            // caller a failed promise rather than a thrown exception.
            return Promises.newExceptionPromise(e.getCause());
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {
        return next.handleUpdate(context, request);
    }

    private ResourceResponse augmentResourceResponse(ResourceResponse resourceResponse, Context context) {
        // The chain reads from the original content but writes only into this copy. Later steps
        // therefore see unaugmented source values even after earlier fields have been expanded.
        final JsonValue augmentedContent = resourceResponse.getContent().copy();
        // A null fieldName and a null schema context are valid here, because the first chain step
        // ignores both and looks up the context itself.
        augmentationResponsibility.process(resourceResponse.getContent(), null,
                context, null, augmentedContent);
        // The result keeps the original id and revision; only the content is replaced with the
        // augmented copy.
        return Responses.newResourceResponse(resourceResponse.getId(), resourceResponse.getRevision(),
                augmentedContent);
    }
}
