/*
 * Runs one object through every link qualifier of the run's mapping. For each qualifier the
 * subclass builds the operation and its sync runs. The outcome is then counted in the run's
 * statistics, the subclass records the association, and an audit entry is written. A sync failure
 * is kept and reported rather than thrown, so the next qualifier still runs; a failure while
 * building the operation ends the call.
 */
package org.braledex.openidm.sync;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.audit.util.Status;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the two phase workers share: for each link qualifier of the mapping, one sync operation is run, its
 * outcome counted and its association recorded.
 *
 * @param <T> the kind of sync operation
 */
abstract class ReconWorker<T extends SyncOperation> implements Recon {
    private static final Logger logger = LoggerFactory.getLogger(ReconWorker.class);

    /**
     * Package-visible so the subclasses can build accessors and operations with them.
     */
    final ConnectionFactory connectionFactory;
    final SyncOperationFactory syncOperationFactory;
    final MetricsCollector metricsCollector;

    ReconWorker(ConnectionFactory connectionFactory, SyncOperationFactory syncOperationFactory,
            MetricsCollector metricsCollector) {
        this.connectionFactory = connectionFactory;
        this.syncOperationFactory = syncOperationFactory;
        this.metricsCollector = metricsCollector;
    }

    /** Makes the operation for the object and link qualifier. */
    abstract T operation(String id, JsonValue object, ReconciliationContext reconContext, Context context,
            Map<String, Map<String, Link>> allLinks, String linkQualifier) throws SynchronizationException;

    /** Records what the operation did, after it ran. */
    abstract void processed(T operation, ReconciliationContext reconContext, Context context, String linkQualifier,
            SourcePhaseTargetIdRegistration targetIdRegistry, SynchronizationException failure);

    @Override
    public void recon(String id, JsonValue object, ReconciliationContext reconContext, Context context,
            Map<String, Map<String, Link>> allLinks, SourcePhaseTargetIdRegistration targetIdRegistry)
            throws SynchronizationException {
        // Qualifiers are computed for each call from the context and run. An object with two
        // qualifiers is synchronized, counted and audited twice.
        for (String linkQualifier : reconContext.getObjectMapping().getAllLinkQualifiers(context, reconContext)) {
            // A SynchronizationException here is not caught: this qualifier gets no statistics,
            // association or audit entry, and later qualifiers are skipped.
            T operation = operation(id, object, reconContext, context, allLinks, linkQualifier);
            SynchronizationException failure = null;
            // Only a SynchronizationException from sync is caught and kept; it is logged at debug
            // level only, since the association and audit entry carry it.
            try {
                operation.sync();
            } catch (SynchronizationException e) {
                logger.debug("Object {} of recon {} failed", id, reconContext.getReconId(), e);
                failure = e;
            }
            // True counts a success, false a failure.
            reconContext.getStatistics().addStatus(failure == null);
            // The association is recorded before the audit write, so it stands even when auditing
            // fails.
            processed(operation, reconContext, context, linkQualifier, targetIdRegistry, failure);
            audit(operation, reconContext, context, failure);
        }
    }

    /** Writes the entry of the object to the {@code recon} audit topic. */
    private void audit(T operation, ReconciliationContext reconContext, Context context,
            SynchronizationException failure) {
        // The entry type stays at its default, and the mapping name comes from the run.
        ReconAuditEventLogger entry = new ReconAuditEventLogger(operation, reconContext.getMapping(), context);
        entry.setReconciliationServiceReconAction(reconContext.getReconAction());
        entry.setReconId(reconContext.getReconId());
        entry.setStatus(failure == null ? Status.SUCCESS : Status.FAILURE);
        entry.setException(failure);
        entry.setMessage(failure == null ? null : failure.getMessage());
        // A failed audit write is only logged as a warning, keyed by the source object id, and
        // does not fail the object.
        try {
            entry.logEntry(connectionFactory, reconContext);
        } catch (SynchronizationException e) {
            logger.warn("Failed to audit object {} of recon {}", operation.getSourceObjectId(),
                    reconContext.getReconId(), e);
        }
    }

    /**
     * Gives the status as a plain string for the association strategy, while the audit entry uses
     * the Status enum.
     */
    static String status(SynchronizationException failure) {
        return failure == null ? "SUCCESS" : "FAILURE";
    }

    static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
