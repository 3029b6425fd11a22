/*
 * Enforces that request content names only fields the schema defines, and removes every non-schema
 * top-level field from responses. Create and update collect the body's top-level keys as pointers,
 * and patch collects each operation's full path. validateSchemaAdherence then rejects the request
 * with a BadRequestException before the next handler runs if any of those pointers is not a schema
 * key. Responses to create, update, patch, delete and read, and each resource a query streams,
 * pass through stripNonSchemaFields. Action requests and their responses are left untouched.
 */
package org.braledex.openidm.schema;

import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Requires the content be entirely defined within the schema. Schema definition is a pre-requisite of using this
 * feature.
 * Results from the server should only contain schema fields, all others are immediately stripped from the response.
 */
public class StrictSchemaFilter implements Filter {

    /**
     * Decides which pointers are accepted in requests and kept in responses; lookups go through
     * hasField, which is an exact key match on the field map.
     */
    private final Schema schema;

    public StrictSchemaFilter(final Schema schema) {
        this.schema = schema;
    }

    /**
     * Actions are neither validated nor stripped.
     */
    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                   final ActionRequest actionRequest,
                                                                   final RequestHandler next) {
        return next.handleAction(context, actionRequest);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
                                                                     final CreateRequest createRequest,
                                                                     final RequestHandler next) {
        // Only top-level keys are checked, each turned into a pointer for the lookup, so any
        // nested content under a known field passes.
        final Set<JsonPointer> requestFields = createRequest.getContent().keys().stream()
                .map(JsonPointer::ptr)
                .collect(Collectors.toSet());
        // An unknown field fails before the create is issued; on success the created resource is
        // stripped before the caller sees it.
        return validateSchemaAdherence(requestFields)
                .thenAsync(ignored -> next.handleCreate(context, createRequest))
                .then(this::stripNonSchemaFields);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                                                                     final DeleteRequest deleteRequest,
                                                                     final RequestHandler next) {
        // The delete response content is stripped like any other response.
        return next.handleDelete(context, deleteRequest)
                .then(this::stripNonSchemaFields);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                                                                    final PatchRequest patchRequest,
                                                                    final RequestHandler next) {
        // The full operation path is used. For example, /name/first fails unless the schema keys
        // that exact pointer. The patch response is stripped.
        final Set<JsonPointer> requestFields = patchRequest.getPatchOperations().stream()
                .map(PatchOperation::getField)
                .collect(Collectors.toSet());
        return validateSchemaAdherence(requestFields)
                .thenAsync(ignored -> next.handlePatch(context, patchRequest))
                .then(this::stripNonSchemaFields);
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                                                                 final QueryRequest queryRequest,
                                                                 final QueryResourceHandler queryResourceHandler,
                                                                 final RequestHandler next) {
        // Resources are stripped one at a time as the next handler delivers them, so the caller's
        // handler sees only schema fields; the query response itself is returned as is.
        return next.handleQuery(context, queryRequest,
                resource -> queryResourceHandler.handleResource(stripNonSchemaFields(resource)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                                                                   final ReadRequest readRequest,
                                                                   final RequestHandler next) {
        // Reads carry no content to validate; only the result is stripped.
        return next.handleRead(context, readRequest)
                .then(this::stripNonSchemaFields);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                                                                     final UpdateRequest updateRequest,
                                                                     final RequestHandler next) {
        final Set<JsonPointer> requestFields = updateRequest.getContent().keys().stream()
                .map(JsonPointer::ptr)
                .collect(Collectors.toSet());
        // Updates are validated and stripped the same way as creates.
        return validateSchemaAdherence(requestFields)
                .thenAsync(ignored -> next.handleUpdate(context, updateRequest))
                .then(this::stripNonSchemaFields);
    }

    private Promise<Void, ResourceException> validateSchemaAdherence(final Set<JsonPointer> fields) {
        // Stops at the first undefined field. Because the input is a set, when several fields are
        // unknown, which one the error names is not fixed. An empty set passes.
        for (final JsonPointer field : fields) {
            if (!schema.hasField(field)) {
                return Promises.newExceptionPromise(new BadRequestException("Object content specifies attribute \""
                        + field + "\" which is not defined in the schema"));
            }

        }
        return Promises.newVoidResultPromise();
    }

    /**
     * Strip non-schema fields, if they're present, on a response.
     *
     * @param resource the response to strip
     * @return A {@link ResourceResponse} that has non-schema defined fields removed.
     */
    private ResourceResponse stripNonSchemaFields(final ResourceResponse resource) {
        // A fresh object is built, so the original response content is never modified.
        final JsonValue newContent = JsonValue.json(JsonValue.object());
        // Iterating a JSON object yields its direct children, each with its own pointer such as
        // /name. Only top-level schema keys are therefore copied, and their nested values come
        // along whole.
        for (JsonValue field : resource.getContent()) {
            if (schema.hasField(field.getPointer())) {
                newContent.put(field.getPointer(), field);
            }
        }
        // The id and revision come from the original response; only the content is replaced.
        return Responses.newResourceResponse(resource.getId(), resource.getRevision(), newContent);
    }
}
