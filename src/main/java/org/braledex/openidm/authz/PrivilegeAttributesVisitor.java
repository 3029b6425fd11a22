/*
 * Decides whether a request stays within the attribute limits of the privileges that matched it.
 * Each request type is routed to a visit method that checks the requested return fields against
 * the merged attributes. Create and update also check content keys, patch checks the paths it
 * touches, and query checks the fields named in its filter. Update and patch go further: the
 * change is applied to the current object from the supplier, and each matched privilege's own
 * filter must still accept the result. Failing content keys are recorded in the error details held
 * by the parameters.
 */
package org.braledex.openidm.authz;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestVisitor;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * When checking a Resource Request against the user's Privileges, this class will check the validity of all
 * relevant attributes. It will return an authorization status. This means that if this specific object passes,
 * it is safe to pass to authorization.
 */
class PrivilegeAttributesVisitor
        implements RequestVisitor<Boolean, PrivilegeAttributesVisitor.PrivilegeAttributesParameters> {

    /**
     * The filter visitor holds no fields, so one instance is shared.
     */
    private static final AttributeQueryFilterVisitor QUERY_FILTER_VISITOR = new AttributeQueryFilterVisitor();

    /**
     * Actions carry no attribute content, so they pass here.
     */
    @Override
    public Boolean visitActionRequest(final PrivilegeAttributesParameters parameters,
            final ActionRequest actionRequest) {
        return true;
    }

    /**
     * Both the returned fields and every top-level key of the new content must be allowed.
     */
    @Override
    public Boolean visitCreateRequest(final PrivilegeAttributesParameters parameters,
            final CreateRequest createRequest) {
        return requestFieldsValid(parameters.getMergedAttributes(), createRequest.getFields())
                && attributesAllowed(parameters, createRequest.getContent());
    }

    /**
     * A delete writes no content, so only the fields asked for in the response are checked.
     */
    @Override
    public Boolean visitDeleteRequest(final PrivilegeAttributesParameters parameters,
            final DeleteRequest deleteRequest) {
        return requestFieldsValid(parameters.getMergedAttributes(), deleteRequest.getFields());
    }

    @Override
    public Boolean visitPatchRequest(final PrivilegeAttributesParameters parameters,
            final PatchRequest patchRequest) {
        // A patch with no operations changes nothing, so only its requested return fields are
        // checked.
        return requestFieldsValid(parameters.getMergedAttributes(), patchRequest.getFields())
                && (patchRequest.getPatchOperations().isEmpty() || patchContentValid(parameters, patchRequest));
    }

    @Override
    public Boolean visitQueryRequest(final PrivilegeAttributesParameters parameters,
            final QueryRequest queryRequest) {
        // An empty merged attribute set places no limit on query filters, so the filter is only
        // walked when attributes exist.
        final JsonValue mergedAttributes = parameters.getMergedAttributes();
        if (!requestFieldsValid(mergedAttributes, queryRequest.getFields())) {
            return false;
        }
        if (mergedAttributes.size() > 0 && queryRequest.getQueryFilter() != null) {
            return queryRequest.getQueryFilter().accept(QUERY_FILTER_VISITOR, mergedAttributes);
        }
        return true;
    }

    /**
     * A read changes nothing, so only the requested fields are checked.
     */
    @Override
    public Boolean visitReadRequest(final PrivilegeAttributesParameters parameters,
            final ReadRequest readRequest) {
        return requestFieldsValid(parameters.getMergedAttributes(), readRequest.getFields());
    }

    /**
     * Both the returned fields and the replaced content must be allowed.
     */
    @Override
    public Boolean visitUpdateRequest(final PrivilegeAttributesParameters parameters,
            final UpdateRequest updateRequest) {
        return requestFieldsValid(parameters.getMergedAttributes(), updateRequest.getFields())
                && updateContentValid(parameters, updateRequest);
    }

    //If a privilege has attributes defined, then any request that explicitly includes fields should have those fields
    //listed under the privilege's attributes.
    //TODO should this be using pointers everywhere instead of fully qualified names?
    private boolean requestFieldsValid(final JsonValue mergedAttributes, final List<JsonPointer> requestFields) {
        // An empty attribute map means the privileges set no field limits, and an empty field list
        // passes as well. Otherwise the head of each field must pass isAllowedField: with
        // attributes {name, mail}, fields [/name/first, /mail] pass and [/phone] fails.
        return mergedAttributes.asMap().isEmpty()
                || requestFields.stream()
                .map(PrivilegeVisitor::mapHeadOfPointerToString)
                .allMatch(field -> PrivilegeVisitor.isAllowedField(mergedAttributes.keys(), field));
    }

    private boolean updateContentValid(final PrivilegeAttributesParameters parameters, final UpdateRequest request) {
        final JsonValue requestContent = request.getContent();
        // Each top-level key becomes a replace operation, so {"mail": "x"} is checked as replace
        // /mail with "x" against the current object.
        if (attributesAllowed(parameters, requestContent)) {
            final List<PatchOperation> patchOperations = new ArrayList<>();
            for (final String key : requestContent.keys()) {
                patchOperations.add(PatchOperation.replace(key, requestContent.get(key)));
            }
            return requestContentValidForUpdate(parameters, patchOperations);
        }
        return false;
    }

    private boolean patchContentValid(final PrivilegeAttributesParameters parameters, final PatchRequest request) {
        // Only the first path segment of each touched path is kept as a key with a null value, so
        // the key check sees the attributes being changed. For example, a move from /a/b to /c
        // records "a" and "c".
        final JsonValue patchMap = JsonValue.json(JsonValue.object());
        final List<PatchOperation> patchOperations = request.getPatchOperations();
        for (final PatchOperation operation : patchOperations) {
            if (null != operation.getField()) {
                patchMap.put(operation.getField().get(0), null);
            }
            if (null != operation.getFrom()) {
                patchMap.put(operation.getFrom().get(0), null);
            }
        }
        return attributesAllowed(parameters, patchMap)
                && requestContentValidForUpdate(parameters, patchOperations);
    }

    /**
     * Takes the provided Json, and returns true if, when considering all the allowed attributes of this privilege
     * and its descendants, the Json object only modifies attributes in the scope of this Privilege.
     *
     * @param parameters Parameter class containing attributes and failure list
     * @param object the JsonValue whose keys suggests the attributes the object wishes to modify.
     * @return True if all the content is allowed by the privilege and its children.
     */
    private boolean attributesAllowed(final PrivilegeAttributesParameters parameters,
                                      final JsonValue object) {
        // A key fails if it is missing from the merged attributes or its attribute is marked
        // readOnly. Unlike requestFieldsValid, an empty merged attribute set lets no key through.
        final List<FailedPrivilegeRequirement> failedAttributes = object.asMap().keySet().stream()
                .filter(key -> !parameters.getMergedAttributes().isDefined(key)
                        || parameters.getMergedAttributes().get(key).get("readOnly").asBoolean())
                .map(key -> new FailedPrivilegeRequirement(key,
                        "No attribute level access"))
                .collect(Collectors.toList());
        if (failedAttributes.isEmpty()) {
            return true;
        }
        // All failing keys are added together so the caller can report every refused attribute at
        // once.
        parameters.getErrorDetails().add(failedAttributes);
        return false;
    }

    private boolean requestContentValidForUpdate(final PrivilegeAttributesParameters parameters,
            final List<PatchOperation> patchOperations) {
        // If the supplier yields no current object, or applying the patch throws a
        // ResourceException, the update is refused. When apply returns false, the check passes
        // without consulting filters. Otherwise it passes only if no matched privilege's filter
        // rejects resourceContent after the apply call.
        return parameters.getCachingObjectSupplier().get().map((Function<JsonValue, Boolean>) resourceContent -> {
            try {
                return !JsonValuePatch.apply(resourceContent, patchOperations)
                        || parameters.getListOfMatchingPrivileges()
                        .stream()
                        .noneMatch(unacceptedContentFilter(parameters.getPrivilegeContext(), resourceContent));
            } catch (final ResourceException e) {
                //TODO log exception
                return false;
            }
        }).orElse(false);
    }

    private Predicate<JsonValue> unacceptedContentFilter(final PrivilegeContext privilegeContext,
            final JsonValue content) {
        // A privilege whose filter is empty yields false, so it never rejects content. Otherwise
        // its parsed filter is evaluated against the content, and a non-match marks the content as
        // unaccepted.
        return privilege -> Optional.ofNullable(privilege.get("filter").as(DelegatedAdminFilter::nullIfEmpty))
                .map(privilegeContext::getParsedQueryFilter)
                .map(filter -> !filter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), content))
                .orElse(false);
    }

    /**
     * Bundles the inputs one attributes check needs so a single RequestVisitor parameter can carry
     * them.
     */
    static class PrivilegeAttributesParameters {

        private final PrivilegeContext privilegeContext;
        private final JsonValue mergedAttributes;
        private final JsonValue matchingPrivileges;
        /**
         * Supplies the current object for update and patch checks; the supplier is invoked on each
         * of those checks.
         */
        private final Supplier<Optional<JsonValue>> cachingObjectSupplier;
        /**
         * Receives the failure lists from attributesAllowed, so it must accept add calls.
         */
        private final JsonValue errorDetailsList;

        PrivilegeAttributesParameters(final PrivilegeContext privilegeContext, final JsonValue mergedAttributes,
                final JsonValue matchingPrivileges, final Supplier<Optional<JsonValue>> cachingObjectSupplier,
                final JsonValue errorDetailsList) {
            this.privilegeContext = privilegeContext;
            this.mergedAttributes = mergedAttributes;
            this.matchingPrivileges = matchingPrivileges;
            this.cachingObjectSupplier = cachingObjectSupplier;
            this.errorDetailsList = errorDetailsList;
        }

        PrivilegeContext getPrivilegeContext() {
            return privilegeContext;
        }

        JsonValue getMergedAttributes() {
            return mergedAttributes;
        }

        JsonValue getListOfMatchingPrivileges() {
            return matchingPrivileges;
        }

        Supplier<Optional<JsonValue>> getCachingObjectSupplier() {
            return cachingObjectSupplier;
        }

        JsonValue getErrorDetails() {
            return errorDetailsList;
        }

    }

    /**
     * Walks a query filter and passes only if every field it names has its first path segment
     * among the attributes.
     */
    private static class AttributeQueryFilterVisitor
            implements QueryFilterVisitor<Boolean, JsonValue, JsonPointer> {

        @Override
        public Boolean visitAndFilter(final JsonValue attributes, final List<QueryFilter<JsonPointer>> subFilters) {
            return subFilters.stream()
                    .allMatch(filter -> filter.accept(this, attributes));
        }

        @Override
        public Boolean visitBooleanLiteralFilter(final JsonValue parameter, final boolean value) {
            // A literal names no field, so it cannot reach a restricted attribute.
            return true;
        }

        @Override
        public Boolean visitContainsFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitEqualsFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitExtendedMatchFilter(final JsonValue attributes, final JsonPointer field,
                final String operator, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitGreaterThanFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitGreaterThanOrEqualToFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitLessThanFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitLessThanOrEqualToFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        /**
         * Negation and disjunction still read the fields they name, so each sub-filter must use
         * only allowed fields, just as for an and filter.
         */
        @Override
        public Boolean visitNotFilter(final JsonValue attributes, final QueryFilter<JsonPointer> subFilter) {
            return subFilter.accept(this, attributes);
        }

        @Override
        public Boolean visitOrFilter(final JsonValue attributes, final List<QueryFilter<JsonPointer>> subFilters) {
            return subFilters.stream()
                    .allMatch(filter -> filter.accept(this, attributes));
        }

        @Override
        public Boolean visitPresentFilter(final JsonValue attributes, final JsonPointer field) {
            return isFieldAllowed(field, attributes);
        }

        @Override
        public Boolean visitStartsWithFilter(final JsonValue attributes,
                final JsonPointer field, final Object valueAssertion) {
            return isFieldAllowed(field, attributes);
        }

        /**
         * Only the first segment is compared, so with attribute "address" the field /address/city
         * is allowed.
         */
        private boolean isFieldAllowed(final JsonPointer field, final JsonValue attributes) {
            return attributes.isDefined(field.get(0));
        }
    }

}
