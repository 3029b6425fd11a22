package org.braledex.openidm.sync;

/**
 * Receives the target ids reconciled during the source phase of a recon.
 */
public interface SourcePhaseTargetIdRegistration {

    /**
     * Record target id as reconciled.
     *
     * @param targetId the target id of the reconciled object
     */
    void targetIdReconciled(final String targetId);
}
