/*
 * Implements the source phase of ReconWorker. For each link qualifier it wraps the source object
 * in a LazyObjectAccessor and runs a source sync operation. It then tells the target-id registry
 * which target was reached and records the association through the run's persistence strategy.
 */
package org.braledex.openidm.sync;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * The source phase's worker: synchronizes one source object, and tells the run which target it reached.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Source Recon")
@Component(name = ReconSource.PID, service = Recon.class)
public class ReconSource extends ReconWorker<ReconSourceSyncOperation> {
    static final String PID = "org.braledex.openidm.sync.recon.source";

    @Activate
    public ReconSource(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory, @Reference SyncOperationFactory syncOperationFactory,
            @Reference MetricsCollector metricsCollector) {
        super(connectionFactory, syncOperationFactory, metricsCollector);
    }

    @Override
    ReconSourceSyncOperation operation(String id, JsonValue object, ReconciliationContext reconContext,
            Context context, Map<String, Map<String, Link>> allLinks, String linkQualifier)
            throws SynchronizationException {
        ObjectMapping mapping = reconContext.getObjectMapping();
        // With no object, as in a run by id whose query yields only the id, the accessor gets the
        // id alone; otherwise it is given the object already queried. Both use the mapping's
        // default source fields.
        LazyObjectAccessor source = object == null
                ? new LazyObjectAccessor(connectionFactory, mapping.getSourceObjectSet(), id, metricsCollector,
                        mapping.getDefaultSourceFields())
                : new LazyObjectAccessor(connectionFactory, mapping.getSourceObjectSet(), id, object,
                        metricsCollector, mapping.getDefaultSourceFields());
        // A new DurationTimer is made for each operation, so each qualifier's operation is timed
        // apart.
        return syncOperationFactory.reconSourceSyncOperation(id, mapping, context, linkQualifier, reconContext,
                source, allLinks, new DurationTimer());
    }

    @Override
    void processed(ReconSourceSyncOperation operation, ReconciliationContext reconContext, Context context,
            String linkQualifier, SourcePhaseTargetIdRegistration targetIdRegistry,
            SynchronizationException failure) {
        // Skipped when the phase has no registry or the operation reached no target. A reported id
        // marks that target as reached by a source.
        if (targetIdRegistry != null && operation.getTargetObjectId() != null) {
            targetIdRegistry.targetIdReconciled(operation.getTargetObjectId());
        }
        // Records the situation and action by name, null when the operation set none, together
        // with the status string and any ambiguous target ids.
        reconContext.getAssociationPersistenceStrategy().sourcePhaseAssociationMade(context, operation,
                linkQualifier, name(operation.situation), name(operation.action), status(failure), failure,
                operation.getAmbiguousTargetIds());
    }
}
