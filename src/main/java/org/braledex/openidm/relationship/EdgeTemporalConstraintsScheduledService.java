package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValueFunctions.pointer;
import static org.braledex.openidm.relationship.AbstractEdgeTemporalConstraintsEnforcementScheduler.ORIGIN_RELATIONSHIP_FIELD;
import static org.braledex.openidm.relationship.AbstractEdgeTemporalConstraintsEnforcementScheduler.ORIGIN_VERTEX_PATH;
import static org.braledex.openidm.relationship.AbstractEdgeTemporalConstraintsEnforcementScheduler.TARGET_RELATIONSHIP_FIELD;
import static org.braledex.openidm.relationship.AbstractEdgeTemporalConstraintsEnforcementScheduler.TARGET_VERTEX_PATH;
import static org.braledex.openidm.relationship.AbstractEdgeTemporalConstraintsEnforcementScheduler.TRAVERSAL_STATE;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.osgi.component.propertytypes.SchedulerInvokeService;
import org.braledex.openidm.quartz.ExecutionException;
import org.braledex.openidm.quartz.ScheduledService;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduled service of the jobs an {@link EdgeTemporalConstraintsEnforcementScheduler} sets at the start and
 * the end of an edge's temporal constraint: when one fires, each vertex of its traversal state receives the
 * relationship notification action, within an {@link EdgeTraversalContext} naming the edge's two ends, so that it
 * takes the edge's new state into account. Its runs are audited as those of the vertex service, whose twin it is.
 */
@SchedulerInvokeService("EdgeTemporalConstraintsScheduledService")
@Component(name = EdgeTemporalConstraintsScheduledService.NAME, service = ScheduledService.class,
        reference = @Reference(name = "ref_EdgeTemporalConstraintsScheduledService_AuditService",
                service = RouteService.class, target = "(openidm.router.prefix=audit/*)"))
public class EdgeTemporalConstraintsScheduledService extends VertexTemporalConstraintsScheduledService {

    private static final Logger logger = LoggerFactory.getLogger(EdgeTemporalConstraintsScheduledService.class);

    static final String NAME = "org.braledex.openidm.edge.temporal.constraints";

    private final ConnectionFactory connectionFactory;

    /**
     * Creates the service; its runs are audited as the vertex service's are.
     *
     * @param connectionFactory the internal router
     */
    @Activate
    public EdgeTemporalConstraintsScheduledService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                    ConnectionFactory connectionFactory) {
        // The superclass gets the router too. It is also kept here because this execute dispatches
        // the actions itself.
        super(connectionFactory);
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void execute(Context context, Map<String, Object> scheduledContext) throws ExecutionException {
        final JsonValue invokeContext = new JsonValue(scheduledContext).get(INVOKE_CONTEXT);
        final String action = invokeContext.get("action").asString();
        // Only the relationship notification action is accepted. Any other configured action fails
        // the whole run before any vertex is notified.
        if (!RelationshipNotificationAction.relationshipNotification.name().equals(action)) {
            throw new ExecutionException("Action '" + action + "' configured in schedule not supported by the "
                    + EdgeTemporalConstraintsScheduledService.class.getSimpleName() + ".");
        }
        // Each traversal state entry names one edge's two ends and triggers one action on its
        // target vertex.
        for (JsonValue traversal : invokeContext.get(TRAVERSAL_STATE).required()) {
            // This is read outside the try, so whatever required() raises here is not caught by
            // the per-vertex handler below and ends the loop.
            final String targetVertexPath = traversal.get(TARGET_VERTEX_PATH).required().asString();
            try {
                // The action runs under an EdgeTraversalContext naming the edge's origin and
                // target vertex and field. The target then sees which edge triggered it, and cycle
                // checks can start from this edge.
                connectionFactory.getConnection().action(
                        new EdgeTraversalContext(context,
                                ResourcePath.resourcePath(traversal.get(ORIGIN_VERTEX_PATH).required().asString()),
                                traversal.get(ORIGIN_RELATIONSHIP_FIELD).required().as(pointer()),
                                ResourcePath.resourcePath(targetVertexPath),
                                traversal.get(TARGET_RELATIONSHIP_FIELD).required().as(pointer())),
                        Requests.newActionRequest(targetVertexPath, action));
            } catch (ResourceException e) {
                // the other vertices are still notified
                logger.warn("Exception caught dispatching {} action against vertex {}. "
                        + "This may prevent edge temporal constraints from taking effect.", action, targetVertexPath, e);
            }
        }
    }
}
