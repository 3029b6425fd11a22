package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.pointer;
import static org.braledex.openidm.util.RelationshipUtil.REFERENCE_RESOURCE_FIELD_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_ID_PTR;

import java.util.Map;

import org.braledex.audit.events.AuditEvent;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.osgi.component.propertytypes.SchedulerInvokeService;
import org.braledex.openidm.quartz.ExecutionException;
import org.braledex.openidm.quartz.ScheduledService;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scheduled service which participates in the temporal constraints feature via the relationship notification action
 * API to enforce temporal constraints between two vertices. This service locates all graph edges which reference the
 * vertex which triggered a temporal constraint change in state. For each linked edge, a notification is sent to the
 * "other" vertex using the relationship notification action, to ensure consumers have a current view of the temporal
 * constraint status.
 *
 * @see RelationshipNotificationAction For the API which accepts this service's dispatches.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM vertex temporal constraints service")
@SchedulerInvokeService("VertexTemporalConstraintsScheduledService")
@Component(name = VertexTemporalConstraintsScheduledService.NAME,
        reference = {
                @Reference(
                        name = "ref_VertexTemporalConstraintScheduledService_AuditService",
                        service = RouteService.class,
                        target = "(openidm.router.prefix=audit/*)"
                )
        })
public class VertexTemporalConstraintsScheduledService implements ScheduledService {
    private static final Logger logger
            = LoggerFactory.getLogger(VertexTemporalConstraintsScheduledService.class);

    static final String NAME = "org.braledex.openidm.vertex.temporal.constraints";

    private final ConnectionFactory connectionFactory;

    // Bound specifically to the internal router's ConnectionFactory, which is used for the edge
    // query, the notification actions and the audit writes.
    @Activate
    public VertexTemporalConstraintsScheduledService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                    ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Upon execution of the service, trigger edge traversals from the point identified by the scheduler invoke context.
     *
     * @param context The context for which the scheduled execution should be performed
     * @param scheduledContext The configuration context for the scheduler. This service requires the scheduler invoke
     *                         context to uniquely identify each execution.
     * @throws ExecutionException if the action configured in the schedule is not supported
     */
    @Override
    public void execute(Context context, Map<String, Object> scheduledContext) throws ExecutionException {
        // The scheduler supplies the invoke context under "scheduler.invokeContext"; this is the
        // map built by VertexTemporalConstraintsEnforcementScheduler.getSchedulerInvokeContext.
        JsonValue invokeContext = new JsonValue(scheduledContext).get("scheduler.invokeContext");

        // Validate the action configured in the scheduler. This is the only supported action for this service.
        String action = invokeContext.get("action").asString();
        // The constant is on the left, so a missing "action" (null) takes the else branch instead
        // of throwing a NullPointerException. The message then shows 'null'.
        if (RelationshipNotificationAction.relationshipNotification.name().equals(action)) {
            // Using the origin traversal state, query for all edges associated with the graph origin path and reference
            // field and then dispatch the relationship notification action.
            queryEdgesAndDispatchSignals(context,
                    invokeContext.get(VertexTemporalConstraintsEnforcementScheduler.TRAVERSAL_ORIGIN_STATE).required());
        } else {
            throw new ExecutionException("Action '" + action + "' configured in schedule not supported by the "
                    + VertexTemporalConstraintsScheduledService.class.getSimpleName() + ".");
        }
    }

    /**
     * Using ends of vertices determined by the provided traversal state, dispatch a query, and for each linked edge,
     * dispatch a signal to notify actions that the processing of temporal constraints should be triggered.
     *
     * @param context The context for which the scheduled execution should be performed.
     * @param originTraversalState Holds information about the origin ends of the vertices to be traversed to determine
     *                             if temporal constraint signals should be dispatched.
     */
    private void queryEdgesAndDispatchSignals(Context context, JsonValue originTraversalState) {

        // Identify the vertex-field referencing the edge which points at the target vertex.
        ResourcePath queryPath = ResourcePath
                .resourcePath(originTraversalState.get("originVertexPath").required().asString())
                .child(originTraversalState.get("originRelationshipField").required().asString());

        // The always-true filter returns every edge on the origin field. Only the three reference
        // fields are requested, which is all fullTraversalState reads.
        QueryRequest queryRequest = Requests.newQueryRequest(queryPath)
                .setQueryFilter(QueryFilter.alwaysTrue())
                .addField(REF_RESOURCE_COLLECTION_PTR, REF_RESOURCE_ID_PTR, REFERENCE_RESOURCE_FIELD_PTR);

        // For each edge, dispatch a relationship notification for that edge.
        try {
            // The handler is called once per edge and always returns true, so one failing edge
            // never stops the rest. Each result must carry _refResourceCollection, _refResourceId
            // and _refResourceField: required() throws a runtime exception on a missing one, and
            // the catch below does not handle it.
            connectionFactory.getConnection().query(context, queryRequest,
                    resource -> dispatchEdgeSignalledAction(context, fullTraversalState(originTraversalState,
                            resource.getContent())));
        } catch (ResourceException e) {
            // Only logged. execute still returns normally, so the scheduler does not see this run
            // as failed.
            logger.warn("Exception caught obtaining connection while dispatching {} action from {}. "
                            + "This may prevent vertex temporal constraints from taking effect.",
                    RelationshipNotificationAction.relationshipNotification.name(), queryPath, e);
        }
    }

