package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValueFunctions.pointer;

import java.util.Map;

import org.braledex.audit.events.AuditEvent;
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
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the scheduled jobs of edge temporal constraints: when a constraint's window opens or closes, each vertex
 * of the job's traversal state ({@code traversalState[]}, written by the edge temporal constraints schedulers)
 * is sent {@code relationshipNotification}, so that it recomputes what the edge grants.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM edge temporal constraints service")
@SchedulerInvokeService("EdgeTemporalConstraintsScheduledService")
@Component(name = EdgeTemporalConstraintsScheduledService.NAME,
        reference = @Reference(name = "ref_EdgeTemporalConstraintsScheduledService_AuditService",
                service = RouteService.class, target = "(openidm.router.prefix=audit/*)"))
public class EdgeTemporalConstraintsScheduledService implements ScheduledService {
    private static final Logger logger = LoggerFactory.getLogger(EdgeTemporalConstraintsScheduledService.class);

    static final String NAME = "org.braledex.openidm.edge.temporal.constraints";

    private final ConnectionFactory connectionFactory;

    @Activate
    public EdgeTemporalConstraintsScheduledService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void execute(Context context, Map<String, Object> scheduledContext) throws ExecutionException {
        final JsonValue invokeContext = new JsonValue(scheduledContext).get("scheduler.invokeContext");
        final String action = invokeContext.get("action").asString();
        if (!RelationshipNotificationAction.relationshipNotification.name().equals(action)) {
            throw new ExecutionException("Action '" + action + "' configured in schedule not supported by the "
                    + EdgeTemporalConstraintsScheduledService.class.getSimpleName() + ".");
        }
        for (JsonValue state : invokeContext.get(AbstractEdgeTemporalConstraintsEnforcementScheduler.TRAVERSAL_STATE)
                .required()) {
            final ResourcePath target = ResourcePath.resourcePath(state.get("targetVertexPath").required().asString());
            try {
                connectionFactory.getConnection().action(new EdgeTraversalContext(context,
                                ResourcePath.resourcePath(state.get("originVertexPath").required().asString()),
                                state.get("originRelationshipField").required().as(pointer()),
                                target, state.get("targetRelationshipField").required().as(pointer())),
                        Requests.newActionRequest(target, action));
            } catch (ResourceException e) {
                logger.warn("Exception caught dispatching {} action against vertex {}. "
                        + "This may prevent edge temporal constraints from taking effect.", action, target, e);
            }
        }
    }

    @Override
    public void auditScheduledService(Context context, AuditEvent auditEvent) throws ExecutionException {
        try {
            connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest("audit/access", auditEvent.getValue()));
        } catch (ResourceException e) {
            throw new ExecutionException("Unable to audit scheduled service", e);
        }
    }
}
