/*
 * Runs the action the caller gives on one source object, with the situation fixed at construction
 * instead of assessed. sync loads the source's link, performs the action through the given
 * assignment processor and reports SUCCESS.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * Takes an action the caller names, in a situation the caller names, on a source and target object the caller
 * hands in: no correlation or situation assessment.
 */
class ExplicitLinkSyncOperation extends SyncOperation {
    private final AssignmentProcessor assignmentProcessor;

    ExplicitLinkSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping, Context context,
            LinkAccess linkAccess, LazyObjectAccessor sourceObjectAccessor, LazyObjectAccessor targetObjectAccessor,
            Situation situation, ReconAction action, String reconId, DurationTimer durationTimer,
            MetricsCollector metricsCollector, AssignmentProcessor assignmentProcessor) {
        super(connectionFactory, objectMapping, context, linkAccess, sourceObjectAccessor, targetObjectAccessor,
                reconId, durationTimer, metricsCollector);
        // These are set here in the inherited fields, since this class's sync does no assessment
        // that would fill them.
        this.situation = situation;
        this.action = action;
        this.assignmentProcessor = assignmentProcessor;
    }

    @Override
    JsonValue sync() throws SynchronizationException {
        // The link for the source id is loaded into linkAccess before the action runs.
        linkAccess.loadForSource(context, getSourceObjectId());
        performAction(getSourceObject(), null, assignmentProcessor);
        // SUCCESS is reported whenever performAction returns; failures leave as a
        // SynchronizationException instead.
        return toJsonValue("SUCCESS");
    }
}
