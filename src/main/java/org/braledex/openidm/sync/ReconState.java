/*
 * Enumerates the four states a reconciliation run can report, each annotated with a human-readable
 * title used for display.
 */
package org.braledex.openidm.sync;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.EnumTitle;

/**
 * The state of a reconciliation run.
 */
@Description("Recon state")
public enum ReconState {
    @EnumTitle("In-progress") ACTIVE,
    @EnumTitle("Successfully canceled") CANCELED,
    @EnumTitle("Finished because of failure") FAILED,
    @EnumTitle("Completed successfully") SUCCESS,
}
