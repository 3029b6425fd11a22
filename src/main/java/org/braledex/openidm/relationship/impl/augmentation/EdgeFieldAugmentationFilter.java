/*
 * A request filter that adds fields to edge content after the downstream handler returns it. The
 * added fields are stored on a relationship but are presented to clients as part of the source
 * object. Each returned resource goes through a fixed chain of steps built in the constructor:
 * four checks, then a timing wrapper, then the injected reading step, which merges the referenced
 * resource's fields into the edge in place. Create, read, update, patch and delete results are
 * augmented inside the promise's then callback, query results are augmented one by one, and action
 * results pass through untouched. A read failure arrives wrapped in ResourceRuntimeException and
 * is unwrapped so the caller's promise fails with the underlying ResourceException.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import java.util.function.Function;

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
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.repo.RepoHints;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.braledex.util.Action;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Collection Filter which augments a response with fields that may be stored on a relationship but should be
 * presented to clients as part of the source object.
 */
@Component(service = EdgeFieldAugmentationFilter.class)
public class EdgeFieldAugmentationFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(EdgeFieldAugmentationFilter.class);
    /**
     * Decides for each request context whether the chain runs at all; it is consulted only in
     * augmentResourceResponse.
     */
    private final RepoHints repoHints;
    /**
     * Metric tagged origin-type=edge; the metrics step records one timing under it for each edge
     * that passes all four checks.
     */
    public static final Name AUGMENTATION_READ_EDGE_ORIGIN_METRIC_NAME =
            Name.name(
                    Tags.of("origin-type", "edge"),
                    "field",
                    "augmentation"
            );
    
    /**
     * Chain of functions to filter for process-format repository edge state.
     */
    @VisibleForTesting
    static final Function<EdgeAugmentationResponsibility, EdgeAugmentationResponsibility>
        repoFormatValidatingAugmentationResponsibilityFactory =
            next -> (repoEdgeState, context, originResourceContext) -> {
                // Only process-format edges carry firstResourceCollection, so any other shape
                // stops the chain here. The origin context argument is still null at this point,
                // so this step must not use it.
                if (repoEdgeState.get("firstResourceCollection").isNotNull()) {
                    next.process(repoEdgeState, context, originResourceContext);
                } else {
                    logger.trace("Augmentation: Skipping - not in process format");
                }
            };
    
    /**
     * Chain of functions to filter out requests without mandatory context.
     */
    @VisibleForTesting
    static final Function<EdgeAugmentationResponsibility, EdgeAugmentationResponsibility>
            contextValidatingAugmentationResponsibilityFactory =
            next -> (repoEdgeState, context, originResourceContext) -> {
                // Replaces the null origin context passed in by augmentResourceResponse with the
                // one attached to the request, so every later step receives a non-null value.
                if (context.containsContext(OriginResourceContext.class)) {
                    next.process(repoEdgeState, context,
                            context.asContext(OriginResourceContext.class));
                } else {
                    logger.trace("Augmentation: Skipping - no OriginResourceContext context");
                }
            };
    
    /**
     * Chain of functions to filter out requests that have no valid requested fields to augment.
     */
    @VisibleForTesting
    static final Function<EdgeAugmentationResponsibility, EdgeAugmentationResponsibility>
            requestedFieldsValidationAugmentationResponsibilityFactory =
            next -> (repoEdgeState, context, originResourceContextContext) -> {
                // The chain stops when RelationshipUtil reports that the requested fields are only
                // explicit edge fields; otherwise there is something left to fetch from the
                // referenced resource.
                if (!RelationshipUtil.containsOnlyExplicitEdgeFields(originResourceContextContext.getRequestFields())) {
                    next.process(repoEdgeState, context, originResourceContextContext);
                } else {
                    logger.trace("Augmentation: Skipping - no requested fields");
                }
            };
    
    /**
     * Chain of functions to filter out requests that have no valid referenced resource id.
     */
    @VisibleForTesting
    static final Function<EdgeAugmentationResponsibility, EdgeAugmentationResponsibility>
            referenceIdValidatingAugmentationResponsibilityFactory =
            next -> (repoEdgeState, context, originResourceContext) -> {
                // A missing _refResourceId means the reference has not been resolved yet, so the
                // chain continues. If it is present, the edge is processed again only when the
                // origin context asks for the relationship; otherwise the referenced data counts
                // as already retrieved and the chain stops.
                if (repoEdgeState.get("_refResourceId").isNull()) {
                    next.process(repoEdgeState, context, originResourceContext);
                } else if (originResourceContext.isRelationshipRequested()) {
                    logger.debug("Augmentation: Processing for relationship fields of \"{}\"",
                            repoEdgeState.get("_refResourceId"));
                    next.process(repoEdgeState, context, originResourceContext);
                } else {
                    logger.trace("Augmentation: Skipping - already retrieved \"{}\"",
                            repoEdgeState.get("_refResourceId"));
                }
            };
    
    /**
     * Wraps a responsibility so that its execution is timed by the metrics collector.
     */
    @VisibleForTesting
    final Function<EdgeAugmentationResponsibility, EdgeAugmentationResponsibility>
            metricsAugmentationResponsibilityFactory;
    
    /**
     * Ordered chain of augmentation responsibilities, wrapped in prerequisite enforcing functions.
     */
    @VisibleForTesting
    final EdgeAugmentationResponsibility augmentationChainOfResponsibility;
    
    /**
     * Instantiates the filter with the responsibilities for populating the augmentation.
     *
     * @param edgeReferenceReadingAugmentationResponsibility the responsibility to read and update the edge source (to be
     *                                                       read) with requested fields
     * @param repoHints                                      repository hints for this request
     * @param metricsCollector                               the metrics collector
     */
    @Activate
    public EdgeFieldAugmentationFilter(
            @Reference final EdgeReferenceReadingAugmentationResponsibility edgeReferenceReadingAugmentationResponsibility,
            @Reference final RepoHints repoHints,
            @Reference final MetricsCollector metricsCollector) {
        // Kept for augmentResourceResponse, which uses it to skip the whole chain when
        // augmentation is not required.
        this.repoHints = repoHints;
        // Built per instance rather than as a static field because it closes over the injected
        // metrics collector. It runs the wrapped step inside the collector's timer.
        this.metricsAugmentationResponsibilityFactory =
                next -> (repoEdgeState, context, originResourceContext) ->
                        metricsCollector.time(AUGMENTATION_READ_EDGE_ORIGIN_METRIC_NAME, (Action) () ->
                                next.process(repoEdgeState, context, originResourceContext));
        // Factories are applied innermost first, so the calls run outermost first: format,
        // context, requested fields, reference id, timing, then the reading step. The order
        // matters. The context check must come before the two checks that dereference the origin
        // context. Because timing sits after all four checks, an edge without
        // firstResourceCollection records no timing at all.
        this.augmentationChainOfResponsibility =
                repoFormatValidatingAugmentationResponsibilityFactory.apply(
                        contextValidatingAugmentationResponsibilityFactory.apply(
                                requestedFieldsValidationAugmentationResponsibilityFactory.apply(
                                        referenceIdValidatingAugmentationResponsibilityFactory.apply(
                                                metricsAugmentationResponsibilityFactory.apply(
                                                        edgeReferenceReadingAugmentationResponsibility)
                                        )
                                )
                        )
                );
    }
    
    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
            final ActionRequest request, final RequestHandler next) {
        // Nothing required for actions
        return next.handleAction(context, request);
    }
    
    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
            final CreateRequest request, final RequestHandler next) {
        // Catches a ResourceRuntimeException raised synchronously by the downstream handler and
        // returns the wrapped ResourceException as a failed promise. Failures inside the then
        // callback are unwrapped by augmentOrThrow instead.
        try {
            // The created resource's content is augmented before the caller sees it.
            return next.handleCreate(context, request)
                    .then(resource -> augmentOrThrow(resource, context));
        } catch (ResourceRuntimeException rre) {
            return Promises.newExceptionPromise(rre.getCause());
        }
    }
    
    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
            final DeleteRequest request,
            final RequestHandler next) {
        try {
            // Handled the same way as filterCreate, so the deleted resource's content is augmented
            // too.
            return next.handleDelete(context, request)
                    .then(resource -> augmentOrThrow(resource, context));
        } catch (ResourceRuntimeException rre) {
            return Promises.newExceptionPromise(rre.getCause());
        }
    }
    
    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
            final PatchRequest request,
            final RequestHandler next) {
        try {
            // Handled the same way as filterCreate, so the patched result is augmented before it
            // is returned.
            return next.handlePatch(context, request)
                    .then(resource -> augmentOrThrow(resource, context));
        } catch (ResourceRuntimeException rre) {
            return Promises.newExceptionPromise(rre.getCause());
        }
    }
    
    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
            final QueryRequest request, final QueryResourceHandler handler,
            final RequestHandler next) {
        // Each query result is augmented just before it is handed to the caller's handler, rather
        // than after the whole query completes.
        return next.handleQuery(context, request, resource -> handler.handleResource(
                augmentResourceResponse(resource, context)));
    }
    
    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
            final ReadRequest request,
            final RequestHandler next) {
        try {
            // Handled the same way as filterCreate, so the read result's edge content is augmented
            // on the way out.
            return next.handleRead(context, request)
                    .then(resource -> augmentOrThrow(resource, context));
        } catch (ResourceRuntimeException rre) {
            return Promises.newExceptionPromise(rre.getCause());
        }
    }
    
    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
            final UpdateRequest request, final RequestHandler next) {
        
        try {
            // Handled the same way as filterCreate, so the updated resource is augmented before it
            // reaches the caller.
            return next.handleUpdate(context, request)
                    .then(resource -> augmentOrThrow(resource, context));
        } catch (ResourceRuntimeException rre) {
            return Promises.newExceptionPromise(rre.getCause());
        }
    }
    
    /**
     * Lets the then callback throw a checked ResourceException. The reading step wraps read
     * failures in an unchecked ResourceRuntimeException, and this method turns that wrapper back
     * into its cause so the promise fails with the original exception.
     */
    private ResourceResponse augmentOrThrow(final ResourceResponse resourceResponse, final Context context)
            throws ResourceException {
        try {
            return augmentResourceResponse(resourceResponse, context);
        } catch (ResourceRuntimeException rre) {
            throw rre.getCause();
        }
    }

    /**
     * Run the request chain against the value of the resource response.
     *
     * @param resourceResponse the resource response to be checked
     * @param context          the context of the request and its precursors, used for descriptors and privilege
     * @return the resource response with its content possibly altered
     */
    @VisibleForTesting
    ResourceResponse augmentResourceResponse(final ResourceResponse resourceResponse, final Context context) {
        // When the hints say augmentation is not required for this context, the response is
        // returned exactly as the handler produced it.
        if (this.repoHints.isEdgeFieldAugmentationRequired(context)) {
            // The origin context is passed as null on purpose: the format check ignores it, and
            // the context check replaces it with the one taken from the request. The chain changes
            // the content JsonValue in place, so no new response is built.
            this.augmentationChainOfResponsibility.process(resourceResponse.getContent(), context, null);
        }
        // This is the same object the handler returned, with its content possibly altered by the
        // chain.
        return resourceResponse;
    }
}
