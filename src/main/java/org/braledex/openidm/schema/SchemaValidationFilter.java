/*
 * Checks the shape of relationship values in create, update and patch requests against the given
 * schema before passing the request on, and hands action, delete, query and read requests straight
 * to the next handler. Create and update check the whole request body through
 * validateRelationshipFieldsInRequestContent, while patch checks each operation through
 * validatePatchRequest. In both cases the next handler is reached only through thenAsync, so a
 * failed check returns a BadRequestException and the request never goes further. The schema given
 * at construction is the only state, and it is only read.
 */
package org.braledex.openidm.schema;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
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
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A {@link Filter} which performs validation of the format of relationship content against a provided {@link Schema}.
 *
 */
public class SchemaValidationFilter implements Filter {

    /**
     * Source of the relationship field definitions that every check consults; it is never
     * reassigned after construction.
     */
    private final Schema schema;

    public SchemaValidationFilter(final Schema schema) {
        this.schema = schema;
    }

    /**
     * Actions carry no relationship content to check, so they pass through untouched.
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
        // The body is checked before the create is issued; an exception promise from the check
        // skips the thenAsync step, so nothing is created.
        return validateRelationshipFieldsInRequestContent(createRequest.getContent())
                .thenAsync(ignored -> next.handleCreate(context, createRequest));
    }

    /**
     * Deletes carry no content, so there is nothing to validate.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                                                                     final DeleteRequest deleteRequest,
                                                                     final RequestHandler next) {
        return next.handleDelete(context, deleteRequest);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                                                                    final PatchRequest patchRequest,
                                                                    final RequestHandler next) {
        // A patch has no complete object to inspect, so each operation's path and value are
        // validated instead of a body.
        return validatePatchRequest(patchRequest)
                .thenAsync(ignored -> next.handlePatch(context, patchRequest));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                                                                 final QueryRequest queryRequest,
                                                                 final QueryResourceHandler queryResourceHandler,
                                                                 final RequestHandler next) {
        return next.handleQuery(context, queryRequest, queryResourceHandler);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                                                                   final ReadRequest readRequest,
                                                                   final RequestHandler next) {
        return next.handleRead(context, readRequest);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                                                                     final UpdateRequest updateRequest,
                                                                     final RequestHandler next) {
        // Updates follow the same rules as creates, applied to the replacement content.
        return validateRelationshipFieldsInRequestContent(updateRequest.getContent())
                .thenAsync(ignored -> next.handleUpdate(context, updateRequest));
    }

    private Promise<Void, ResourceException> validateRelationshipFieldsInRequestContent(final JsonValue requestContent) {
        // A field counts as present only when its pointer resolves to a non-null value in the
        // body; relationship fields missing from the body are not checked at all.
        final Predicate<Map.Entry<JsonPointer, SchemaField>> requestContainsField =
                fieldEntry -> requestContent.get(fieldEntry.getKey()) != null;
        // Each present relationship field that requires validation gets its own check promise.
        // Promises.when joins them, so any single failure fails the combined result. The list of
        // void results is mapped to null because callers only need to know that the checks
        // completed.
        return Promises.when(schema.getRelationshipSchemaFields().entrySet()
                .stream()
                .filter(requestContainsField)
                .map(Map.Entry::getValue)
                .filter(SchemaField::isValidationRequired)
                .map(schemaField -> validateRelationshipFieldFormat(requestContent, schemaField))
                .collect(Collectors.toList()))
                .then((List<Void> ignored) -> null);
    }

    private Promise<Void, ResourceException> validateRelationshipFieldFormat(final JsonValue requestContent,
                                                                             final SchemaField schemaField) {
        final JsonValue relationshipFieldContent = requestContent.get(schemaField.getPointer());
        // Collections and singletons follow different rules: a collection may never be null, while
        // a null singleton passes.
        if (schemaField.isArray()) {
            if (relationshipFieldContent.isNull()) {
                return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                        new BadRequestException("Relationship collection cannot be null: "
                        + schemaField.getName()));
            } else if (!RelationshipUtil.isRelationshipReferencePayload(relationshipFieldContent)) {
                // A non-null collection must be a relationship reference payload as judged by
                // RelationshipUtil.
                return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                        new BadRequestException("Invalid value format for relationship "
                        + "collection: " + schemaField.getName()));
            }
        } else if (!relationshipFieldContent.isNull()
                && !RelationshipUtil.hasRelationshipReference(relationshipFieldContent)) {
            return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                    new BadRequestException("Invalid value format for relationship "
                            + "singleton: " + schemaField.getName()));
        }
        // Reached when no rule rejected the value.
        return org.braledex.openidm.util.promise.Promises.newVoidResultPromise();
    }

    private Promise<Void, ResourceException> validatePatchRequest(final PatchRequest patchRequest) {
        for (PatchOperation patchOperation : patchRequest.getPatchOperations()) {
            // Only the first path token selects the schema field, so an operation on /f/0 is
            // checked against the field /f.
            final JsonPointer field = patchOperation.getField().head(1);
            final Optional<SchemaField> optionalSchemaField = schema.getField(field);
            // Operations on fields the schema does not define, and on non-relationship fields, are
            // left to later handlers without any check.
            if (optionalSchemaField.isEmpty()) {
                continue;
            }
            final SchemaField schemaField = optionalSchemaField.get();
            if (!schemaField.isRelationship()) {
                continue;
            }
            // Increment is refused for any relationship before the other checks run.
            if (patchOperation.getOperation().equals("increment")) {
                return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                        new BadRequestException("Illegal operation: Cannot increment relationship"));
            }
            if (schemaField.isArray()) {
                // For an array, the operation's path and type must fit the list patch rules
                // applied by RelationshipUtil.
                if (!RelationshipUtil.hasLegitimateRelationshipPatchListSemantics(patchOperation)) {
                    return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                            new BadRequestException("Invalid field format for relationship array"));
                }
            } else {
                // A singleton can only be patched as a whole; a path such as /f/x has size 2 and
                // is rejected.
                if (patchOperation.getField().size() > 1) {
                    return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                            new BadRequestException("Invalid field for singleton relationship"));
                }
            }
            if (schemaField.isArray()) {
                // Remove operations on an array skip the value check; every other array operation
                // must carry a relationship reference payload.
                if (!patchOperation.getOperation().equals("remove")
                        && !RelationshipUtil.isRelationshipReferencePayload(patchOperation.getValue())) {
                    return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                            new BadRequestException("Invalid value format for relationship array"));
                }
                // An array operation that passes moves straight to the next operation, skipping
                // the singleton collection check below.
                continue;
            } else if (!patchOperation.getOperation().equals("remove")
                    && !RelationshipUtil.hasRelationshipReference(patchOperation.getValue())) {
                return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                        new BadRequestException("Invalid value format for singleton relationship"));
            }
            // This check runs for singleton remove operations too, and rejects any collection
            // value, because a singleton holds only one reference.
            if (patchOperation.getValue().isCollection()) {
                return org.braledex.openidm.util.promise.Promises.newExceptionPromise(
                        new BadRequestException("Invalid value format for singleton relationship"));
            }
        }
        // Reached only when every operation passed or was skipped; the first failing operation
        // determines the error that is returned.
        return org.braledex.openidm.util.promise.Promises.newVoidResultPromise();
    }
}
