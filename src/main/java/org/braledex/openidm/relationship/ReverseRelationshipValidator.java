/*
 * Supplies the two hooks the base validator calls in order: first the read request, then the check
 * of the object it returns. The read fetches the referenced object with just its _id and the
 * reverse property. The check looks at that reverse property and rejects the assignment when the
 * property already points back at the referrer. It also rejects when the property is single-valued
 * and already holds any reference. Errors are built as DuplicateRelationshipException.
 */
package org.braledex.openidm.relationship;

import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;

/**
 * Checks a relationship of a two-way field: reads the referenced object with its reverse property, and rejects
 * the assignment when the reverse property already holds the referring object, or, when it holds one
 * reference only, already holds another.
 */
class ReverseRelationshipValidator extends RelationshipValidator {

    private final MetricsCollector metricsCollector;
    private final SchemaService schemaService;

    ReverseRelationshipValidator(IDMConnectionFactory connectionFactory, SchemaField relationshipField,
            MetricsCollector metricsCollector, SchemaService schemaService) {
        super(connectionFactory, relationshipField);
        this.metricsCollector = metricsCollector;
        this.schemaService = schemaService;
    }

    @Override
    protected ReadRequest newValidateRequest(JsonValue relationship, Context context) {
        // Only _id and the reverse property are asked for, because the check below looks at
        // nothing else.
        return Requests.newReadRequest(relationship.get(SchemaField.FIELD_REFERENCE).asString())
                .addField("_id", relationshipField.getReversePropertyName());
    }

    @Override
    protected void validateSuccessfulReadResponse(Context context, JsonValue relationship, ResourcePath referrerId,
            ResourceResponse response, boolean performDuplicateAssignmentCheck) throws ResourceException {
        // When the caller skips the duplicate check, a successful read alone is enough validation.
        if (!performDuplicateAssignmentCheck) {
            return;
        }
        // The metric counts each check performed, before its outcome is known.
        metricsCollector.record(eventName("reverse-relationship-validation"));
        final JsonValue reverse = response.getContent().get(relationshipField.getReversePropertyName());
        // A list value is never treated as single-valued. Otherwise the schema of the referenced
        // object's collection decides, taken as the parent path (managed/role for managed/role/2).
        // A missing schema or field counts as single-valued.
        final boolean singleton = !reverse.isList() && schemaService.getSchema(
                        ResourcePath.valueOf(relationship.get(SchemaField.FIELD_REFERENCE).asString()).parent())
                .flatMap(schema -> schema.getField(new JsonPointer(
                        relationshipField.getReversePropertyName())))
                .map(field -> !field.isArray()).orElse(true);
        // A non-list reverse value is walked as an empty list, so this loop compares only list
        // entries. For example, referrer managed/user/1 against members [{_ref: managed/user/1}]
        // is rejected.
        for (JsonValue existing : reverse.isList() ? reverse : new JsonValue(List.of())) {
            if (referrerId.equals(ResourcePath.valueOf(existing.get(SchemaField.FIELD_REFERENCE).asString()))) {
                throw duplicate(relationship, referrerId);
            }
        }
        // A single-valued reverse property that already holds a string reference rejects, whether
        // that reference names the referrer or another object.
        if (singleton && reverse.isMap() && reverse.get(SchemaField.FIELD_REFERENCE).isString()) {
            throw duplicate(relationship, referrerId);
        }
    }

    private Name eventName(String name) {
        return Name.name("relationship", name);
    }

    /**
     * The exception is returned rather than thrown, so both call sites throw it themselves.
     */
    private DuplicateRelationshipException duplicate(JsonValue relationship, ResourcePath referrerId) {
        return new DuplicateRelationshipException("Object " + relationship.get(SchemaField.FIELD_REFERENCE).asString()
                + " already holds a relationship in " + relationshipField.getReversePropertyName()
                + " and can't be given to " + referrerId);
    }
}
