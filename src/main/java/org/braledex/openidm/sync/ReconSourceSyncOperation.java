/*
 * Adapts source-side synchronization to a reconciliation run. The constructor passes the run's id
 * to the superclass and starts with no target accessor and no old value. The overrides send each
 * statistic to the run's shared statistics object. Existence checks are answered from ids and
 * targets the run has already queried, and fall back to loading an object only when nothing was
 * queried.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * Extension of {@link SourceSyncOperation} to decorate with reconciliation-specific logic
 */
class ReconSourceSyncOperation extends SourceSyncOperation {
    /** Recon context */
    private final ReconciliationContext reconContext;

    /**
     * Initializes a sync operation with useful context objects and special recon context object.
     */
    ReconSourceSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping, Context context,
            LinkAccess linkAccess, ReconciliationContext reconContext, LazyObjectAccessor sourceObjectAccessor,
            Correlation correlation, LinkService linkService, DurationTimer durationTimer,
            MetricsCollector metricsCollector, AssignmentProcessor assignmentProcessor,
            ChangeDetectionFactory changeDetectionFactory,
            OverrideAssignmentProcessor overrideAssignmentProcessor,
            ChangeIncorporation changeIncorporation, AccountPreservation accountPreservation,
            ApplicationReferenceProvider applicationReferenceProvider) {
        // The target accessor and old value start as the factory's null constants; the recon id
        // from the context is passed through as the operation's id.
        super(connectionFactory, objectMapping, context, linkAccess, sourceObjectAccessor, SyncOperationFactory.NULL_LAZY_OBJECT_ACCESSOR,
                SyncOperationFactory.NULL_OLD_VALUE, correlation, false, reconContext.reconId, linkService, durationTimer, metricsCollector,
                assignmentProcessor, changeDetectionFactory, overrideAssignmentProcessor, changeIncorporation, accountPreservation,
                applicationReferenceProvider);
        this.reconContext = reconContext;
    }

    @Override
    protected void sourceIdProcessed(boolean linkExisted) {
        // Records the situation and action this operation holds at the time of the call, along
        // with whether the link access created a link.
        reconContext.getStatistics().sourceIdProcessed(getSourceObjectId(), getTargetObjectId(), linkExisted,
                linkAccess.isLinkCreated(), situation, action);
    }

    @Override
    protected void registerSourceIdAsInvalid() {
        reconContext.getStatistics().addInvalidSourceId(getSourceObjectId());
    }

    @Override
    protected JsonValue getPreloadedTargetObject(String targetId) {
        // Is the target ObjectSet pre-loaded?
        if (reconContext.hasTargetsValues()) {
            // The cache is keyed by the linked target id. A null result here, like the fallthrough
            // below, leaves the caller to load the target itself.
            return reconContext.getTargets().get(linkAccess.getTargetId());
        }
        return null;
    }

    @Override
    protected boolean hasSourceObject() throws SynchronizationException {
        final boolean defined;
        if (sourceObjectAccessor != null && sourceObjectAccessor.getResourceId() != null) {
            // A loaded, non-null source object settles the question without consulting recon data.
            if (sourceObjectAccessor.isLoaded() && sourceObjectAccessor.getObject() != null) {
                defined = true;
            } else {
                // An empty id set triggers a real read. For example, with resource id "u1" not
                // loaded and source ids {"u1","u2"}, this returns true without loading anything.
                if (!reconContext.getSourceIds().isEmpty()) {
                    // Check against the source ids queried for this recon
                    defined = reconContext.getSourceIds().contains(sourceObjectAccessor.getResourceId());
                } else {
                    defined = getSourceObject() != null;
                }
            }
        } else {
            defined = false;
        }
        return defined;
    }

    @Override
    protected boolean hasTargetObject() throws SynchronizationException {
        final boolean defined;
        if (isTargetLoaded()) {
            defined = targetObjectAccessor.getObject() != null;
        } else if (targetObjectAccessor != null && targetObjectAccessor.getResourceId() != null) {
            // The resource id is normalized by the link type before the lookup, so the accessor's
            // id is compared in the form the link type defines. An empty target map falls through
            // to a direct load.
            if (!reconContext.getTargets().isEmpty()) {
                // Check against the targets queried for this recon
                String normalizedTargetId = linkAccess.getLinkType()
                        .normalizeTargetId(targetObjectAccessor.getResourceId());
                defined =  reconContext.getTargets().containsKey(normalizedTargetId);
            } else {
                // No queried targets, load the target object itself.
                defined = getTargetObject() != null;
            }
        } else {
            defined = false;
        }
        return defined;
    }

    @Override
    protected boolean hadEmptyTargetObjectSet() {
        // This is true only when a target query actually ran and returned nothing. A run that
        // never queried targets answers false even though its map is empty.
        return reconContext.isTargetQueried() && reconContext.getTargets().isEmpty();
    }

    /**
     * These counters update the statistics object that is shared through the recon context, so the
     * counts from every sync operation in the run add up there.
     */
    @Override
    protected void incrementUpdatedStat() {
        reconContext.getStatistics().incrementTargetUpdated();
    }

    @Override
    protected void incrementUnchangedStat() {
        reconContext.getStatistics().incrementTargetUnchanged();
    }

    @Override
    protected void incrementDeletedStat() {
        reconContext.getStatistics().incrementTargetDeleted();
    }

}
