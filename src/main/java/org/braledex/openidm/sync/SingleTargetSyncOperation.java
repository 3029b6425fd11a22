/*
 * Variant of TargetSyncOperation used when only the target side is reconciled or synced. The
 * superclass constructor takes no ignorePostAction, so this class sets that inherited field
 * itself.
 */
package org.braledex.openidm.sync;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * TargetSyncOperation for when only the target is being reconciled/synced.
 */
class SingleTargetSyncOperation extends TargetSyncOperation {

    SingleTargetSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping,
            Context context, LinkAccess linkAccess,
            LazyObjectAccessor targetObjectAccessor, final boolean ignorePostAction, final String reconId,
            final DurationTimer durationTimer, final MetricsCollector metricsCollector) {
        super(connectionFactory, objectMapping, context, linkAccess, targetObjectAccessor, reconId, durationTimer,
                metricsCollector);
        // Set after super() returns, so any code in the superclass constructor still sees the
        // field's default value.
        this.ignorePostAction = ignorePostAction;
    }

}
