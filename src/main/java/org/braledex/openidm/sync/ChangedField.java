package org.braledex.openidm.sync;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.util.JsonUtil;

/**
 * Holds the present, previous, and intended values for a top level field
 * This allows this class to determine meaningful changes, using the knowledge
 * of whether the field is a scalar or list
 * <p>
 * Deltas for additions and removals are computed in three categories:
 * <ol>
 * <li>managed - The changes from the last known managed state to the intended state.  This does
 * not take target values into account.</li>
 * <li>system - The changes from the last known managed state to the current state of the target</li>
 * <li>nonEquivalent - The system changes that remain after equivalent changes to the managed system have been removed</li>
 * </ol>
 */
public class ChangedField {

    private static final Predicate<JsonValue> isMap = JsonValue::isMap;
    private final JsonPointer field;
    private final JsonValue lastKnownValue;
    private final JsonValue intendedValue;
    private final JsonValue currentValue;
    private final JsonValue managedRemovals;
    private final JsonValue managedAdditions;
    private final JsonValue systemRemovals;
    private final JsonValue systemAdditions;
    private final JsonValue nonEquivalentSystemRemovals;
    private final JsonValue nonEquivalentSystemAdditions;

    /**
     * Constructs a new ChangedField with the provided values
     * @param field the pointer to the top level field where this change occurs
     * @param lastKnownValue the last known value for the field, may be null
     * @param intendedValue the intended value for the field, may be null
     * @param currentValue the current value of the field on the target system, may be null
     */
    ChangedField(final JsonPointer field, final JsonValue lastKnownValue, final JsonValue intendedValue,
                 final JsonValue currentValue) {
        this.field = field;
        this.lastKnownValue = lastKnownValue;
        this.intendedValue = intendedValue;
        this.currentValue = currentValue;
        // Each delta is a set subtraction from the first argument: "removals" are values in the
        // last known state missing from the other side, "additions" are values on the other side
        // missing from the last known state.
        managedRemovals = findChanges(lastKnownValue, intendedValue);
        managedAdditions = findChanges(intendedValue, lastKnownValue);
        systemRemovals = findChanges(lastKnownValue, currentValue);
        systemAdditions = findChanges(currentValue, lastKnownValue);
        // The non-equivalent deltas are computed from the system and managed deltas above, so
        // these two lines must stay after the four findChanges calls.
        nonEquivalentSystemRemovals = nonEquivalentChanges(systemRemovals, managedRemovals);
        nonEquivalentSystemAdditions = nonEquivalentChanges(systemAdditions, managedAdditions);
    }

    /**
     * @return The field where this change occurs
     */
    JsonPointer getField() {
        return field;
    }

    /**
     * Returns the values removed on the target system that were not also removed from the managed value.
     *
     * @return Optional containing {@link JsonValue} with the system removals that are not matched by
     * managed removals if any exist, Optional empty otherwise.
     */
    Optional<JsonValue> getNonEquivalentSystemRemovals() {
        // The null-means-no-change convention of findChanges and nonEquivalentChanges is what
        // turns into an empty Optional here.
        return Optional.ofNullable(nonEquivalentSystemRemovals);
    }

    /**
     * Indicates if there are changes to identity from the last known value and the intended value
     * @return true if there are changes, or false otherwise
     */
    boolean hasManagedIdentityChanges() {
        // findChanges returns null when it finds no change, so a non-null delta in either
        // direction means a managed change.
        return managedRemovals != null || managedAdditions != null;
    }

    /**
     * Indicates that the target system has not had attribute values changed independently
     * @return true if no target system values have changed, false otherwise
     */
    boolean hasNoSystemAccountChanges() {
        return systemRemovals == null && systemAdditions == null;
    }

    /**
     * Indicates that there are changes on the target system that differ from the intended values
     * @return true if target system changes are not equivalent to the managed changes, false otherwise
     */
    boolean hasNonEquivalentSystemChanges() {
        return nonEquivalentSystemRemovals != null || nonEquivalentSystemAdditions != null;
    }

    /**
     * Determines changes by performing a set subtraction on those values present in valToCompare and not present
     * valToCompareTo.
     *
     * @return The set of values present in valToCompare but not present in valToCompareTo, a single value if
     * this field is a singleton or valToCompare does not contain valToCompareTo's values, or null if there are no
     * unique values in valToCompare
     */
    private JsonValue findChanges(JsonValue valToCompare, JsonValue valToCompareTo) {
        // A null, "", [] or {} on both sides counts as no change, even when the two empty values
        // have different types.
        if (JsonUtil.jsonValueIsEqualWithoutRespectingOrder(valToCompare, valToCompareTo)
                || equivalentEmpty(valToCompare, valToCompareTo)) {
            return null;
        }
        // Nothing to subtract, so the whole first value is the change. For example, [a] against
        // null yields [a].
        if (isEmpty().test(valToCompareTo)) {
            return valToCompare;
        }
        // An empty first value against a non-empty second one has nothing of its own, so it yields
        // no change.
        if (isEmpty().test(valToCompare)) {
            return null;
        }
        // A list keeps only the elements not found in the other value. For example, [a,b,c] minus
        // [b] gives [a,c], and [a] minus [a,b] gives null.
        if (valToCompare.isList()) {
            List<JsonValue> diff = valToCompare.stream()
                    .filter(ChangeDetectionImpl.isNotContainedIn(valToCompareTo))
                    .collect(Collectors.toList());
            return diff.isEmpty() ? null : JsonValue.json(diff);
        }
        // Scalars and maps are compared as a whole, so any difference returns the entire first
        // value.
        return valToCompare;
    }

