package org.braledex.openidm.sync;

import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;

/**
 * The account state that {@link AccountPreservation} kept: the override assignment it created, and its path.
 */
public class PreservedAccount {
    /**
     * Both values are stored as given, with no null check, and never change afterwards.
     */
    private final ResourcePath overrideAssignmentPath;
    private final ResourceResponse createdAssignment;

    public PreservedAccount(ResourcePath overrideAssignmentPath, ResourceResponse createdAssignment) {
        this.overrideAssignmentPath = overrideAssignmentPath;
        this.createdAssignment = createdAssignment;
    }

    public ResourcePath getOverrideAssignmentPath() {
        return overrideAssignmentPath;
    }

    public ResourceResponse getCreatedAssignment() {
        return createdAssignment;
    }
}
