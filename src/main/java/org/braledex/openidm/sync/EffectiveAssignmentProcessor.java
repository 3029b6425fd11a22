package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.services.context.Context;

/**
 * Performs assignment attribute synchronisation driven by effective assignments.
 */
public class EffectiveAssignmentProcessor extends BaseAssignmentProcessor {

    static final String ON_UNASSIGNMENT_FIELD = "onUnassignment";
    static final String UNASSIGNMENT_OP_FIELD = "unassignmentOperation";

    static Predicate<JsonValue> assignmentBelongsToMapping(final String mappingName) {
        // Comparing from mappingName means an assignment without "mapping" (asString() null) is
        // simply excluded rather than throwing. mappingName itself must be non-null.
        return assignment -> mappingName.equals(assignment.get("mapping").asString());
    }

    public EffectiveAssignmentProcessor(Context context, String mappingName, String linkQualifier,
            LastSyncConfig lastSyncConfig, DecryptionFunction decryptFunction) {
        super(context, mappingName, linkQualifier, lastSyncConfig, decryptFunction);
    }

    /**
     * Applies the synchronization attribute modifications declared by assignments associated with
     * this mapping and linkQualifier to the incoming target object.
     * <p>
     * Assignments present in {@code oldSource} but missing from {@code source} are unassigned, and
     * attributes removed from an assignment whose revision changed are unassigned as well. See
     * {@link #getLastSyncEffectiveAssignments(JsonValue)} for more detail.
     *
     * @param source
     *            the source object synchronization is starting from
     * @param oldSource
     *            the old (stale) source object; used for diff comparison. Can be null.
     * @param target
     *            the target object to apply attribute value modifications to.
     * @param existingTarget
     *            an existing target object. Is null if target doesn't exist
     * @throws SynchronizationException
     *             if there was an error updating the target object.
     */
    @Override
    public void applyAssignments(JsonValue source, JsonValue oldSource, JsonValue target,
            JsonValue existingTarget) throws SynchronizationException {

        // Current state of assignments FOR THIS LINK
        final Map<String, JsonValue> currentAssignmentStates = source.get(effectiveAssignmentsField)
                .stream()
                .filter(assignmentBelongsToMapping(mappingName)
                        .and(assignmentMatchesLinkQualifier(linkQualifier)))
                .collect(Collectors.toMap(
                        effectiveAssignment -> effectiveAssignment.get("_id").asString(),
                        Function.identity()));

        // Old state of assignments as recorded by last successful synchronisation
        final Map<String, JsonValue> oldAssignmentStates = oldSource != null
                && lastSyncProvided(oldSource)
                        ? oldAssignmentsMap(oldSource)
                        : oldAssignmentsMap(source);

        // Handles the case where assignments have been removed or updated in the source
        // and performs the necessary writes to the target
        for (Map.Entry<String, JsonValue> oldAssignmentEntry : oldAssignmentStates.entrySet()) {

            final String assignmentId = oldAssignmentEntry.getKey();
            final JsonValue oldAssignmentValue = oldAssignmentEntry.getValue();

            // Assignment unassigned ...
            if (!currentAssignmentStates.containsKey(assignmentId)) {
                // The onUnassignment script runs before the attributes are removed, so it still
                // sees the target values the assignment contributed.
                if (assignmentScriptPresent(oldAssignmentValue, ON_UNASSIGNMENT_FIELD)) {
                    execAssignmentScript(source, target, existingTarget,
                            oldAssignmentValue.get(ON_UNASSIGNMENT_FIELD), oldAssignmentValue
                                    .get("attributes").defaultTo(JsonValue.array()));
                }
                // The old state is the only record of a removed assignment's attributes and
                // weight. The removal operations and weight come from that snapshot, not from the
                // current source. A missing weight counts as 0.
                oldAssignmentValue.get("attributes").defaultTo(JsonValue.array())
                        .stream()
                        .forEach(applyAttributeOperation(target, UNASSIGNMENT_OP_FIELD,
                                json(object()),
                                oldAssignmentValue.get("weight").defaultTo(0).asInteger()));

            } else {

                // Processes the following case:
                // The assignment still exists, but its revision differs, so its attributes
                // may have changed between runs.
                final JsonValue currentAssignmentState = currentAssignmentStates.get(assignmentId);

                // Only a changed revision triggers attribute-level removal. Attributes that are
                // simply added are handled by the assignment pass below.
                if (!assignmentsHaveSameRevision(oldAssignmentValue, currentAssignmentState)) {

                    final JsonValue currentAssignmentAttributes = currentAssignmentState
                            .get("attributes").defaultTo(JsonValue.array());

                    final Set<Attribute> currentAttributesSet = new HashSet<>();
                    currentAssignmentAttributes.stream().map(Attribute::new)
                            .forEach(currentAttributesSet::add);

                    // Handle the case where an assignment attribute entry has been removed in the source
                    // Any operations associated with this assignment-attribute pair should be removed
                    oldAssignmentValue.get("attributes").stream().map(Attribute::new)
                            .filter(Predicate.not(currentAttributesSet::contains))
                            .map(Attribute::toJsonValue)
                            .forEach(applyAttributeOperation(target, UNASSIGNMENT_OP_FIELD,
                                    json(object()),
                                    oldAssignmentValue.get("weight").defaultTo(0).asInteger()));
                }
            }
        }

        // Applies every current assignment: its onAssignment script is executed and its
        // attribute operations are applied to the target
        final JsonValue attributesInfoMap = json(object());
        // Runs after all unassignments, so values removed for dropped or changed assignments are
        // cleared before current assignments write theirs. Reordering could remove freshly applied
        // values.
        for (JsonValue currentAssignment : currentAssignmentStates.values()) {

            if (assignmentScriptPresent(currentAssignment, "onAssignment")) {

                execAssignmentScript(source, target, existingTarget,
                        currentAssignment.get("onAssignment"), currentAssignment
                                .get("attributes").defaultTo(JsonValue.array()));
            }

            // A single attributesInfoMap is shared across all current assignments, so operations
            // on the same attribute from different assignments see each other's state.
            // Unassignment calls get a fresh empty object each time.
            currentAssignment.get("attributes").defaultTo(JsonValue.array())
                    .stream()
                    .forEach(applyAttributeOperation(target, "assignmentOperation",
                            attributesInfoMap,
                            currentAssignment.get("weight").defaultTo(0).asInteger()));
        }
    }

