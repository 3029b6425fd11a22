package org.braledex.openidm.schema;

import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;

/**
 * Represents a schema definition.
 */
public interface Schema {

    /**
     * Gets the name of the schema.
     *
     * @return the name of the schema
     */
    String getName();

    /**
     * Gets the title of the schema.
     *
     * @return the title of the schema
     */
    String getTitle();

    /**
     * The resource path at which this schema is defined/should be accessed.
     * @return The resource path.
     */
    ResourcePath getResourcePath();

    /**
     * Determine whether this schema indicates creation of a relationship implies its existence.
     * @return True if relationship creation implies existence, false otherwise (default: false).
     */
    default boolean allowsRelationshipCreation() {
        return false;
    }

    /**
     * Determines whether a field with the given pointer name is defined.
     *
     * @param field the name of the field
     * @return {@code true} if the field exists; {@code false} otherwise
     */
    default boolean hasField(JsonPointer field) {
        // Only an exact key match counts. A nested pointer such as /name/first is false unless the
        // map has that exact pointer as a key.
        return getFields().containsKey(field);
    }

    /**
     * Gets all fields defined by this schema.
     *
     * @return all the fields
     */
    Map<JsonPointer, SchemaField> getFields();

    /**
     * Gets all fields defined by this schema, in the order defined.
     *
     * @return all the fields, in defined order
     */
    Map<JsonPointer, SchemaField> getOrderedFields();

    /**
     * Gets the required fields defined by this schema.
     *
     * @return required fields
     */
    List<String> getRequiredFields();

    /**
     * Retrieves an optional {@link SchemaField} by {@link JsonPointer}.
     *
     * <p>May be empty if no schema field exists with the given {@link JsonPointer}.
     *
     * @param field the pointer of the field
     * @return the schema field, if defined
     */
    default Optional<SchemaField> getField(JsonPointer field) {
        return Optional.ofNullable(getFields().get(field));
    }

    /**
     * Retrieves the schema representation of this object.
     *
     * @return {@link JsonValue} representing this schema as JSON Schema
     */
    JsonValue asJsonValue();

    /**
     * Retrieves all relationship {@link JsonPointer}s.
     *
     * @return all relationship {@link JsonPointer}s
     */
    default Set<JsonPointer> getRelationshipFields() {
        return getRelationshipSchemaFields().keySet();
    }

    /**
     * Returns all relationship {@link JsonPointer}s which this resource holds a foreign key for.
     *
     * @return all the {@link JsonPointer}s which this resource holds a foreign key for
     */
    List<JsonPointer> getOwnRelationshipFields();

    /**
     * Retrieves all array fields.
     *
     * @return all array fields
     */
    Set<SchemaField> getArrayFields();

    /**
     * Retrieves all relationship {@link SchemaField}s keyed by pointer.
     *
     * @return all relationship fields
     */
    Map<JsonPointer, SchemaField> getRelationshipSchemaFields();

    /**
     * Retrieves all relationship-related fields that this resource holds a foreign key for.
     * <p>See {@link #getOwnRelationshipFields()} for more detail.
     *
     * @return The own relationship fields for this resource.
     */
    default Map<JsonPointer, SchemaField> getOwnRelationshipSchemaFields() {
        // Own relationship pointers with no entry in getFields() are silently dropped. If the same
        // pointer is listed twice, toUnmodifiableMap throws IllegalStateException.
        return getOwnRelationshipFields().stream()
                .map(this::getField)
                .flatMap(Optional::stream)
                .collect(Collectors.toUnmodifiableMap(SchemaField::getPointer, field -> field));
    }

    /**
     * Return an unmodifiable map of all relationship SchemaFields containing non-empty grantee conditional state,
     * keyed by relationship name leaf. See {@link SchemaField#getGranteeConditionalAssociationState()} for more
     * information.
     * @return An unmodifiable map of the conditional grantees state.
     */
    default Map<String, Collection<SchemaField.GranteeConditionalAssociationState>> granteeConditionalAssociationState() {
        // Keys are the pointer leaf only. Two relationship fields with the same leaf at different
        // depths make toUnmodifiableMap throw IllegalStateException for the duplicate key.
        return getRelationshipSchemaFields().entrySet().stream()
                .filter(entry -> !entry.getValue().getGranteeConditionalAssociationState().isEmpty())
                .collect(Collectors.toUnmodifiableMap(
                        entry -> entry.getKey().leaf(),
                        entry -> entry.getValue().getGranteeConditionalAssociationState()));
    }

