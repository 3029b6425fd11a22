/*
 * Lists a run's stages in order, each tied to a ReconState and a description. Every ACTIVE stage
 * has the ACTIVE state, and each COMPLETED stage has its own final state.
 */
package org.braledex.openidm.sync;

/**
 * The stages a reconciliation run goes through, in order; a run ends in one of the COMPLETED stages.
 */
public enum ReconStage {
    ACTIVE_INITIALIZED(ReconState.ACTIVE, "Initialized"),
    ACTIVE_QUERY_ENTRIES(ReconState.ACTIVE, "Querying the source, target and links"),
    ACTIVE_RECONCILING_SOURCE(ReconState.ACTIVE, "Reconciling the source"),
    ACTIVE_RECONCILING_TARGET(ReconState.ACTIVE, "Reconciling targets not matched in the source phase"),
    ACTIVE_PROCESSING_RESULTS(ReconState.ACTIVE, "Running the result script"),
    COMPLETED_SUCCESS(ReconState.SUCCESS, "Reconciliation completed."),
    COMPLETED_FAILED(ReconState.FAILED, "Reconciliation failed."),
    COMPLETED_CANCELED(ReconState.CANCELED, "Reconciliation canceled.");

    private final ReconState state;
    private final String description;

    ReconStage(ReconState state, String description) {
        this.state = state;
        this.description = description;
    }

    public ReconState getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Complete means any state but ACTIVE, which holds only for the three COMPLETED stages.
     */
    public boolean isComplete() {
        return state != ReconState.ACTIVE;
    }
}
