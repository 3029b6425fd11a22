package org.braledex.openidm.sync;

import java.util.Collection;

/**
 * Registry for the static shared state between the phases of one reconcile process in order to remove deleted
 * targets of a mapping from the linking and reconciliation process. This interface is required for access to <b>
 * the getTargetPhaseIds</b>.
 *
 */
interface LocalSourcePhaseTargetIdRegistry extends SourcePhaseTargetIdRegistration {

    /**
     * @return the registered target identifiers for the current source phase
     */
    Collection<String> getTargetPhaseIds();

}
