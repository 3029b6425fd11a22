/*
 * Checks a forward relationship by reading the object its "_ref" names, treating a successful read
 * as proof that the referenced object exists.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;

public class ForwardRelationshipValidator extends RelationshipValidator {

    ForwardRelationshipValidator(final IDMConnectionFactory connectionFactory, final SchemaField relationshipField) {
        super(connectionFactory, relationshipField);
    }

    @Override
    protected ReadRequest newValidateRequest(JsonValue relationshipField, Context context) {
        // The "_ref" string is used as the read path as it stands, and only "_id" is asked for
        // because the content of the target is never inspected.
        return Requests.newReadRequest(relationshipField.get("_ref").asString())
                .addField("_id");
    }

    /**
     * The duplicate-assignment flag is ignored here, so this override adds no duplicate check of
     * its own.
     */
    @Override
    protected void validateSuccessfulReadResponse(Context context, JsonValue relationshipField,
            ResourcePath referringObjectId, ResourceResponse response, boolean performDuplicateAssignmentCheck) {
        // Nothing to do - the successful read is enough to know that the reference exists.
    }
}
