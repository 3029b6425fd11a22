package org.braledex.openidm.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides replacement behaviour to the current base mapping configuration
 * such that role attributes can explicitly specify the attribute update weight
 * and precedence of the attribute value set.
 *
 * <p>An important distinction compared with the base mapping reconciliation
 * behaviour is that the attributes specified in an assignment *must* be
 * explicit in their definition. No additional inference will be made concerning
 * the nature and format of attributes.</p>
 */
public abstract class BaseAssignmentProcessor implements AssignmentProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BaseAssignmentProcessor.class);

    static final String ATTRIBUTES_FIELD = "attributes";
    static final String ATTRIBUTE_NAME_FIELD = "name";
    static final String ATTRIBUTE_VALUE_FIELD = "value";
    static final String ASSIGNMENT_MAPPING_FIELD = "mapping";
    static final String REPLACED = "replaced";
    static final String ON_ASSIGNMENT_FIELD = "onAssignment";
    static final String DEFAULT_ASSIGNMENT_OP = "mergeWithTarget";
    static final String DEFAULT_UNASSIGNMENT_OP = "removeFromTarget";
    static final String ASSIGNMENT_OP_FIELD = "assignmentOperation";
    static final String ASSIGNMENT_WEIGHT = "weight";
    private static final String LINK_QUALIFIERS = "linkQualifiers";

    final Context context;
    final String mappingName;
    final String linkQualifier;
    final String lastSyncField;
    final String effectiveAssignmentsField;

    private final DecryptionFunction decryptFunction;

    BaseAssignmentProcessor(Context context, String mappingName, String linkQualifier, LastSyncConfig lastSyncConfig,
            DecryptionFunction decryptFunction) {
        this.context = context;
        this.mappingName = mappingName;
        this.linkQualifier = linkQualifier;
        this.lastSyncField = lastSyncConfig.getLastSyncField();
        this.effectiveAssignmentsField = lastSyncConfig.getEffectiveAssignmentsField();
        this.decryptFunction = decryptFunction;
    }

    /**
     * Runs the assignment script against copies of the objects, so the script cannot change the
     * callers' values. Only a map result is written back, and it overwrites the target's matching
     * top-level keys.
     */
    void execAssignmentScript(JsonValue source, JsonValue target, JsonValue existingTarget, JsonValue scriptConfig,
            JsonValue attributes)
            throws SynchronizationException {
        try {
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("sourceObject", source.copy());
            bindings.put("targetObject", target.copy());
            bindings.put("existingTargetObject", existingTarget.copy());
            bindings.put("linkQualifier", linkQualifier);
            // Script configuration entries are added after the standard bindings, so a config key
            // with the same name replaces them. The attributes binding comes after it and cannot
            // be replaced this way.
            bindings.putAll(scriptConfig.asMap());
            bindings.put("attributes", attributes.copy());

            JsonValue scriptResult = JsonValue.json(Scripts.newScript(scriptConfig, "sync:" + mappingName)
                            .exec(bindings, context));
            if (scriptResult.isMap()) {
                overwriteObject(target, scriptResult);
            }
        } catch (ScriptException | JsonValueException e) {
            // Script and JSON type errors both reach the caller as a SynchronizationException.
            throw new SynchronizationException(e);
        }
    }

    Consumer<JsonValue> applyAttributeOperation(JsonValue target, String opField, JsonValue attributesInfoMap,
            int weight) {
        // If an attribute names no operation, the default depends on the field:
        // assignmentOperation falls back to a merge, and any other field falls back to a remove.
        String defaultOperation = opField.equals(ASSIGNMENT_OP_FIELD) ? DEFAULT_ASSIGNMENT_OP : DEFAULT_UNASSIGNMENT_OP;
        return attribute -> invokeOperation(attribute.get(opField).defaultTo(defaultOperation), target,
                attribute.get(ATTRIBUTE_NAME_FIELD).asString(),
                decryptFunction.decrypt(attribute.get(ATTRIBUTE_VALUE_FIELD)),
                attributesInfoMap, weight);
    }

    /**
     * Invoke the operation as determined by the {@code operation} parameter.
     *
     * @param operation
     *            Target function.
     * @param target
     *            Target JSON value.
     * @param name
     *            The name of the attribute to replace.
     * @param value
     *            The value of the attribute to replace.
     * @param attributesInfo
     *            Attribute info map with useful weight info.
     * @param weight
     *            The weight of the operation.
     */
    private void invokeOperation(JsonValue operation, JsonValue target, String name, JsonValue value,
            JsonValue attributesInfo, int weight) {

        // An operation that is missing or not a string is ignored without a log entry.
        if (!operation.isString()) {
            return;
        }

        switch (operation.asString()) {
        case "replaceTarget":
            replaceValues(target, name, value, attributesInfo, weight);
            break;
        case "mergeWithTarget":
            mergeWeightedValues(target, name, value, attributesInfo, weight);
            break;
        case "removeFromTarget":
            removeValues(target, name, value);
            break;
        case "noOp":
            break;
        // Unknown aliases are only logged, and the target is left unchanged.
        default:
            logger.warn("Unsupported operation alias {}", operation);
            break;
        }
    }

    /**
     * Search linearly (String values are compared case-insensitively)
     * for the specified {@code element} in the given JSON {@code array}.
     *
     * @param array
     *            A JSON array to search.
     * @param element
     *            An element whose presence in {@code array} is to be tested.
     * @return The index of the first occurrence of the {@code element} in the
     *          {@code array} or -1 if the {@code array} does not contain the
     *          {@code element}.
     */
    @VisibleForTesting
    static int genericIndexOf(JsonValue array, JsonValue element) {
        // Only string elements are compared without regard to case; other values must be equal as
        // JSON. So "Admin" matches "admin", but 1 does not match "1".
        if (element.isString()) {
            for (int i = 0; i < array.asList().size(); i++) {
                if (array.get(i).isString() && array.get(i).asString().equalsIgnoreCase(element.asString())) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < array.asList().size(); i++) {
                if (array.get(i).isEqualTo(element)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Merge the {@code value} into the target attribute named {@code name}.
     * If the target attribute is multivalued, the value is always merged.
     * Otherwise the value is merged depending on the {@code weight} of the operation and the weight of the
     * previous replacement(s) of the target attribute, if any.
     *
     * @param target
     *            Target JSON value.
     * @param name
     *            The name of the attribute to replace.
     * @param value
     *            The value of the attribute to replace.
     * @param attributesInfoMap
     *            Attribute info map with useful weight info.
     * @param weight
     *            The weight of the operation.
     */
    @VisibleForTesting
    static void mergeWeightedValues(JsonValue target, String name, JsonValue value, JsonValue attributesInfoMap,
            int weight) {
        // For lists and maps the weight is ignored and the value is always merged.
        if (isTargetMultiValued(target, name)) {
            mergeValues(target, name, value);
            return;
        }
        // Weights are recorded in attributesInfoMap[name].replaced[name]. The first write to an
        // attribute always succeeds. Later writes succeed only if their weight is at least the
        // stored weight. Example: once weight 5 is stored, a write with weight 3 is skipped, and a
        // write with weight 5 or 7 is applied and stored.
        JsonValue replaced = JsonValue.json(JsonValue.object());
        JsonValue attributesInfo = attributesInfoMap.get(name).defaultTo(JsonValue.json(JsonValue.object()));
        if (attributesInfo.isDefined(REPLACED)) {
            replaced = attributesInfo.get(REPLACED);
            if (!replaced.isDefined(name) || replaced.get(name).asInteger() <= weight) { // '<=' makes the 'last op wins'
                replaced.put(name, weight);
                mergeValues(target, name, value);
            }
        } else {
            replaced.put(name, weight);
            mergeValues(target, name, value);
        }
        // The info is written back even when the merge was skipped, so an entry is created on
        // first use.
        attributesInfo.put(REPLACED, replaced);
        attributesInfoMap.put(name, attributesInfo);
    }


    /**
     * Merge the {@code value} into the target attribute named {@code name}.
     * List attributes get the values not already present appended, object attributes
     * get the entries of {@code value} put into them, and any other attribute is set to {@code value}.
     *
     * @param target
     *            Target JSON value.
     * @param name
     *            The name of the attribute to replace.
     * @param value
     *            The value of the attribute to replace.
     */
    @VisibleForTesting
    static void mergeValues(JsonValue target, String name, JsonValue value) {
        // Appends only elements that are not already present. This stops repeated assignment from
        // adding duplicates, but duplicates already in the list stay.
        if (target.isDefined(name) && target.get(name).isList()) {
            if (!value.isList()) {
                logger.info("Attribute value is not a type list");
                if (genericIndexOf(target.get(name), value) < 0) {
                    target.get(name).add(value);
                }
            } else {
                for (JsonValue entry : value) {
                    if (genericIndexOf(target.get(name), entry) < 0) {
                        target.get(name).add(entry);
                    }
                }
            }
        } else if (target.isDefined(name) && target.get(name).isMap()) {
            if (value.isMap()) {
                // Merges map entries shallowly: a key in the value overwrites the existing key,
                // and nested maps are not merged.
                target.get(name).asMap().putAll(value.asMap());
            } else {
                // A map attribute is left unchanged when the value is not a map.
                logger.info("Attribute value must be a type object to merge with existing object field");
            }

        } else {
            // An attribute that is absent or scalar is simply replaced.
            target.put(name, value);
        }
    }

    /**
     * Remove the specified {@code value} from the attribute named {@code name}
     * in the specified {@code target}. For multi-valued attributes,
     * {@code value} must be a list of objects to be removed.
     *
     * @param target
     *            Target JSON value.
     * @param name
     *            The name of the attribute to replace.
     * @param value
     *            The value of the attribute to remove.
     */
    @VisibleForTesting
    static void removeValues(JsonValue target, String name, JsonValue value) {
        // Nothing happens when the attribute is absent.
        if (target.isDefined(name)) {
            JsonValue targetValue = target.get(name);
            if (target.get(name).isList()) {
                // The value is iterated, so it should be a list of elements to remove. Only the
                // first match of each element is removed, and later duplicates remain.
                for (JsonValue entry : value) {
                    int index = genericIndexOf(target.get(name), entry);
                    if (index > -1) {
                        targetValue.remove(index);
                    }
                }
            } else if (target.get(name).isMap() && value.isMap()) {
                // For a map attribute this removes the keys of the value from that map, not the
                // whole attribute.
                for (String key : value.asMap().keySet()) {
                    targetValue.remove(key);
                }
            } else {
                // A scalar attribute is removed whatever its current value is.
                target.remove(name);
            }
        }
    }

    /**
     * Replace the target attribute named {@code name} with {@code value}
     * if the target attribute is either not already defined or not multivalued.
     * If the target attribute is multivalued, then its values are replaced by {@code value}
     * depending on the {@code weight} of the operation and the weight of the
     * previous replacement(s) of the target attribute, if any.
     *
     * @param target
     *            Target JSON value.
     * @param name
     *            The name of the attribute to replace.
     * @param value
     *            The value of the attribute to replace.
     * @param attributesInfoMap
     *            Attribute info map with useful weight info.
     * @param weight
     *            The weight of the operation.
     */
    @VisibleForTesting
    static void replaceValues(JsonValue target, String name, JsonValue value, JsonValue attributesInfoMap, int weight) {
        // Uses the same weight bookkeeping as mergeWeightedValues.
        JsonValue replaced = JsonValue.json(JsonValue.object());
        JsonValue attributesInfo = attributesInfoMap.get(name).defaultTo(JsonValue.json(JsonValue.object()));
        if (attributesInfo.isDefined(REPLACED)) {
            replaced = attributesInfo.get(REPLACED);
            // A list or map attribute passes this check whatever its weight. So a lower-weight
            // replace still reaches the update branch for a multivalued attribute once a weight
            // has been recorded.
            if (!replaced.isDefined(name)
                    || replaced.get(name).asInteger() <= weight
                    || isTargetMultiValued(target, name)) { // '<=' makes the 'last op wins'
                // After the first replace, later accepted replaces merge rather than overwrite.
                // This lets several assignments add to the same attribute.
                if (replaced.isDefined(name)) {
                    replaced.put(name, weight);
                    mergeValues(target, name, value);
                } else {
                    replaced.put(name, weight);
                    target.put(name, value);
                }
            }
        } else {
            // The first replace for an attribute always overwrites the target value and stores its
            // weight.
            replaced.put(name, weight);
            target.put(name, value);
        }
        attributesInfo.put(REPLACED, replaced);
        attributesInfoMap.put(name, attributesInfo);
    }

    private void overwriteObject(JsonValue toObject, JsonValue fromObject) {
        toObject.asMap().putAll(fromObject.asMap());
    }

    private static boolean isTargetMultiValued(JsonValue target, String name) {
        // Maps count as multivalued here, as well as lists.
        return target.isDefined(name) && (target.get(name).isList() || target.get(name).isMap());
    }

    /**
     * An assignment that has no linkQualifiers applies only to the "default" qualifier.
     */
    protected static Predicate<JsonValue> assignmentMatchesLinkQualifier(String linkQualifier) {
        return assignment -> assignment.get(LINK_QUALIFIERS)
                .defaultTo(JsonValue.array("default"))
                .asList(String.class).contains(linkQualifier);
    }

    /**
     * Reads the effective assignments recorded at the last sync for this mapping. It gives an
     * empty array when any part of that path is absent.
     */
    JsonValue getLastSyncEffectiveAssignments(JsonValue obj) {
        return obj.get(this.lastSyncField)
                        .get(mappingName)
                        .get(effectiveAssignmentsField)
                        .defaultTo(JsonValue.array());
    }

}
