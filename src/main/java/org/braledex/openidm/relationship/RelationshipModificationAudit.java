/*
 * Builds deferred audit steps for relationship changes: each public method fixes the operation
 * word and which of the before/after states is null, then delegates to audit. The returned
 * function writes the activity entry only when it is applied to a response, and then passes that
 * response on as a promise. The caller must therefore chain it after the change's action response
 * for the entry to be written at all.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.audit.util.ActivityLogger;
import org.braledex.openidm.audit.util.Status;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Writes an activity audit event for each change of a relationship, naming the object, its relationship field
 * and the referenced object; the response of the change is handed on unchanged.
 */
@Component(name = "org.braledex.openidm.relationship.RelationshipModificationAudit",
        service = RelationshipModificationAudit.class)
public class RelationshipModificationAudit {

    private final ActivityLogger activityLogger;

    @Activate
    public RelationshipModificationAudit(@Reference ActivityLogger activityLogger) {
        this.activityLogger = activityLogger;
    }

    AsyncFunction<ActionResponse, ActionResponse, ResourceException> auditRelationshipCreation(Context context,
            CreateRequest request, ResourcePath vertex, String field, ResourcePath reference, JsonValue after) {
        // A creation has no prior state, so before is null; deletion mirrors this with a null
        // after.
        return audit(context, request, "create", vertex, field, reference, null, after);
    }

    AsyncFunction<ActionResponse, ActionResponse, ResourceException> auditRelationshipUpdate(Context context,
            Request request, ResourcePath vertex, String field, ResourcePath reference, JsonValue before,
            JsonValue after) {
        return audit(context, request, "update", vertex, field, reference, before, after);
    }

    AsyncFunction<ActionResponse, ActionResponse, ResourceException> auditRelationshipDeletion(Context context,
            DeleteRequest request, ResourcePath vertex, String field, ResourcePath reference, JsonValue before) {
        return audit(context, request, "delete", vertex, field, reference, before, null);
    }

    private AsyncFunction<ActionResponse, ActionResponse, ResourceException> audit(Context context, Request request,
            String operation, ResourcePath vertex, String field, ResourcePath reference, JsonValue before,
            JsonValue after) {
        // Nothing is logged until this function runs, and the entry is always recorded with status
        // SUCCESS, so it belongs only on the success path of the change.
        return response -> {
            // For vertex managed/user/1, field roles and reference managed/role/2 the message
            // reads "Relationship create of managed/user/1/roles to managed/role/2", and the
            // logged object id is managed/user/1/roles.
            activityLogger.log(context, request, "Relationship " + operation + " of " + vertex.child(field)
                    + " to " + reference, vertex.child(field).toString(), before, after, Status.SUCCESS);
            return response.asPromise();
        };
    }
}
