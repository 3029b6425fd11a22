package org.braledex.openidm.sync;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * Provides support for performing a single reconciliation target phase operation.
 */
public class ReconTargetSyncOperation extends TargetSyncOperation {
    /** The keeper of the statistics */
    private final ReconciliationContext reconContext;

    /**
     * Instantiates a new reconciliation sync operation.
     *
     * @param connectionFactory used to modify existing or new entries (associations, reconciled objects)
     * @param objectMapping the mapping service
     * @param context the context of the request that caused this sync operation
     * @param linkAccess the link access to load, suggest or set link
     * @param targetObjectAccessor the target object set accessor
     * @param reconContext the shared context for this reconciliation basic synchronization process
     * @param durationTimer the timer that measures the duration of the synchronization operation
     * @param metricsCollector required to represent/register reconciliation metric relevant information
     */
    ReconTargetSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping,
                    Context context, LinkAccess linkAccess, LazyObjectAccessor targetObjectAccessor,
                    ReconciliationContext reconContext, DurationTimer durationTimer, MetricsCollector metricsCollector) {
        // The recon id is taken from the shared context, so every target-phase operation of one
        // reconciliation reports under the same run.
        super(connectionFactory, objectMapping, context, linkAccess, targetObjectAccessor,
                reconContext.reconId, durationTimer, metricsCollector);
        this.reconContext = reconContext;
    }

    /**
     * Marks the target id as processed, providing the statistic with information about the
     * linking state between the source object and the target object
     *
     * @param linkExisted if a link existed before this reconciliation
     */
    @Override
    protected void markTargetIdAsProcessed(boolean linkExisted) {
        // Both link states go to the statistics: whether a link existed before this run and
        // whether this operation created one.
        reconContext.getStatistics().targetIdProcessed(getSourceObjectId(), getTargetObjectId(),
                linkExisted, linkAccess.isLinkCreated(), situation, action);
    }

    @Override
    protected void addInvalidTargetId(String targetId) {
        // A null id is dropped rather than recorded, so the invalid-target list only ever holds
        // real ids.
        if (targetId != null) {
            reconContext.getStatistics().addInvalidTargetId(targetId);
        }
    }

    @Override
    protected boolean hasSourceObject() throws SynchronizationException {
        boolean defined = false;
        // Without a source id there is nothing to look up, so the source counts as absent.
        if (sourceObjectAccessor != null && sourceObjectAccessor.getResourceId() != null) {
            // An object already loaded is used directly, avoiding another read or a lookup in the
            // id set.
            if (sourceObjectAccessor.isLoaded() && sourceObjectAccessor.getObject() != null) {
                defined = true;
            } else if (reconContext.getSourceIds() != null) {
                // Integrity check enabled in current recon type
                defined = reconContext.getSourceIds().contains(sourceObjectAccessor.getResourceId());
            } else {
                // No integrity check configured, check source object is accessible
                defined = getSourceObject() != null;
            }
        }
        return defined;
    }

    @Override
    protected boolean hasTargetObject() throws SynchronizationException {
        boolean defined;
        if (isTargetLoaded()) {
            defined = targetObjectAccessor.getObject() != null;
        } else if (targetObjectAccessor != null && targetObjectAccessor.getResourceId() != null) {
            // When the context holds the target id map, existence is decided from that map alone,
            // with no read of the target system.
            if (reconContext.getTargets() != null) {
                // Integrity check enabled in current recon type
                String normalizedTargetId =
                        linkAccess.getLinkType().normalizeTargetId(targetObjectAccessor.getResourceId());
                // The id is normalized by the link type first, so a lookup matches keys that
                // differ from the raw id only in a way the link type normalizes away.
                defined = reconContext.getTargets().containsKey(normalizedTargetId);
            } else {
                // No integrity check configured, check target object is accessible
                defined = getTargetObject() != null;
            }
        } else {
            // A missing accessor or id means the target cannot exist for this operation.
            defined = false;
        }
        return defined;
    }
}
