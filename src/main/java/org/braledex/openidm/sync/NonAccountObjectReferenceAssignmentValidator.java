package org.braledex.openidm.sync;

import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Constraint Validator for Workforce mandatory provisioning assignment structure to be applied
 * on the assignments like [organizationName].
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Workforce non-account-object assignment state validator")
@Component(
        name = NonAccountObjectReferenceAssignmentValidator.NAME,
        service = NonAccountObjectReferenceAssignmentValidator.class
)
public class NonAccountObjectReferenceAssignmentValidator implements Predicate<JsonValue> {
    /**
     * The component name is built from two string pieces; the resulting value must stay unchanged
     * wherever it is configured.
     */
    static final String NAME = "org.braledex.openidm.sync" +
            ".nonaccountobjectreferencedassigmentvalidator";

    /**
     * Predicate that checks if an assignment is in the form of:
     * '[organizationName]': JsonValue.object(field("attributes", JsonValue.array(...)))
     */
    static final Predicate<JsonValue> ASSIGNMENT_HAS_SINGLE_ATTRIBUTE =
            assignment -> {
                // An assignment with no "attributes" field, or one whose attributes are not a
                // list, fails this check.
                final JsonValue attributes = assignment.get("attributes");
                return attributes.isList() && attributes.asList().size() == 1;
            };

    /**
     * Predicate that checks if an assignment attribute value equals a string value of the form:
     * [organizationName]
     * 'attributes': [{'value': 'employee'}]
     */
    static final Predicate<JsonValue> ASSIGNMENT_ATTRIBUTE_VALUE_IS_STRING =
            assignment -> assignment.get("attributes").get(0).get("value").isString();

    /**
     * Predicate that checks if an assignment attribute value is a JSON Array the single array value is a string.
     * [organizationName]
     * 'attributes': [{'value': ['employee']}]
     */
    static final Predicate<JsonValue> ASSIGNMENT_ATTRIBUTE_VALUE_LIST_CONTAINS_SINGLE_STRING =
            assignment -> {
                // This runs only after ASSIGNMENT_HAS_SINGLE_ATTRIBUTE has passed, so get(0)
                // refers to the single attribute entry.
                final JsonValue attributeValue = assignment.get("attributes").get(0)
                        .get("value");
                // The isEmpty check is redundant, since size() == 1 already rules out an empty
                // list. For example, ["employee"] passes, while [] and ["a", "b"] fail.
                return attributeValue.isList() && !attributeValue.asList().isEmpty() &&
                        attributeValue.asList().size() == 1 && attributeValue.stream().allMatch(JsonValue::isString);
            };

    /**
     * Predicate that combines the ASSIGNMENT_ATTRIBUTE_VALUE_IS_STRING and
     * ASSIGNMENT_ATTRIBUTE_VALUE_LIST_CONTAINS_SINGLE_STRING in a single predicate.
     */
    static final Predicate<JsonValue> ATTRIBUTE_VALUE_IS_STRING_OR_LIST_CONTAINING_SINGLE_STRING =
            ASSIGNMENT_ATTRIBUTE_VALUE_IS_STRING.or(ASSIGNMENT_ATTRIBUTE_VALUE_LIST_CONTAINS_SINGLE_STRING);

    /**
     * The single-attribute check runs first because the value checks read element 0. The "and"
     * stops early, so the value checks never run on an assignment that has no attributes or has
     * more than one.
     */
    @Override
    public boolean test(final JsonValue assignment) {
        return ASSIGNMENT_HAS_SINGLE_ATTRIBUTE
                .and(ATTRIBUTE_VALUE_IS_STRING_OR_LIST_CONTAINING_SINGLE_STRING)
                .test(assignment);
    }
}