    /**
     * Returns an unmodifiable set of all {@link JsonPointer} names of (relationship) fields that can be used to
     * model the conditional grantee associations.
     * @return An unmodifiable set of {@link JsonPointer} names of (relationship) fields that can be used to
     * model the conditional grantees.
     */
    default Set<JsonPointer> getGranteeConditionalAssociationFields() {
        // Pointers are rebuilt from leaf names, so nesting is lost. For example, /a/b becomes leaf
        // "b" and then /b.
        return granteeConditionalAssociationState().keySet().stream()
                .map(JsonPointer::new)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Returns the unique name of the isConditional field on the schema. If it is called on a schema that defines no associated
     * {@code isConditional} field, an exception will be thrown.
     * @return the conditional field name.
     */
    default String getConditionalFieldName() {
        // If several fields are marked conditional, the one returned depends on the iteration
        // order of getFields(). The exception is built on every call, even when a field is found.
        return getFields().values().stream()
                .filter(SchemaField::isConditional)
                .findFirst()
                .map(SchemaField::getName)
                .orElseThrow(Suppliers.ofInstance(new IllegalStateException("Conditional grantors must define an isConditional field.")));
    }

    /**
     * Returns an unmodifiable map of all relationship SchemaFields containing non-empty grantor
     * conditional association values, keyed by relationship name leaf.
     * If one does not exist, an empty map is returned.
     * @return An unmodifiable map of the conditional grantor state.
     */
    default Map<String, Collection<ResourcePath>> grantorConditionalAssociationState() {
        return getRelationshipSchemaFields().entrySet().stream()
                .filter(entry -> !entry.getValue().getGrantorConditionalAssociationState().isEmpty())
                .collect(Collectors.toUnmodifiableMap(
                        entry -> entry.getKey().leaf(),
                        entry -> entry.getValue().getGrantorConditionalAssociationState()));
    }

    /**
     * Returns the field name of the {@link SchemaField} marked as meeting a temporal constraint check.
     *
     * @return The field name meeting the temporal constraint.
     */
    default Optional<String> temporalConstraintFieldName() {
        // As with the conditional field, the first temporal constraint field in getFields()
        // iteration order wins. Empty when none is marked.
        return getFields().values().stream()
                .filter(SchemaField::isTemporalConstraint)
                .findFirst()
                .map(SchemaField::getName);
    }

    /**
     * Returns the relationship fields for which notifications are triggered when the temporal constraint change is made.
     *
     * @return An empty list if no relationship fields are to be notified, otherwise the list of affected
     *         relationship field {@link JsonPointer} to notify.
     */
    default List<JsonPointer> getTemporalConstraintNotifiedRelationships() {
        // This uses the same first-match rule as temporalConstraintFieldName. An empty list stands
        // for both "no temporal field" and "nothing to notify".
        return getFields().values().stream()
                .filter(SchemaField::isTemporalConstraint)
                .findFirst()
                .map(SchemaField::getNotifyRelationships)
                .orElse(Collections.emptyList());
    }

    /**
     * Returns an unmodifiable map of all field JsonPointers paired with their virtual property query config.
     * @return an unmodifiable map of field JsonPointer.
     */
    default Map<JsonPointer, JsonValue> getVirtualPropertyQueryState() {
        // toUnmodifiableMap rejects null values, so a field that defines the config must return a
        // non-null JsonValue.
        return getFields().entrySet().stream()
                .filter(entry -> entry.getValue().definesVirtualPropertyQueryConfig())
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> entry.getValue().getVirtualPropertyQueryConfig()));
    }

    /**
     * Fill any undefined fields on the given content with the field's default value, if it has one.
     *
     * @param content a {@link JsonValue} to enrich with the default values
     */
    default void setDefaultValues(final JsonValue content) {
        // Defaults are applied in getFields() iteration order. Because content is mutated in
        // place, a later field's default can see defaults already added by earlier fields.
        for (SchemaField field : getFields().values()) {
            // The check is by top-level name, so a key that is already present is never
            // overwritten, whatever its value.
            if (!content.isDefined(field.getName())) {
                final JsonValue defaultValue = field.getDefaultValue(content);
                // A null default means the field has no default, and the key stays absent.
                if (defaultValue != null) {
                    content.put(field.getName(), defaultValue);
                }
            }
        }
    }
}