    /**
     * Converts the last-synced effective assignments of the given source object that match the
     * link qualifier into a Map keyed by assignment ID.
     *
     * @param sourceObject
     *            the source object to get effective assignments from
     * @return a map of ({assignment ID, effective assignment state}) entries.
     */
    private Map<String, JsonValue> oldAssignmentsMap(JsonValue sourceObject) {
        // Unlike the current-state map, this filter does not check the mapping name. Duplicate
        // "_id" values in either map make Collectors.toMap throw IllegalStateException.
        return getLastSyncEffectiveAssignments(sourceObject).stream()
                .filter(assignmentMatchesLinkQualifier(linkQualifier))
                .collect(Collectors.toMap(
                        effectiveAssignment -> effectiveAssignment.get("_id").asString(),
                        effectiveAssignment -> effectiveAssignment));
    }

    private boolean lastSyncProvided(JsonValue managedObject) {
        // A lastSync field that is present but JSON null counts as absent, so the caller falls
        // back to the current source's own last-sync data.
        return managedObject.isDefined(lastSyncField) && managedObject.get(lastSyncField).isNotNull();
    }

    private boolean assignmentScriptPresent(JsonValue assignment, String assignmentScriptField) {
        return assignment.isDefined(assignmentScriptField)
                && assignment.get(assignmentScriptField).isNotNull();
    }

    /**
     * Indicates whether two assignments have the same revision
     *
     * @param oldAssignment
     *            the previously-checkpointed assignment state
     * @param newAssignment
     *            the current assignment state
     * @return true if the assignments have the same revision, false otherwise.
     */
    private boolean assignmentsHaveSameRevision(JsonValue oldAssignment, JsonValue newAssignment) {
        // Compares only the "_rev" strings, so an unchanged revision skips the attribute diff even
        // if content differs. If the current assignment has no "_rev", asString() yields null and
        // the equals call throws.
        return newAssignment.get("_rev").asString().equals(oldAssignment.get("_rev").asString());
    }

    /**
     * Value object used to diff one assignment attribute entry between the last-synced and current
     * assignment states.
     */
    private static class Attribute {
        final JsonValue field;
        final JsonValue value;
        final JsonValue assignmentOperation;
        final JsonValue unassignmentOperation;

        Attribute(JsonValue attribute) {
            this.field = attribute.get("name");
            this.value = attribute.get("value");
            // Missing operations are filled with defaults here, so an attribute that states the
            // default explicitly equals one that omits it. They are not reported as removed.
            this.assignmentOperation = attribute.get("assignmentOperation").defaultTo("mergeWithTarget");
            this.unassignmentOperation = attribute.get("unassignmentOperation").defaultTo("removeFromTarget");
        }

        /**
         * Equality reads every field through getObject(), so two attributes parsed from separate
         * JSON documents compare equal whenever their contents do. Both unassignment diffing and
         * the HashSet rely on that.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Attribute)) {
                return false;
            }
            Attribute other = (Attribute) o;
            return Objects.equals(field.getObject(), other.field.getObject())
                    && Objects.equals(value.getObject(), other.value.getObject())
                    && Objects.equals(unassignmentOperation.getObject(), other.unassignmentOperation.getObject())
                    && Objects.equals(assignmentOperation.getObject(), other.assignmentOperation.getObject());
        }

        @Override
        public int hashCode() {
            // Hashes the same four values that equals compares, which keeps the HashSet lookup
            // consistent with equality.
            return Objects.hash(field.getObject(),
                                value.getObject(),
                                assignmentOperation.getObject(),
                                unassignmentOperation.getObject());
        }

        /**
         * Emits the same four keys the constructor reads, so the result can be passed to the same
         * attribute-operation handling as a raw attribute, with defaults already filled in.
         */
        public JsonValue toJsonValue() {
            return json(object(field("name", field.getObject()),
                               field("value", value.getObject()),
                               field("assignmentOperation", assignmentOperation.getObject()),
                               field("unassignmentOperation", unassignmentOperation.getObject())));
        }
    }
}
