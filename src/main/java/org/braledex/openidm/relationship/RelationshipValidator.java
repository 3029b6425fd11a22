package org.braledex.openidm.relationship;

import java.util.HashSet;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;

/**
 * Checks the relationships given for a relationship field: that each names an object, that the field's
 * {@code validate} setting finds the object, and that no relationship is given twice.
 */
public abstract class RelationshipValidator {

    private final IDMConnectionFactory connectionFactory;
    /**
     * Package-visible so subclasses can read the field's settings.
     */
    final SchemaField relationshipField;

    RelationshipValidator(IDMConnectionFactory connectionFactory, SchemaField relationshipField) {
        this.connectionFactory = connectionFactory;
        this.relationshipField = relationshipField;
    }

    /**
     * @return the request that reads the object the relationship references
     */
    protected abstract ReadRequest newValidateRequest(JsonValue relationship, Context context);

    /**
     * Checks the referenced object, once read.
     */
    protected abstract void validateSuccessfulReadResponse(Context context, JsonValue relationship,
            ResourcePath referrerId, ResourceResponse response, boolean performDuplicateAssignmentCheck)
            throws ResourceException;

    /**
     * Validates one relationship of the object {@code referrerId}.
     *
     * @throws BadRequestException if it names no object, or the object it names can't be read
     */
    public void validateRelationship(JsonValue relationship, ResourcePath referrerId, Context context,
            boolean performDuplicateAssignmentCheck) throws ResourceException {
        // A null relationship passes without checks, so a single-valued field can be cleared.
        if (relationship.isNull()) {
            return;
        }
        // This runs before the validate setting is consulted, so a missing or non-string reference
        // is rejected even when validation is off.
        if (!relationship.get(SchemaField.FIELD_REFERENCE).isString()) {
            throw new BadRequestException("The relationship " + relationship + " of " + referrerId
                    + " has no " + SchemaField.FIELD_REFERENCE);
        }
        // With validation off the referenced object is never read, and the subclass's
        // duplicate-assignment check never runs.
        if (!relationshipField.isValidationRequired()) {
            return;
        }
        final ResourceResponse response;
        try {
            response = connectionFactory.getConnection().read(context, newValidateRequest(relationship, context));
        } catch (ResourceException e) {
            throw new BadRequestException("Referenced object " + relationship.get(SchemaField.FIELD_REFERENCE)
                    .asString() + " of " + referrerId + " can't be read: " + e.getMessage(), e);
        }
        validateSuccessfulReadResponse(context, relationship, referrerId, response, performDuplicateAssignmentCheck);
    }

    /**
     * Rejects a list of relationships that names one object twice.
     *
     * @throws DuplicateRelationshipException if it does
     */
    public void checkForDuplicateRelationshipsInInvocationState(JsonValue relationships)
            throws DuplicateRelationshipException {
        // A single value or null has nothing to compare against.
        if (relationships == null || !relationships.isList()) {
            return;
        }
        final Set<RelationshipEqualityHash> seen = new HashSet<>();
        for (JsonValue relationship : relationships) {
            // Entries without a string reference are skipped. Identity is reference plus
            // properties, so one object linked with different properties is not a duplicate.
            if (relationship.get(SchemaField.FIELD_REFERENCE).isString()
                    && !seen.add(new RelationshipEqualityHash(relationship))) {
                throw new DuplicateRelationshipException("The relationship to "
                        + relationship.get(SchemaField.FIELD_REFERENCE).asString() + " is given more than once in "
                        + relationshipField.getName());
            }
        }
    }
}
