/*
 * Implements the target phase of ReconWorker. For each link qualifier it wraps a target object in
 * a LazyObjectAccessor and runs a target sync operation with the run's link type. It then records
 * the association through the run's persistence strategy.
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
 * The target phase's worker: synchronizes one target object that no source reached.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Target Recon")
@Component(name = ReconTarget.PID, service = Recon.class)
public class ReconTarget extends ReconWorker<ReconTargetSyncOperation> {
    static final String PID = "org.braledex.openidm.sync.recon.target";

    @Activate
    public ReconTarget(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory, @Reference SyncOperationFactory syncOperationFactory,
            @Reference MetricsCollector metricsCollector) {
        super(connectionFactory, syncOperationFactory, metricsCollector);
    }

    @Override
    ReconTargetSyncOperation operation(String id, JsonValue object, ReconciliationContext reconContext,
            Context context, Map<String, Map<String, Link>> allLinks, String linkQualifier) {
        ObjectMapping mapping = reconContext.getObjectMapping();
        // Always handed the object as the target query returned it, with the mapping's default
        // target fields.
        LazyObjectAccessor target = new LazyObjectAccessor(connectionFactory, mapping.getTargetObjectSet(), id,
                object, metricsCollector, mapping.getDefaultTargetFields());
        // Uses the run's link type and a fresh DurationTimer for each operation.
        return syncOperationFactory.reconTargetSyncOperation(mapping, context, target, reconContext.getLinkType(),
                linkQualifier, reconContext, new DurationTimer());
    }

    @Override
    void processed(ReconTargetSyncOperation operation, ReconciliationContext reconContext, Context context,
            String linkQualifier, SourcePhaseTargetIdRegistration targetIdRegistry,
            SynchronizationException failure) {
        // Unlike the source phase, reports no target id to a registry and no ambiguous targets. It
        // records only the qualifier, situation and action by name, status and failure.
        reconContext.getAssociationPersistenceStrategy().targetPhaseAssociationMade(context, operation,
                linkQualifier, name(operation.situation), name(operation.action), status(failure), failure);
    }
}
