/*
 * For a vertex in one resource collection, maps changed fields to the relationship fields
 * configured for notification and reads the edges held on each of them. Each edge that names a
 * referenced field gets a relationshipNotification action sent to its referenced vertex, but only
 * if the SignalPropagationCalculator allows it. Collection fields are read by paged query and
 * singleton fields by one read, and both paths feed dispatchSignalToTarget. A dispatch carries a
 * ConditionalGrantorContext and an EdgeTraversalContext, and if the traversal context declines the
 * hop, nothing is sent. A signal the calculator suppresses is recorded as a metric, tagged with
 * origin, target and changed fields.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.monitoring.api.instrument.Tags.of;
import static org.braledex.openidm.metrics.Name.name;
import static org.braledex.openidm.util.RelationshipUtil.REFERENCE_RESOURCE_FIELD_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_ID_PTR;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for sending relationship notifications to the vertices on the other end of the edges of a changed
 * vertex, based on the provided propagation configuration.
 */
public class VertexStatePropagator {
    private static final Logger logger = LoggerFactory.getLogger(VertexStatePropagator.class);
    /**
     * The system property that sets the query page size; DEFAULT_PAGE_SIZE applies when it is not
     * set.
     */
    private static final String PAGE_SIZE_SYSTEM_PROPERTY = "openidm.signal.propagation.query.page.size";
    private static final Integer DEFAULT_PAGE_SIZE = 256;

    /**
     * The metric name recorded each time the calculator suppresses a signal.
     */
    private static final String METRIC_PRIMARY_IDENTIFIER = "signal_non_propagation";

    /**
     * SLASH and UNDERSCORE make collection paths usable as tag values, so "managed/user" becomes
     * "managed_user".
     */
    private static final String SLASH = "/";
    private static final String UNDERSCORE = "_";

    private final IDMConnectionFactory connectionFactory;
    private final ResourcePath vertexResourceCollection;
    /**
     * Keyed by a changed field of the vertex; each value lists the relationship fields whose far
     * ends must be notified when that field changes.
     */
    private final Map<JsonPointer, List<SchemaUtil.NotifiedRelationshipState>> propagationConfig;
    private final SignalPropagationCalculator signalPropagationCalculator;
    private final ConditionalGrantorContextPopulation grantorContextPopulation;
    private final MetricsCollector metricsCollector;
    private final int queryPageSize;

    public VertexStatePropagator(IDMConnectionFactory connectionFactory,
                                 ResourcePath vertexResourceCollection,
                                 Map<JsonPointer, List<SchemaUtil.NotifiedRelationshipState>> propagationConfig,
                                 SignalPropagationCalculator signalPropagationCalculator,
                                 ConditionalGrantorContextPopulation grantorContextPopulation,
                                 MetricsCollector metricsCollector) {
        this.connectionFactory = connectionFactory;
        this.vertexResourceCollection = vertexResourceCollection;
        this.propagationConfig = propagationConfig;
        this.signalPropagationCalculator = signalPropagationCalculator;
        this.grantorContextPopulation = grantorContextPopulation;
        this.metricsCollector = metricsCollector;
        // Read once at construction; the value sizes both the query pages and the edge buffer that
        // holds one page.
        this.queryPageSize = IdentityServer.getInstance().getProperty(PAGE_SIZE_SYSTEM_PROPERTY,
                DEFAULT_PAGE_SIZE, Integer.class);
    }

