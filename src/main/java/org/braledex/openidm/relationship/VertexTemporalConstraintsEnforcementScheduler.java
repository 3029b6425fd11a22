package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Leverage the scheduling service to ensure temporal constraints are enforced in a timely and reliable fashion.
 * Provide capability to schedule requests which will be intercepted by temporal constraints interceptors to provide
 * enforcement of relationship effective date transitions.
 *
 * The {@link EdgeTemporalConstraint} class is concerned with effective start and end effect enforcement on edge
 * relationship fields. On a relationship field where at least one edge exists (traversing a reference field to one or
 * more relationship resources), then the edges may specify dates at which the relationship should take effect and be
 * set back to the undefined state. For example, an edge's {@link EdgeTemporalConstraint} may feature an effective start
 * of 10:00am on November 4th, and an effective end of 10p.m. on that same day. In such a situation, a minimum of two
 * jobs would be scheduled on behalf of this relationship field - a scheduled job to fire at 10:00am on the 4th and a
 * scheduled job to fire at 10p.m. So:
 * <ul>
 * <li>On the 4th at 10:00am a job is fired to touch the edge and dispatch a temporal constraints action. That action is
 *    responsible for rebuilding virtual properties so that sources and targets transition to the 'effective'
 *    state.</li>
 * <li>On the 4th at 10:00pm a job is fired to touch the edge and dispatch a temporal constraints action. That action
 *    is responsible for rebuilding virtual properties so that sources and targets transition to the 'ineffective'
 *    state.</li>
 * </ul>
 *
 * This class is responsible for the API which facilitates this scheduling.
 *
 * @see TemporalConstraintInterceptors For documentation of the enforcement mechanisms of temporal constraints.
 * @see EdgeTemporalConstraint Implements temporal constraints on edges.
 */
@Component(name = VertexTemporalConstraintsEnforcementScheduler.NAME, service = VertexTemporalConstraintsEnforcementScheduler.class)
public class VertexTemporalConstraintsEnforcementScheduler {

    static final String NAME = "org.braledex.openidm.relationship.vertex.temporal.constraints.enforcementscheduler";

    /**
     * Key under which the origin vertex and field travel in the invoke context.
     * VertexTemporalConstraintsScheduledService reads this same constant with required(), so a job
     * built without it fails when it runs.
     */
    public static final String TRAVERSAL_ORIGIN_STATE = "traversalOriginState";

    /**
     * Separator substituted for "/" when building the constraint host ID.
     */
    private static final String DASH = "-";

    private final TemporalConstraintSchedulerUtils schedulerUtils;

    /**
     * Constructor injection: the component activates only once a TemporalConstraintSchedulerUtils
     * service is bound.
     */
    @Activate
    public VertexTemporalConstraintsEnforcementScheduler(
            @Reference TemporalConstraintSchedulerUtils schedulerUtils) {
        this.schedulerUtils = schedulerUtils;
    }

    /**
     * Using the provided parameters, schedule a scheduling implementation to invoke the vertex temporal constraints
     * scheduled service to enforce a change in state at the start of the edge's validity.
     *
     * @param context The context to use to execute the scheduling request.
     * @param vertexPath The path to the vertex on whose virtual properties a constraint change of state is scheduled to
     *                   occur.
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     * @param startTime The time at which a state transition should occur
     * @param index The index the relationship specifies; used to calculate the ID of the job so that duplicate jobs are
     *              not triggered for the same transition on the same vertex-field.
     */
    void scheduleJobConstraintStart(Context context, String vertexPath, String vertexRelationshipField,
                                    String startTime, int index) {
        // The job ID depends only on the vertex path, field and index. Scheduling the same start
        // transition again therefore produces the same ID rather than a new one.
        String jobId = schedulerUtils.startJobId(getConstraintHostId(vertexPath, vertexRelationshipField), index);
        scheduleJob(context, vertexPath, vertexRelationshipField, startTime, jobId);
    }

    /**
     * Using the provided parameters, schedule a scheduling implementation to invoke the vertex temporal constraints
     * scheduled service to enforce a change in state at the end of the edge's validity.
     *
     * @param context The context to use to execute the scheduling request.
     * @param vertexPath The path to the vertex on whose virtual properties a constraint change of state is scheduled to
     *                   occur.
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     * @param endTime The time at which a state transition should occur
     * @param index The index the relationship specifies; used to calculate the ID of the job so that duplicate jobs are
     *              not triggered for the same transition on the same vertex-field.
     */
    void scheduleJobConstraintEnd(Context context, String vertexPath, String vertexRelationshipField, String endTime,
                                  int index) {
        // Same derivation as the start job but through endJobId, so the start and end transitions
        // for one vertex-field and index get distinct jobs.
        String jobId = schedulerUtils.endJobId(getConstraintHostId(vertexPath, vertexRelationshipField), index);
        scheduleJob(context, vertexPath, vertexRelationshipField, endTime, jobId);
    }

