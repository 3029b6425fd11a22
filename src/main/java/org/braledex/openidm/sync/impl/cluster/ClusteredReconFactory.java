package org.braledex.openidm.sync.impl.cluster;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.util.DateUtil;

/**
 * Specialized Factory for creation of clustered related objects.
 */
public class ClusteredReconFactory {

    /**
     * Can create a target id registry for source phase.
     * 
     * @param runTargetPhase whether the target phase is run
     * @param connectionFactory connection factory
     * @return The {@link ClusteredSourcePhaseTargetIdRegistry}.
     */
    public ClusteredSourcePhaseTargetIdRegistry newClusteredSourcePhaseTargetIdRegistry(boolean runTargetPhase,
            ConnectionFactory connectionFactory) {
        // Only a run with a target phase gets the registry built on the connection factory;
        // otherwise the factory is not passed on.
        if (runTargetPhase) {
            return new ClusteredSourcePhaseTargetIdRegistryImpl(connectionFactory);
        } else {
            return new NoOpClusteredSourcePhaseTargetIdRegistry();
        }
    }

    /**
     * Can create a target id registry for source phase.
     * 
     * @param connectionFactory connection factory
     * @return The {@link ClusteredSourcePhaseTargetIdRegistry}.
     */
    public ClusteredSourcePhaseTargetIdRegistry newClusteredSourcePhaseTargetIdRegistry(
            ConnectionFactory connectionFactory) {
        // Unlike the overload above, this always builds ClusteredSourcePhaseTargetIdRegistryImpl,
        // whatever the target phase setting.
        return new ClusteredSourcePhaseTargetIdRegistryImpl(connectionFactory);
    }

    /**
     * Can create a clustered job dispatcher.
     * 
     * @param connectionFactory connection factory
     * @return The {@link ClusteredReconJobDispatch}.
     */
    public ClusteredReconJobDispatch newClusteredSourceReconSchedulerDispatch(ConnectionFactory connectionFactory) {
        // The date helper is fixed to DateUtil.getDateUtil(); override this method to supply a
        // different one.
        return new SchedulerClusteredReconJobDispatch(connectionFactory, DateUtil.getDateUtil());
    }
}
