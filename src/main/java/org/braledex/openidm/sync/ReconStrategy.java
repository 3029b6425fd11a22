package org.braledex.openidm.sync;

import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.metrics.Name;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Implemented by a reconciliation strategy component.
 */
interface ReconStrategy {
    /**
     * Base of the component names for strategy implementations; RECON_STRATEGY_PROPERTY_NAME is
     * the service property that picks one.
     */
    String BASE_PID = "org.braledex.openidm.recon.strategy";

    String RECON_STRATEGY_PROPERTY_NAME = "recon.strategy.type";

    /**
     * Metric names are nested under "recon", one per phase, with source pages beneath the source
     * phase.
     */
    Name EVENT_RECON = Name.name("recon");
    Name EVENT_RECON_ID_QUERIES = Name.name("recon.id-queries-phase");
    Name EVENT_RECON_SOURCE = Name.name("recon.source-phase");
    Name EVENT_RECON_SOURCE_PAGE = Name.name("recon.source-phase.page");
    Name EVENT_RECON_TARGET = Name.name("recon.target-phase");

    /**
     * Create and return a newly prepared {@link ReconciliationContext}.
     *
     * @param contextSupplier the context to use.
     * @param reconAction the reconciliation action
     * @param objectMapping the object mapping
     * @param reconId the reconciliation run id.
     * @param sourceParams the source parameters
     * @param targetParams the target parameters
     * @param associationPersistenceStrategyFactory the association strategy
     * @return a Promise of the {@link ReconciliationContext}
     */
    Promise<ReconciliationContext, ResourceException> newReconContext(
            Supplier<Context> contextSupplier,
            ReconciliationService.ReconAction reconAction, ObjectMapping objectMapping,
            String reconId,
            JsonValue sourceParams, JsonValue targetParams,
            ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory);

    /**
     * Dispatch the reconciliation run with provided context to the implementation.
     *
     * @param reconContext the reconciliation context
     * @return a Promise of the {@link ReconciliationContext}
     */
    Promise<ReconciliationContext, SynchronizationException> dispatchRecon(ReconciliationContext reconContext);
}