    /**
     * Using the provided parameters, delete any scheduled job whose nature is to transition an edge at the start of
     * its validity.
     *
     * @param context The context to use to execute the scheduling request.
     * @param vertexPath The path to the vertex which specifies the edge for which scheduled transitioning jobs are
     *                   to be deleted.
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     * @param index The index the relationship specifies; used to calculate the ID of the job so that duplicate jobs are
     *              not triggered for the same transition on the same vertex-field.
     */
    void deleteConstraintStartJob(Context context, String vertexPath, String vertexRelationshipField, int index) {
        // Must derive the ID exactly as scheduleJobConstraintStart does. Any difference in host ID
        // or index means the delete targets a job that was never created, and the real one still
        // fires.
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.startJobId(
                getConstraintHostId(vertexPath, vertexRelationshipField), index));
    }

    /**
     * Using the provided parameters, delete any scheduled job whose nature is to transition an edge at the end of
     * its validity.
     *
     * @param context The context to use to execute the scheduling request.
     * @param vertexPath The path to the vertex which specifies the edge for which scheduled transitioning jobs are
     *                   to be deleted.
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     * @param index The index the relationship specifies; used to calculate the ID of the job so that duplicate jobs are
     *              not triggered for the same transition on the same vertex-field.
     */
    void deleteConstraintEndJob(Context context, String vertexPath, String vertexRelationshipField, int index) {
        // Mirror of the end-job ID built in scheduleJobConstraintEnd; both must stay in step for
        // deletion to find the job.
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.endJobId(
                getConstraintHostId(vertexPath, vertexRelationshipField), index));
    }

    /**
     * Using the provided context and id, leverage the external scheduling service abstraction to schedule a job.
     *
     * @param context The context to use to execute the job scheduling request
     * @param vertexPath The ID of the vertex which specifies the edge for which a job is being scheduled to perform a
     *                   temporal constraints enforcement
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     * @param time The time at which the job should launch, as an ISO formatted date/time string
     * @param jobId The ID of the job, so the job can be secondarily associated to the relevant vertex relationship
     */
    private void scheduleJob(Context context, String vertexPath, String vertexRelationshipField, String time,
            String jobId) {
        // The invoke context carries only the origin vertex path and field. The edges themselves
        // are queried when the job fires, not captured now.
        JsonValue schedulerInvocationContext = getSchedulerInvokeContext(vertexPath, vertexRelationshipField);
        // This service name must equal the @SchedulerInvokeService value on
        // VertexTemporalConstraintsScheduledService, or the fired job has no service to invoke.
        JsonValue schedulerDispatchState = schedulerUtils.getSchedulerDispatchState(schedulerInvocationContext, time,
                "VertexTemporalConstraintsScheduledService");
        schedulerUtils.scheduleJob(context, jobId, schedulerDispatchState);
    }

    /**
     * Provide a string to identify the host upon which any given constraint is invoked. In this API's case, the host
     * is the reference field on the vertex which specifies an edge for which the temporal constraint exists.
     *
     * @param vertexPath The path to the vertex on whose virtual properties a constraint change of state is scheduled to
     *                   occur.
     * @param vertexRelationshipField The reference field on a vertex object which relates to an edge resource - one
     *                                side of a bi-directional relationship.
     *
     * @return A scheduled job identifier suffix pointing at a referenced edge whose effective state transition time
     * is the basis of the job's invocation
     */
    @VisibleForTesting
    String getConstraintHostId(String vertexPath, String vertexRelationshipField) {
        // Flattens the vertex path plus field into one dash-separated token for use in job IDs.
        // For example, "managed/user/1" with field "roles" becomes "managed/user/1/roles" and then
        // "managed-user-1-roles". Every slash is replaced, including slashes inside the field
        // argument.
        return ResourcePath.resourcePath(vertexPath).concat(vertexRelationshipField).toString().replace("/", DASH);
    }

    /**
     * Get the scheduler invoke context required when enforcing vertex temporal constraints for a field. The context
     * holds the traversal origin state and the action to dispatch.
     *
     * @param originVertexPath path.
     * @param originRelationshipField field.
     *
     * @return the invocation context.
     */
    @VisibleForTesting
    JsonValue getSchedulerInvokeContext(String originVertexPath, String originRelationshipField) {
        // The action must be relationshipNotification.
        // VertexTemporalConstraintsScheduledService.execute throws an ExecutionException for any
        // other value.
        return json(object(field(TRAVERSAL_ORIGIN_STATE,
                    traversalOriginState(originVertexPath, originRelationshipField)),
                field("action", RelationshipNotificationAction.relationshipNotification.name())));
    }

    /**
     * Instantiate the necessary scheduler invoke context json object for a traversal between two vertices. The base
     * context from which the traversal should be initiated.
     *
     * This traversal origin state definition applies to the following path: origin ===> reference field.
     *
     * @param originVertexPath  path.
     * @param originRelationshipField field.
     *
     * @return scheduler invoke context.
     */
    private JsonValue traversalOriginState(String originVertexPath, String originRelationshipField) {
        // These two key names are read literally by queryEdgesAndDispatchSignals and
        // fullTraversalState; renaming either breaks the running job.
        return json(object(
                field("originVertexPath", originVertexPath),
                field("originRelationshipField", originRelationshipField)));
    }
}
