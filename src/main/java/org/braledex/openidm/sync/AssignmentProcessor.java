package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;

/**
 * Given a specific assignment script and assignment attributes, executes assign or un-assign logic to calculate the
 * resulting target objects.
 *
 * Depending on the underlying assignment implementation type, different actions are expected to be taken, for
 * example: role grants/revocations for relationship-type roles; memberOf attribute re-calculation for "classic",
 * group membership-style roles, etc. Therefore each assignment script current state needs to be tracked in an
 * implementation-specific resource (`assignment.lastSync.$type` field in this case).
 *
 * By changing the `assignmentProcessor` value you can switch different assignment script types.
 */
@FunctionalInterface
public interface AssignmentProcessor {

    /**
     * Transform the _target object (accounts) based on the assignment script calculation and current assignment
     * attributes state.
     *
     * @param source
     *            The _source object (workforce)
     * @param target
     *            The _target object (accounts)
     * @param existingTarget
     *            The existing _target object
     * @param attributes
     *            The attributes built up during the retrieval of the  _source objects' assignments
     * @throws SynchronizationException when an error occurs
     */
    void applyAssignments(JsonValue source, JsonValue target, JsonValue existingTarget, JsonValue attributes)
            throws SynchronizationException;
}
