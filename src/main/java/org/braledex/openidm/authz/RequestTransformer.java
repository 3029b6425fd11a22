/*
 * Adjusts requests by kind before they go further. Queries are restricted by the filters of the
 * matching privileges and widened to return all fields. Updates get their content laid over the
 * current stored object when the caching supplier provides one. Every other request kind is
 * returned as given, cast to the caller's request type.
 */
package org.braledex.openidm.authz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestVisitor;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.util.Strings;
import org.braledex.util.query.QueryFilter;

/**
 * Adjusts requests according to the matching privileges.
 */
class RequestTransformer<Q extends Request> implements RequestVisitor<Q, DelegatedAdminFilter.RequestTransformerParameters> {

    @Override
    public Q visitActionRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, ActionRequest actionRequest) {
        return (Q) actionRequest;
    }

    @Override
    public Q visitCreateRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, CreateRequest createRequest) {
        return (Q) createRequest;
    }

    @Override
    public Q visitDeleteRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, DeleteRequest deleteRequest) {
        return (Q) deleteRequest;
    }

    @Override
    public Q visitPatchRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, PatchRequest patchRequest) {
        return (Q) patchRequest;
    }

    @Override
    public Q visitQueryRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, QueryRequest queryRequest) {
        // Filters and fields are set on this copy, and the returned request is always the copy.
        QueryRequest request = Requests.copyOfQueryRequest(queryRequest);
        // Privilege filters are applied only when no edge field is set; with an edge field the
        // copy keeps the caller's filter.
        if (parameters.getEdgeField().isEmpty()) {
            // Each matching privilege contributes its filter, and an empty one becomes always-true
            // through trueIfEmptyElseUseParsed.
            List<QueryFilter<JsonPointer>> privilegeFilters = parameters.getListOfMatchingPrivileges()
                    .stream()
                    .map(p -> p.get("filter").as(f -> trueIfEmptyElseUseParsed(f, parameters.getPrivilegeContext())))
                    .collect(Collectors.toList());

            // Privilege filters are ORed so an entry passes if any privilege admits it, then ANDed
            // with the caller's filter: caller filter F with privilege filters A and empty gives F
            // and (A or true).
            QueryFilter<JsonPointer> addFilters = QueryFilter.or(privilegeFilters);
            if (queryRequest.getQueryFilter() != null) {
                addFilters = QueryFilter.and(queryRequest.getQueryFilter(), addFilters);
            }
            request.setQueryFilter(addFilters);
        }


        final List<JsonPointer> jsonPointerAttributes = new ArrayList<>();
        // If specific fields were asked for and neither * nor / is among them, * is added so the
        // object's other fields also come back; an empty field list is left alone.
        if (!queryRequest.getFields().isEmpty()
                && !queryRequest.getFields().contains(JsonPointer.ptr("*"))
                && !queryRequest.getFields().contains(JsonPointer.ptr("/"))) {

            jsonPointerAttributes.add(JsonPointer.ptr("*"));
        }

        if (!jsonPointerAttributes.isEmpty()) {
            // The shared typed empty array makes toArray return a JsonPointer array for the
            // varargs addField.
            request.addField(jsonPointerAttributes.toArray(DelegatedAdminFilter.JSON_POINTER_ARRAY));
        }

        return (Q) request;
    }

    @Override
    public Q visitReadRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, ReadRequest readRequest) {
        return (Q) readRequest;
    }

    /**
     * When the current resource content is available, the update request content is merged over it
     * and a copy of the update request with the merged content is returned.
     *
     * {@inheritDoc}
     */
    @Override
    public Q visitUpdateRequest(DelegatedAdminFilter.RequestTransformerParameters parameters, UpdateRequest updateRequest) {
        // When the supplier yields no current content, the original request is returned unchanged.
        return (Q) parameters.getCachingObjectSupplier()
                .get()
                .map(resourceContent -> {
                    JsonValue copy = JsonValue.json(JsonValue.object());

                    // Stored content goes in first and update content second, so update keys win.
                    // The merge is top-level only: stored {a:1,b:2} with update {b:3} gives
                    // {a:1,b:3}, and a nested object in the update replaces the stored one whole.
                    copy.asMap().putAll(resourceContent.asMap());
                    copy.asMap().putAll(updateRequest.getContent().asMap());

                    return Requests.copyOfUpdateRequest(updateRequest).setContent(copy);
                })
                .orElse(updateRequest);
    }

    // An empty privilege filter matches everything, otherwise the parsed filter is used
    private static QueryFilter<JsonPointer> trueIfEmptyElseUseParsed(final JsonValue filter, PrivilegeContext privilegeContext) {
        // Null or empty filter text means no restriction; otherwise the parsed filter comes from
        // the privilege context.
        return Strings.isNullOrEmpty(filter.asString()) ? QueryFilter.alwaysTrue() : privilegeContext.getParsedQueryFilter(filter.asString());
    }
}