    /**
     * Notify all related edges of the given changed values on the vertex which has been changed.
     * @param context The {@link Context} causing the trigger
     * @param vertexId The changed vertexes ID.
     * @param changedFields The property fields which changed
     * @return A Promise which completes once the possibility to propagate to all related edges has been evaluated and
     * performed.
     */
    public Promise<Void, ResourceException> propagateVertexStateChange(Context context,
                                                                       String vertexId,
                                                                       Set<JsonPointer> changedFields) {
        final ResourcePath vertexPath = vertexResourceCollection.child(vertexId);
        // Starts one propagation per relationship field to be notified and completes when all of
        // them have; their results are discarded.
        Promise<Void, ResourceException> result =
            Promises.when(getToBePropagatedRelationshipFields(changedFields)
                .stream()
                .map(relationshipFieldState -> {
                    // Runs once per relationship field, so when the caller's context has no
                    // ConditionalGrantorContext, each field gets its own new one.
                    Context contextWithGrantorContext = existingOrNewConditionalGrantorContext(context);
                    return propagateSignalsOutOfRelationshipField(contextWithGrantorContext, vertexPath, changedFields,
                        relationshipFieldState);
                })
                .collect(Collectors.toList())).then(signals -> null);
        return result;
    }

    private Promise<Void, ResourceException> propagateSignalsOutOfRelationshipField(Context context,
                                                                                    ResourcePath vertexPath,
                                                                                    Set<JsonPointer> changedFields,
                                                                                    SchemaUtil.NotifiedRelationshipState relationshipFieldState) {
        // A collection field may hold many edges and is queried, while a singleton field holds at
        // most one edge and is read.
        return relationshipFieldState.isCollection()
            ? propagateSignalsOutOfCollectionRelationshipField(context, vertexPath, changedFields,
            relationshipFieldState.getRelationshipField())
            : propagateSignalOutOfSingletonRelationshipField(context, vertexPath, changedFields,
            relationshipFieldState.getRelationshipField());
    }

    private Promise<Void, ResourceException> propagateSignalsOutOfCollectionRelationshipField(Context context,
                                                                                              ResourcePath vertexPath,
                                                                                              Set<JsonPointer> changedFields,
                                                                                              JsonPointer vertexRelationshipField) {
        // The field path is the vertex path plus the pointer's leaf, so vertex managed/user/42 and
        // field /roles give managed/user/42/roles.
        final ResourcePath relationshipFieldPath = vertexPath.child(vertexRelationshipField.leaf());
        // Only the referenced collection, id and field are requested, since these are all
        // identifySignalTarget reads from an edge.
        final QueryRequest queryRequest = newQueryRequest(relationshipFieldPath)
            .setQueryFilter(QueryFilter.alwaysTrue())
            .addField(REF_RESOURCE_COLLECTION_PTR, REF_RESOURCE_ID_PTR, REFERENCE_RESOURCE_FIELD_PTR)
            .setPageSize(queryPageSize);
        final List<ResourceResponse> edgeResults = new ArrayList<>(queryPageSize);
        // Each edge is added to the buffer; the second handler dispatches every buffered edge and
        // then clears the buffer, so no edge is signalled twice if that handler runs again.
        return connectionFactory.pagedQueryAsync(context, queryRequest, edgeResults::add,
            (queryResponse) -> {
                edgeResults.forEach(edge -> dispatchSignalToTarget(context, edge, vertexPath, vertexRelationshipField,
                    changedFields));
                edgeResults.clear();
            })
            .thenOnException(exception -> logger.error("Exception caught propagating signals out of {}",
                relationshipFieldPath, exception))
            .then(ignored -> null);
    }

    private Promise<Void, ResourceException> propagateSignalOutOfSingletonRelationshipField(Context context,
                                                                                            ResourcePath vertexPath,
                                                                                            Set<JsonPointer> changedFields,
                                                                                            JsonPointer vertexRelationshipField) {
        final ResourcePath relationshipFieldPath = vertexPath.child(vertexRelationshipField.leaf());
        // Dispatch runs only when the read succeeds, because thenOnResult is chained before the
        // catch.
        return connectionFactory.getConnectionAsync().thenAsync(connection ->
            connection.readAsync(context,
                newReadRequest(relationshipFieldPath)
                    .addField(REF_RESOURCE_COLLECTION_PTR, REF_RESOURCE_ID_PTR, REFERENCE_RESOURCE_FIELD_PTR))
                .thenOnResult(resource -> dispatchSignalToTarget(context, resource, vertexPath,
                    vertexRelationshipField, changedFields))
                .thenCatchAsync(org.braledex.openidm.util.promise.Promises.ignore(ResourceException.NOT_FOUND)
                        .andRespondAsync(() ->
                    Promises.<ResourceResponse, ResourceException>newResultPromise(null)
                ).orElseRethrow()))
            .then(ignored -> null);
    }