    /**
     * Provide the full context in which traversal of two vertices should occur.
     *
     * @param originTraversalState The base context from which the traversal should be initiated.
     * @param edgeState The base context used for the current iteration of the vertex traversal query.
     *
     * @return The full traversal state for the current vertex traversal iteration.
     */
    private JsonValue fullTraversalState(JsonValue originTraversalState, JsonValue edgeState) {
        // The origin fields are copied unchanged, and the target fields come from the edge. The
        // result has exactly the four keys that edgeTraversalContext reads.
        return json(object(
                field("originVertexPath", originTraversalState.get("originVertexPath").required().asString()),
                field("originRelationshipField",
                        originTraversalState.get("originRelationshipField").required().asString()),
                field("targetVertexPath", buildPathFromEdgeCollectionAndId(edgeState)),
                field("targetRelationshipField", edgeState.get("_refResourceField").required().asString())
        ));
    }

    /**
     * Return the fully qualified path to the vertex referenced by an edge.
     *
     * @param edgeState The query result for an edge resource.
     *
     * @return The fully qualified resource path for an object.
     */
    private String buildPathFromEdgeCollectionAndId(JsonValue edgeState) {
        // Builds the target vertex path from the edge's referenced resource. For example,
        // collection "managed/role" and ID "abc" give "managed/role/abc".
        return ResourcePath.resourcePath(edgeState.get("_refResourceCollection").required().asString())
                .child(edgeState.get("_refResourceId").required().asString())
                .toString();
    }

    /**
     * For the provided edge state, dispatch a relationship notification action to notify actions that virtual
     * properties should be rebuilt for a particular vertex, in accordance with edge temporal constraints.
     *
     * @param context The context for which the scheduled execution should be performed.
     * @param traversalState The base context for the scheduler invoke context. This service requires the scheduler
     *                       invoke context to uniquely identify each execution.
     *
     * @return true if the processing of resources should continue (always, in this case)
     */
    private boolean dispatchEdgeSignalledAction(Context context, JsonValue traversalState) {
        String targetVertexPath =  traversalState.get("targetVertexPath").required().asString();
        try {
            // The action goes to the target vertex, not the origin. The EdgeTraversalContext tells
            // the receiving action which origin vertex and field triggered it.
            connectionFactory.getConnection().action(
                    edgeTraversalContext(context, traversalState),
                    Requests.newActionRequest(targetVertexPath, RelationshipNotificationAction.relationshipNotification.name()));
            logger.debug("Dispatched {} action to enforce temporal constraints against vertex {}",
                    RelationshipNotificationAction.relationshipNotification.name(), targetVertexPath);
        } catch (ResourceException e) {
            // A failure for one vertex is logged and swallowed so that the remaining edges still
            // receive their notifications.
            logger.warn("Exception caught dispatching {} action against vertex {}. "
                            + "This may prevent vertex temporal constraints from taking effect.",
                    RelationshipNotificationAction.relationshipNotification.name(), targetVertexPath, e);
        }

        // Continue to dispatch subsequent signals. Return value is always true.
        return true;
    }

    /**
     * Instantiate a traversal context in which an edge temporal constraint signal has been dispatched.
     *
     * @param context The context for which the scheduled execution should be performed.
     * @param traversalState The base context for the scheduler invoke context. This service requires the scheduler
     *                       invoke context to uniquely identify each execution.
     *
     * @return The traversal context used to define the vertex/edge/path being processed by an enforcement scheduler.
     */
    private EdgeTraversalContext edgeTraversalContext(
            Context context, JsonValue traversalState) {
        // Relationship field names are converted to JSON pointers, while vertex paths stay
        // resource paths.
        return new EdgeTraversalContext(context,
                ResourcePath.resourcePath(traversalState.get("originVertexPath").required().asString()),
                traversalState.get("originRelationshipField").required().as(pointer()),
                ResourcePath.resourcePath(traversalState.get("targetVertexPath").required().asString()),
                traversalState.get("targetRelationshipField").required().as(pointer())
        );
    }

    @Override
    public void auditScheduledService(Context context, AuditEvent auditEvent) throws ExecutionException {
        try {
            // Audit events go through the router to "audit/access". The audit RouteService
            // reference declared on the component holds activation until an audit route is
            // registered.
            connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest("audit/access", auditEvent.getValue()));
        } catch (ResourceException e) {
            logger.error("Unable to audit scheduled service {}", auditEvent.toString());
            // Unlike the dispatch failures, a failed audit write is rethrown, so the scheduler
            // sees the error.
            throw new ExecutionException("Unable to audit scheduled service", e);
        }
    }
}