    /**
     * Determines changes that are not equivalent by performing a set subtraction on those values present in
     * valToCompare and not present valToCompareTo.
     *
     * @return The set of values present in valToCompare but not present in valToCompareTo, a single value if
     * this field is a singleton or valToCompare does not contain valToCompareTo's values, or null if there are no
     * unique values in valToCompare
     */
    private JsonValue nonEquivalentChanges(JsonValue valToCompare, JsonValue valToCompareTo) {
        // A null system delta means the target did not change, so nothing can be non-equivalent.
        // Unlike findChanges, a null second argument is not special-cased here.
        if (valToCompare == null || JsonUtil.jsonValueIsEqualWithoutRespectingOrder(valToCompare, valToCompareTo)) {
            return null;
        }
        if (valToCompare.isList()) {
            List<JsonValue> diff = valToCompare.stream()
                    .filter(ChangeDetectionImpl.isNotContainedIn(valToCompareTo))
                    .collect(Collectors.toList());
            return diff.isEmpty() ? null : JsonValue.json(diff);
        }
        return valToCompare;
    }

    /**
     * Determines if changes are equivalent by comparing managed changes with system changes
     * @return true if they are equivalent, false otherwise
     */
    boolean hasEquivalentChanges() {
        // Both directions must match, ignoring list order. Two null deltas compare as equal here.
        return JsonUtil.jsonValueIsEqualWithoutRespectingOrder(managedAdditions, systemAdditions)
                && JsonUtil.jsonValueIsEqualWithoutRespectingOrder(managedRemovals, systemRemovals);
    }

    /**
     * Check if field is intended to be a list
     * @return true if any of the three values is a list
     */
    boolean isList() {
        return ((lastKnownValue != null && lastKnownValue.isList())
                || (intendedValue != null && intendedValue.isList())
                || (currentValue != null && currentValue.isList()));
    }

    /**
     * Is this a list of scalar (non-map) elements, e.g. strings or integers
     *
     * @return true if any of the three values are confirmed as lists of scalar elements
     */
    boolean isListOfScalar() {
        return isListOfScalar(lastKnownValue)
                || isListOfScalar(intendedValue)
                || isListOfScalar(currentValue);
    }

    private boolean isListOfScalar(JsonValue value) {
        // An empty list is not counted as a list of scalars, because its element type cannot be
        // confirmed. Nested lists or maps disqualify the list.
        return (value != null
                && value.isList()
                && !value.asList().isEmpty()
                && value.stream().noneMatch(ChangeDetectionImpl.isList.or(isMap)));
    }

    /**
     * Check if the field is a singleton
     * @return true if none of the values is a list
     */
    boolean isSingleton() {
        return !isList();
    }

    /**
     * Determines if the two values are equivalently empty, empty meaning either null or {}, or [], or ""
     * @param jv1 the first value, may be null
     * @param jv2 the second value, may be null
     * @return true if both values are empty
     */
    private static boolean equivalentEmpty(JsonValue jv1, JsonValue jv2) {
        // Each branch lets null stand in for an empty value of that branch's type, so null matches
        // "", [] or {}.
        if ((jv1 == null ||  (jv1.isString() && jv1.asString().isEmpty()))
                && (jv2 == null || (jv2.isString() && jv2.asString().isEmpty()))) {
            return true;
        } else if ((jv1 == null ||  (jv1.isList() && jv1.asList().isEmpty()))
                && (jv2 == null || (jv2.isList() && jv2.asList().isEmpty()))) {
            return true;
        } else if ((jv1 == null ||  (jv1.isMap() && jv1.asMap().isEmpty()))
                && (jv2 == null || (jv2.isMap() && jv2.asMap().isEmpty()))) {
            return true;
        }
        return false;
    }

    /**
     * Create a predicate to evaluate whether the value is considered empty, i.e. null, [], "", or {}
     *
     * @return a predicate that is true for empty values
     */
    private static Predicate<JsonValue> isEmpty() {
        return value -> value == null
                || (value.isList() && value.asList().isEmpty())
                || (value.isString() && value.asString().isEmpty())
                || (value.isMap() && value.asMap().isEmpty());
    }
}