    /**
     * Finds the target, asks the calculator, adds grantor state for the target's collection,
     * builds the traversal context and then dispatches; every path returns true, so the boolean
     * only serves the Optional mapping.
     */
    private boolean dispatchSignalToTarget(Context context, ResourceResponse resource, ResourcePath vertexPath,
                                           JsonPointer relationshipField, Set<JsonPointer> changedFields) {
        return identifySignalTarget(resource.getContent(), vertexPath, relationshipField).map(signalTarget -> {
            // The calculator judges by the origin collection, the edge content and the changed
            // fields.
            if (signalPropagationCalculator.shouldPropagateSignal(vertexResourceCollection, resource.getContent(),
                changedFields)) {
                final Context contextWithGrantorCache = grantorContextPopulation.processConditionalGrantorContext(
                    context, signalTarget.targetResourceCollection);
                // An empty traversal context means the hop is declined, so nothing is dispatched.
                return processEdgeTraversalContext(contextWithGrantorCache, signalTarget).map(traversalContext ->
                    dispatchSignal(traversalContext, signalTarget)).orElse(true);
            }
            // A suppressed signal is counted, not dropped silently.
            recordNonPropagation(signalTarget, changedFields);
            return true;
        }).orElse(true);
    }

    /**
     * Gathers the union over all changed fields; the Set merges states that are equal under
     * NotifiedRelationshipState's own equality, so each is handled only once.
     */
    private Set<SchemaUtil.NotifiedRelationshipState> getToBePropagatedRelationshipFields(Set<JsonPointer> changedFields) {
        return changedFields
                .stream()
                .map(this::getToBePropagatedRelationshipFieldsForField)
                .filter(Predicate.not(List::isEmpty))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private List<SchemaUtil.NotifiedRelationshipState> getToBePropagatedRelationshipFieldsForField(JsonPointer changedField) {
        // A changed field with no entry in the config contributes nothing.
        return propagationConfig.getOrDefault(changedField, Collections.emptyList());
    }

    /**
     * An edge yields a target only when _refResourceField is a string; the collection and id must
     * then be present, and together they build the target path, so managed/role with id 7 gives
     * managed/role/7.
     */
    private Optional<SignalTarget> identifySignalTarget(JsonValue edgeState,
                                                        ResourcePath originVertexPath,
                                                        JsonPointer originRelationshipField) {
        if (edgeState.get("_refResourceField").isString()) {
            ResourcePath refResourceCollection = ResourcePath.resourcePath(edgeState.get(REF_RESOURCE_COLLECTION_PTR)
                    .required().asString());
            ResourcePath targetVertexPath = refResourceCollection
                    .child(edgeState.get(REF_RESOURCE_ID_PTR).required().asString());
            return Optional.of(new SignalTarget(originVertexPath, originRelationshipField, targetVertexPath,
                    ptr(edgeState.get("_refResourceField").asString()), refResourceCollection));
        }
        return Optional.empty();
    }

    private void recordNonPropagation(SignalTarget signalTarget, Set<JsonPointer> changedFields) {
        metricsCollector.record(metricName(signalTarget, changedFields));
    }

    /**
     * Tags cover origin and target collections, the leaves of both relationship fields, and the
     * changed fields.
     */
    private Name metricName(SignalTarget signalTarget, Set<JsonPointer> changedFields) {
        final Tags tags = of(
                Tag.of("originVertexPath", resourceCollection(signalTarget.originVertexPath)),
                Tag.of("originRelationshipField", signalTarget.originRelationshipField.leaf()),
                Tag.of("targetVertexPath", resourceCollection(signalTarget.targetVertexPath)),
                Tag.of("targetRelationshipField", signalTarget.targetRelationshipField.leaf()),
                Tag.of("changedFields", changedFieldsString(changedFields))
        );
        return name(tags, METRIC_PRIMARY_IDENTIFIER);
    }

    private String resourceCollection(ResourcePath fullPath) {
        // Drops the last path element, which is the vertex id: managed/user/42 becomes
        // managed/user, then managed_user.
        return slashToUnderscore(fullPath.subSequence(0, fullPath.size() - 1).toString());
    }

    private String slashToUnderscore(String originResourceCollection) {
        return originResourceCollection.replace(SLASH, UNDERSCORE);
    }

    private String changedFieldsString(Set<JsonPointer> changedFields) {
        // Joins the leaves in the set's iteration order, so {/name, /mail} may give "name,mail".
        return changedFields.stream()
                .map(JsonPointer::leaf)
                .collect(Collectors.joining(","));
    }

    /**
     * Failures are only logged at debug level and never reach the caller; the method always
     * returns true.
     */
    private boolean dispatchSignal(Context context, SignalTarget signalTarget) {
        try {
            connectionFactory.getConnection().action(
                context,
                Requests.newActionRequest(
                    signalTarget.targetVertexPath,
                    RelationshipNotificationAction.relationshipNotification.name()));
            logger.debug("Dispatched relationshipNotification against {} for relationship field {}",
                signalTarget.targetVertexPath, signalTarget.targetRelationshipField);
        } catch (ResourceException e) {
            logger.debug("Exception caught dispatching relationshipNotification against {} for relationship "
                    + "field {}.",signalTarget.targetVertexPath, signalTarget.targetRelationshipField, e);
        }
        return true;
    }

    /**
     * If the context already carries an EdgeTraversalContext, that context decides whether this
     * hop may continue and may return empty; otherwise a new one is started for this hop.
     */
    private Optional<EdgeTraversalContext> processEdgeTraversalContext(Context context, SignalTarget signalTarget) {
        return context.as(EdgeTraversalContext.class)
            .map(edgeTraversalContext ->
                edgeTraversalContext.processEdgeTraversalContext(context, signalTarget.originVertexPath,
                    signalTarget.originRelationshipField, signalTarget.targetVertexPath,
                    signalTarget.targetRelationshipField))
            .orElseGet(() -> Optional.of(new EdgeTraversalContext(context, signalTarget.originVertexPath,
                signalTarget.originRelationshipField, signalTarget.targetVertexPath,
                signalTarget.targetRelationshipField)));
    }

    /**
     * An existing ConditionalGrantorContext is reused, so grantor state is shared along the whole
     * propagation chain.
     */
    private Context existingOrNewConditionalGrantorContext(Context context) {
        return context.containsContext(ConditionalGrantorContext.class)
            ? context
            : new ConditionalGrantorContext(context);
    }

    /**
     * Immutable description of one hop; targetResourceCollection is the key used to prepare
     * grantor context for the target.
     */
    private static final class SignalTarget {
        private final ResourcePath originVertexPath;
        private final JsonPointer originRelationshipField;
        private final ResourcePath targetVertexPath;
        private final JsonPointer targetRelationshipField;
        private final ResourcePath targetResourceCollection;

        private SignalTarget(ResourcePath originVertexPath, JsonPointer originRelationshipField,
                             ResourcePath targetVertexPath, JsonPointer targetRelationshipField,
                             ResourcePath targetResourceCollection) {
            this.originVertexPath = originVertexPath;
            this.originRelationshipField = originRelationshipField;
            this.targetVertexPath = targetVertexPath;
            this.targetRelationshipField = targetRelationshipField;
            this.targetResourceCollection = targetResourceCollection;
        }
    }
}
