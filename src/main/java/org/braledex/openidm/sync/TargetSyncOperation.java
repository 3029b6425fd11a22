/*
 * Synchronizes one target object from the target side: the link is loaded by target id to find a
 * source id, then the target's validity and link state choose a situation and the mapping's policy
 * picks the action. The situation is TARGET_IGNORED for an invalid target, CONFIRMED or
 * SOURCE_MISSING when a link exists, and UNASSIGNED otherwise. Subclasses can override the two
 * empty hooks to record processed and invalid targets.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * Synchronizes one target object that no source reached: a target without a link is UNASSIGNED, one whose
 * linked source is gone is SOURCE_MISSING; the mapping's policy names the action.
 */
public abstract class TargetSyncOperation extends SyncOperation {
    protected boolean ignorePostAction;

    TargetSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping, Context context,
            LinkAccess linkAccess, LazyObjectAccessor targetObjectAccessor, String reconId,
            DurationTimer durationTimer, MetricsCollector metricsCollector) {
        // No source accessor is given; the source id is set only later, from the link.
        super(connectionFactory, objectMapping, context, linkAccess, null, targetObjectAccessor, reconId,
                durationTimer, metricsCollector);
    }

    /** Counts the processed target (in a reconciliation). */
    protected void markTargetIdAsProcessed(boolean linkExisted) {
    }

    /** Records that the target is not valid for the mapping (in a reconciliation). */
    protected void addInvalidTargetId(String targetId) {
    }

    protected boolean hasSourceObject() throws SynchronizationException {
        return getSourceObject() != null;
    }

    protected boolean hasTargetObject() throws SynchronizationException {
        return getTargetObject() != null;
    }

    @Override
    JsonValue sync() throws SynchronizationException {
        boolean linkExisted = false;
        try {
            linkAccess.loadForTarget(context, getTargetObjectId());
            linkExisted = linkAccess.isLinkPresent();
            if (linkExisted) {
                setSourceObjectId(linkAccess.getSourceId());
            }
            // A target that no longer exists is reported as success without choosing a situation
            // or action.
            if (!hasTargetObject()) {
                return toJsonValue("SUCCESS");
            }
            if (!objectMapping.isValid("validTarget", getTargetObject(), getLinkQualifier(), context)) {
                addInvalidTargetId(getTargetObjectId());
                situation = Situation.TARGET_IGNORED;
            } else if (linkExisted) {
                situation = hasSourceObject() ? Situation.CONFIRMED : Situation.SOURCE_MISSING;
            } else {
                situation = Situation.UNASSIGNED;
            }
            action = objectMapping.getAction(situation);
            // CREATE, UPDATE and LINK are not performed from here; any other action runs with no
            // assignment processing.
            if (action != ReconAction.CREATE && action != ReconAction.UPDATE && action != ReconAction.LINK) {
                performAction(null, null, SyncOperationFactory.NO_OP_ASSIGNMENT_PROCESSOR);
            }
            return toJsonValue("SUCCESS");
        } finally {
            // Runs even on the early return or an exception; linkExisted stays false if loading
            // the link threw.
            markTargetIdAsProcessed(linkExisted);
        }
    }
}
