/*
 * Variant of SourceSyncOperation used when only the source side is reconciled or synced. It adds
 * no state or behaviour of its own and passes every argument straight to the SourceSyncOperation
 * constructor.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * SourceSyncOperation for when only the source is being reconciled/synced.
 */
class SingleSourceSyncOperation extends SourceSyncOperation {

    SingleSourceSyncOperation(ConnectionFactory connectionFactory,
            ObjectMapping objectMapping, Context context, LinkAccess linkAccess,
            LazyObjectAccessor sourceObjectAccessor,
            LazyObjectAccessor targetObjectAccessor, Correlation correlation, boolean ignorePostAction,
            final JsonValue oldValue, final String reconId,
            final LinkService linkService, final DurationTimer durationTimer,
            final MetricsCollector metricsCollector, final AssignmentProcessor assignmentProcessor,
            final ChangeDetectionFactory changeDetectionFactory,
            final OverrideAssignmentProcessor overrideAssignmentProcessor,
            final ChangeIncorporation changeIncorporation,
            final AccountPreservation accountPreservation, final ApplicationReferenceProvider applicationReferenceProvider) {
        // The order differs from this constructor's own: oldValue moves ahead of correlation and
        // ignorePostAction. A change to either signature must keep these positions aligned,
        // because arguments of matching types would otherwise be swapped without any error.
        super(connectionFactory, objectMapping, context, linkAccess, sourceObjectAccessor,
                targetObjectAccessor, oldValue, correlation, ignorePostAction, reconId, linkService, durationTimer,
                metricsCollector, assignmentProcessor, changeDetectionFactory, overrideAssignmentProcessor,
                changeIncorporation, accountPreservation, applicationReferenceProvider);
    }

}
