package org.braledex.openidm.relationship.impl.notify;

import java.util.Collection;
import java.util.Collections;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.EdgeToVertexActionDispatch;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for dispatching exceptions originating in the {@link EdgeToVertexNotifier}.
 *
 * The purpose of dispatching an exception is for vertexes of an edge to have a chance to clean up their relationship
 * property arrays for where an edge of that resource type has been affected.
 *
 * The naming scheme of the relationship field that the edge targets is based off of whether the vertex is the origin or
 * referenced side of the edge.
 * <ul>
 *     <li>referenced -> {reversePropertyName}</li>
 *     <li>origin -> {relationshipFieldName}</li>
 * </ul>
 */
class EdgeToVertexNotifierBase {

    private static final Logger logger = LoggerFactory.getLogger(EdgeToVertexNotifierBase.class);

    private static final String MSG_SIGNAL_CREATE =
            "Exception caught signalling creation of edge {} to {} vertex {}.";
    private static final String MSG_SIGNAL_DELETE =
            "Exception caught signalling deletion of edge {} to {} vertex {}.";
    private static final String MSG_SIGNAL_UPDATE =
            "Exception caught signalling update of edge {} to {} vertex {}.";

    private final EdgeToVertexActionDispatch edgeToVertexActionDispatch;
    /**
     * May be empty, as with the two-argument constructor. In that case no referenced vertex is
     * ever dispatched to.
     */
    private final Collection<ResourcePath> resourceCollectionPaths;
    private final ConditionalGrantorContextPopulation grantorContextPopulation;

    /**
     * Constructor.
     *
     * @param edgeToVertexActionDispatch The {@link EdgeToVertexActionDispatch} collaborator instance to use for
     *                                   dispatching corrections to vertexes.
     * @param resourceCollectionPaths Only dispatches corrections to vertexes having a {@code vertexPath} beginning
     *                                with one of these in {@code resourceCollectionPaths}.
     * @param grantorContextPopulation Populates the context with the information necessary to determine if a
     *                                 dispatch call will succeed, or get blocked by authorization.
     */
    EdgeToVertexNotifierBase(
            EdgeToVertexActionDispatch edgeToVertexActionDispatch,
            Collection<ResourcePath> resourceCollectionPaths,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        this.edgeToVertexActionDispatch = edgeToVertexActionDispatch;
        this.resourceCollectionPaths = resourceCollectionPaths;
        this.grantorContextPopulation = grantorContextPopulation;
    }

    /**
     * The constructor to use when there are no {@code resourceCollectionPaths} to initialize with.
     *
     * @param edgeToVertexActionDispatch The {@link EdgeToVertexActionDispatch} collaborator instance to use for
     *                                   dispatching corrections to vertexes.
     * @param grantorContextPopulation   Populates the context with the information necessary to determine if a
     *                                   dispatch call will succeed, or get blocked by authorization.
     */
    EdgeToVertexNotifierBase(
            EdgeToVertexActionDispatch edgeToVertexActionDispatch,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        // With no collection paths, isReferencedVertexTargeted is always false. Only origin
        // dispatches can then happen.
        this(
                edgeToVertexActionDispatch,
                Collections.emptyList(),
                grantorContextPopulation);
    }

    /**
     * Dispatches an action, to the given {@code vertexPath}, for reacting to an edge create exception.
     *
     * @param context The request context.
     * @param vertexPath The full path, to the vertex, starting with the schema (ex: 'managed/user/123').
     * @param relationshipField The name of the relationship array that should be marked for correction.
     * @param edgeId The edge's resourceId.
     * @param vertexTarget The vertex to target, the edge's origin or referenced vertex.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics
     */
    Promise<ActionResponse, ResourceException> dispatchEdgeCreationAction(
            Context context,
            ResourcePath vertexPath,
            String relationshipField,
            String edgeId,
            VertexTarget vertexTarget) {

        // Origin and referenced vertexes are gated differently. The origin is dispatched to only
        // when the request context says the relationship endpoint was invoked. The referenced
        // vertex is dispatched to only when its path falls under a configured collection path.
        // Because of the short-circuit, the OriginResourceContext lookup happens only for the
        // origin target. A skipped vertex gets an empty response, not a failure.
        if (!isOriginVertexTargeted(context, vertexTarget) &&
                !isReferencedVertexTargeted(vertexTarget, vertexPath)) {
            return Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE);
        }

        // The grantor context is built for the vertex's collection, not the vertex itself. For
        // example, 'managed/user/123' is processed as 'managed/user'.
        final Context processedContext = grantorContextPopulation.processConditionalGrantorContext(
                context,
                resourceCollectionPath(vertexPath));

