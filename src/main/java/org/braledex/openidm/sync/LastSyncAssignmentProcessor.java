/*
 * Reapplies to a target the attributes of the assignments recorded at the source's last sync, for
 * this link qualifier.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.services.context.Context;

/**
 * Rebuilds the target attributes that the assignments recorded at the last synchronization gave: the
 * counterpart of {@link EffectiveAssignmentProcessor}, which applies the current assignments.
 */
class LastSyncAssignmentProcessor extends BaseAssignmentProcessor {

    LastSyncAssignmentProcessor(Context context, String mappingName, String linkQualifier,
            LastSyncConfig lastSyncConfig, DecryptionFunction decryptFunction) {
        super(context, mappingName, linkQualifier, lastSyncConfig, decryptFunction);
    }

    @Override
    public void applyAssignments(JsonValue source, JsonValue oldSource, JsonValue target, JsonValue existingTarget)
            throws SynchronizationException {
        // One map per call, passed to every attribute operation of every assignment.
        final JsonValue attributesInfoMap = json(object());
        // Assignments of other link qualifiers are skipped. An assignment without attributes adds
        // nothing, and one without a weight counts as weight 0.
        getLastSyncEffectiveAssignments(source).stream()
                .filter(assignmentMatchesLinkQualifier(linkQualifier))
                .forEach(assignment -> assignment.get(ATTRIBUTES_FIELD).defaultTo(JsonValue.array()).stream()
                        .forEach(applyAttributeOperation(target, ASSIGNMENT_OP_FIELD, attributesInfoMap,
                                assignment.get(ASSIGNMENT_WEIGHT).defaultTo(0).asInteger())));
    }
}
