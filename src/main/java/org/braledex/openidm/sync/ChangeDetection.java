package org.braledex.openidm.sync;

/**
 * Interface for classes implementing logic intended to isolate implementation type specific assign/unassign
 * logic from the generic synchronization orchestration logic.
 *
 * By changing the `assignmentProcessor.[changeDetection.]type` value, you can switch different implementations
 * for this.
 */
@FunctionalInterface
public interface ChangeDetection {

    /**
     * Calculates the situation for changes to the _source side (ie workforce) that is populating
     * an entire assignment context state. This may include changes to
     *
     * - one or more assignment(s) that are present on the source, but are missing from the target
     * - single or mass un-assigning of a target, assuming all source assignments have a target assigned
     * - or a combination of the above
     *
     * The evaluation of what needs doing is postponed until all the work has been gathered from all the
     * contributing assignment scripts but before submitting the changes to the target.
     *
     * @return the calculated situation
     * @throws SynchronizationException
     *          On Error.
     */
    Situation assessChangeSensitiveSituation() throws SynchronizationException;

}