        // Any dispatch failure is logged and then replaced with the empty response. The returned
        // promise therefore never fails because of the dispatch, so callers chaining several
        // dispatches keep going after one fails.
        return edgeToVertexActionDispatch
                .dispatchEdgeCreationAction(
                        processedContext,
                        vertexPath,
                        relationshipField)
                .thenOnException(e ->
                        logger.warn(MSG_SIGNAL_CREATE, edgeId, vertexTarget.name(), vertexPath, e))
                .thenCatchAsync(e -> Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE));
    }

    /**
     * Dispatches an action, to the given {@code vertexPath}, for reacting to an edge delete exception.
     *
     * @param context The request context.
     * @param vertexPath The full path, to the vertex, starting with the schema (ex: 'managed/user/123').
     * @param relationshipField The name of the relationship array that should be marked for correction.
     * @param edgeId The edge's resourceId.
     * @param vertexTarget The vertex to target, the edge's origin or referenced vertex.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics
     */
    Promise<ActionResponse, ResourceException> dispatchEdgeDeletionAction(
            Context context,
            ResourcePath vertexPath,
            String relationshipField,
            String edgeId,
            VertexTarget vertexTarget) {

        // Same gating as for creation: origin needs the relationship endpoint flag, and referenced
        // needs a matching collection path.
        if (!isOriginVertexTargeted(context, vertexTarget) &&
                !isReferencedVertexTargeted(vertexTarget, vertexPath)) {
            return Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE);
        }

        // The collection path is the vertex path without its last element, so 'managed/user/123'
        // becomes 'managed/user'.
        final Context processedContext = grantorContextPopulation.processConditionalGrantorContext(
                context,
                resourceCollectionPath(vertexPath));

        // The failure is logged with the edge id, target and vertex path, then swallowed into the
        // empty response.
        return edgeToVertexActionDispatch
                .dispatchEdgeDeletionAction(
                        processedContext,
                        vertexPath,
                        relationshipField)
                .thenOnException(e ->
                        logger.warn(MSG_SIGNAL_DELETE, edgeId, vertexTarget.name(), vertexPath, e))
                .thenCatchAsync(e -> Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE));
    }

    /**
     * Dispatches an action, to the given {@code vertexPath}, for reacting to an edge update exception.
     *
     * @param context The request context.
     * @param vertexPath The full path, to the vertex, starting with the schema (ex: 'managed/user/123').
     * @param relationshipField The name of the relationship array that should be marked for correction.
     * @param edgeId The edge's resourceId.
     * @param vertexTarget The vertex to target, the edge's origin or referenced vertex.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics
     */
    Promise<ActionResponse, ResourceException> dispatchEdgeUpdateAction(
            Context context,
            ResourcePath vertexPath,
            String relationshipField,
            String edgeId,
            VertexTarget vertexTarget) {

        // Same gating as for creation and deletion. A vertex that fails the check is not contacted
        // at all.
        if (!isOriginVertexTargeted(context, vertexTarget) &&
                !isReferencedVertexTargeted(vertexTarget, vertexPath)) {
            return Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE);
        }

        final Context processedContext = grantorContextPopulation.processConditionalGrantorContext(
                context,
                resourceCollectionPath(vertexPath));

        // As with the other dispatches, a failure is logged and downgraded to the empty response.
        return edgeToVertexActionDispatch
                .dispatchEdgeUpdateAction(
                        processedContext,
                        vertexPath,
                        relationshipField)
                .thenOnException(e ->
                        logger.warn(MSG_SIGNAL_UPDATE, edgeId, vertexTarget.name(), vertexPath, e))
                .thenCatchAsync(e -> Promises.newResultPromise(EdgeToVertexNotifier.EMPTY_ACTION_RESPONSE));
    }

    /**
     * Both conditions must hold: the target is referenced, and the path lies under a configured
     * collection.
     */
    private boolean isReferencedVertexTargeted(VertexTarget vertexTarget, ResourcePath vertexPath) {
        return VertexTarget.referenced.equals(vertexTarget) &&
                vertexPathInResourceCollectionPaths(vertexPath);
    }

    /**
     * The origin side is gated on the request itself rather than on the path. No collection paths
     * are consulted here.
     */
    private boolean isOriginVertexTargeted(Context context, VertexTarget vertexTarget) {
        return VertexTarget.origin.equals(vertexTarget) &&
                context.asContext(OriginResourceContext.class).isRelationshipEndpointInvoked();
    }

    /**
     * Prefix match on path elements. 'managed/user/123' matches 'managed/user'. An empty
     * collection matches nothing.
     */
    private boolean vertexPathInResourceCollectionPaths(ResourcePath vertexPath) {
        return resourceCollectionPaths.stream()
                .anyMatch(vertexPath::startsWith);
    }

    /**
     * Assumes the path has at least one element. A single-element path yields the empty path.
     */
    private ResourcePath resourceCollectionPath(ResourcePath signalTargetPath) {
        return signalTargetPath.subSequence(0, signalTargetPath.size() - 1);
    }

    /**
     * The constant names are lower case and are written into the warning logs through name().
     */
    enum VertexTarget {
        origin, referenced
    }

}
