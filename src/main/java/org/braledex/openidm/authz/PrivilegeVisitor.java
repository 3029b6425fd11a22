package org.braledex.openidm.authz;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.JsonValueFunctions;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestVisitor;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.util.query.JsonValueFilterVisitor;

/**
 * Determine if a given privilege applies to a specific request
 */
abstract class PrivilegeVisitor implements RequestVisitor<Boolean, PrivilegeVisitor.PrivilegeVisitorParameters> {
    // The generic request being made
    protected final Request request;
    // Context holds query filters which should be reused
    protected final PrivilegeContext privilegeContext;
    // Will return the request value before the request has been performed
    final Supplier<Optional<JsonValue>> objectSupplier;

    /**
     * Create new PrivilegeVisitor based on specific request
     *
     * @param request the request being executed
     * @param privilegeContext privilege context which contains query filters which should be reused
     * @param objectSupplier supplier for request value
     */
    PrivilegeVisitor(final Request request, final PrivilegeContext privilegeContext,
            final Supplier<Optional<JsonValue>> objectSupplier) {
        this.request = request;
        this.privilegeContext = privilegeContext;
        this.objectSupplier = objectSupplier;
    }

    /**
     * Checks privileges for specific match on request
     *
     * @param parameters common request parameters
     * @param attributesAccessFlags attributes access flags
     * @return resource privileges or null
     */
    abstract JsonValue visitPrivileges(final DelegatedAdminFilter.EdgeData parameters, final JsonValue attributesAccessFlags);

    /**
     * Visits and applies privilege to determine if it matches
     *
     * @param parameters common request parameters
     * @param attributesAccessFlags attributes access flags
     * @param body the body of the request
     * @return {@code true} the privilege matches the request
     */
    abstract boolean visitPrivilegeAttributes(final JsonValue attributesAccessFlags, final DelegatedAdminFilter.EdgeData parameters, final JsonValue body);

    // Checks whether the attributes of the privilege allow the query and fields of the request
    abstract boolean attributesAllowQueryAndFields(final PrivilegeVisitorParameters parameters);

    /**
     * Will check if request matches the attributes, and query of the privilege
     *
     * @param parameters the resource privilege parameters
     * @return whether the request matches the query of the privilege
     */
    abstract boolean queryFilterMatchesOnQuery(final PrivilegeVisitorParameters parameters);

    /**
     * Will check if request matches the path
     *
     * @param resourcePath The request for this resource
     * @param privilege the privilege containing the path
     * @return {@code true} if the request and path match
     */
    private boolean pathMatches(final ResourcePath resourcePath, final JsonValue privilege) {
        // The privilege's "path" grants every resource beneath it, e.g. a path of managed/user
        // matches managed/user/42.
        final ResourcePath privilegePath = privilege.get("path").as(JsonValueFunctions.resourcePath());
        return resourcePath.startsWith(privilegePath);
    }

    /**
     * Checks if the field is acceptable on the request
     * If the field starts with "*_ref" then it matches
     * If the attribute is "*" then it matches all attributes the user has access too
     * If the attribute is "_id" then it matches the id
     * If the attribute is "_rev" then it matches the rev
     * If the field is empty then it should also match, which is fields=, selecting no attributes
     * If the field is a matching fieldAttribute and it matches the attributes.
     *
     * @param attributes the set of attributes being searched for
     * @param field the field to see if it can be matched
     * @return {@code true} if the field matches an attribute
     */
    static boolean isAllowedField(final Collection<String> attributes, final String field) {
        // Accepted before the attribute list is consulted, so these fields pass even when
        // attributes is empty.
        if (field.startsWith("*_ref")) {
            return true;
        }
        if (field.equals("*")) {
            return true;
        }
        if (field.equals("_id")) {
            return true;
        }
        if (field.equals("_rev")) {
            return true;
        }
        // Should match if field is empty
        if (field.equals("")) {
            return true;
        }
        // Should contains the field attributes
        return field.length() > 0 && attributes.contains(field);
    }

    /**
     * Will check to see if the request matches the query filter within the privilege parameters.
     * The filter is evaluated against the supplied object.
     *
     * @param parameters the parameters containing the privilege associated with this request
     */
    boolean queryFilterMatches(final PrivilegeVisitorParameters parameters) {
        final JsonValue privilege = parameters.getPrivilege();

        // Filters are parsed through privilegeContext so the same parsed filter is reused across
        // checks.
        return Optional.ofNullable(privilege.get("filter").as(DelegatedAdminFilter::nullIfEmpty))
                .map(privilegeContext::getParsedQueryFilter)
                .map(queryFilter -> objectSupplier.get()
                        .map(jsonValue -> queryFilter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), jsonValue))
                        .orElse(false))
                // Set as true when there is no filter
                .orElse(true);
    }

    /**
     * Convert the specified field pointer to a string for comparison against the list of allowed attributes
     * Allow any special fields which aren't the /
     *
     * @param fieldPointer The field the request is performing an action on
     * @return The raw string value of the field, otherwise an empty string
     */
    static String mapHeadOfPointerToString(final JsonPointer fieldPointer) {
        // Only the first token is compared against attributes, e.g. "/mail/0" gives "mail"; a root
        // pointer gives "", which isAllowedField accepts.
        return (fieldPointer.size() == 0) ? "" : fieldPointer.get(0);
    }

    /**
    * Creates a fake access flags based on the access flags specified
    *
    * @param matchingPrivileges the set of matching privileges
    * @return The combined readOnly values for the matching attributes
    */
    JsonValue mergeMatchingAttributes(final JsonValue matchingPrivileges) {
        // Result maps each attribute name to {"readOnly": boolean}, keyed by the "attribute" of
        // each access flag.
        JsonValue finalAttributes = JsonValue.json(JsonValue.object());
        for (final JsonValue matchingPrivilege : matchingPrivileges) {
            for (final JsonValue attribute : matchingPrivilege.get("accessFlags").defaultTo(Collections.emptyList())) {
                // Flags without a non-null attribute name cannot be keyed and are ignored.
                if (attribute.isDefined("attribute") && attribute.get("attribute").isNotNull()) {
                    finalAttributes.put(attribute.get("attribute").asString(), determineCombinedReadOnlyValue(finalAttributes, attribute));
                }
            }
        }
        return finalAttributes;
    }

    /**
     * Combines by AND, and a missing readOnly counts as true, so an attribute becomes writable if
     * any matching privilege marks it readOnly false. Example: flags {mail, true} and {mail,
     * false} give mail readOnly false.
     */
    private JsonValue determineCombinedReadOnlyValue(final JsonValue currentReadOnly, final JsonValue attribute) {
        JsonValue combinedReadOnly = JsonValue.json(JsonValue.object());
        if (currentReadOnly.isDefined(attribute.get("attribute").asString())) {
            final JsonValue previousAttribute = currentReadOnly.get(attribute.get("attribute").asString());
            final boolean newValue = previousAttribute.get("readOnly").defaultTo(true).asBoolean()
                    && attribute.get("readOnly").defaultTo(true).asBoolean();
            combinedReadOnly.put("readOnly", newValue);
        } else {
            combinedReadOnly.put("readOnly", attribute.get("readOnly").defaultTo(true).asBoolean());
        }
        return combinedReadOnly;
    }

    /**
     * Helper function which will determine if the request is a action request and the action it has specified.
     *
     * @param request the action request
     * @param parameters the resource privilege parameters
     * @return {@code true} if the action is within the privilege
     */
    @Override
    public Boolean visitActionRequest(final PrivilegeVisitorParameters parameters, final ActionRequest request) {
        final JsonValue privilege = parameters.getPrivilege();
        // Actions need the action listed in "actions" and at least one access flag; no filter is
        // evaluated for them.
        return pathMatches(parameters.getResourcePath(), privilege)
                && (Permission.ACTION.matchesPermission(privilege))
                && privilege.get("actions").defaultTo(Collections.emptyList()).asList(String.class).contains(request.getAction())
                && !privilege.get("accessFlags").defaultTo(Collections.emptyList()).asList().isEmpty();
    }

    /**
     * Checks if the path, permission and filter matches on the create request
     *
     * @param parameters resource privilege parameters
     * @param request the request
     * @return {@code true} if the create privilege is valid
     */
    @Override
    public Boolean visitCreateRequest(PrivilegeVisitorParameters parameters, CreateRequest request) {
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.CREATE.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches
                && queryFilterMatches(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Checks if the path matches on the delete request
     *
     * @param parameters resource privilege parameters
     * @param request the delete request
     * @return {@code true} if the delete request is allowed
     */
    @Override
    public Boolean visitDeleteRequest(final PrivilegeVisitorParameters parameters, DeleteRequest request) {
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.DELETE.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches
                && queryFilterMatches(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Checks if the path matches on the patch request
     *
     * @param parameters resource privilege parameters
     * @param request the patch request
     * @return {@code true} if the patch request is allowed
     */
    @Override
    public Boolean visitPatchRequest(final PrivilegeVisitorParameters parameters, PatchRequest request) {
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.UPDATE.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches
                && queryFilterMatches(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Checks if the path and permission and fields matches on the query request
     *
     * @param parameters resource privilege parameters
     * @param request the query request
     * @return {@code true} if the query request is allowed
     */
    @Override
    public Boolean visitQueryRequest(final PrivilegeVisitorParameters parameters, QueryRequest request) {
        // A query has no single object to test, so the query variant of the filter check is used
        // instead of queryFilterMatches.
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.VIEW.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches on fields
                && queryFilterMatchesOnQuery(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Checks if the path and permission matches on the read request
     *
     * @param parameters resource privilege parameters
     * @param request the read request
     * @return {@code true} if the read request is allowed
     */
    @Override
    public Boolean visitReadRequest(final PrivilegeVisitorParameters parameters, final ReadRequest request) {
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.VIEW.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches
                && queryFilterMatches(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Checks if the path matches on the update request
     *
     * @param parameters resource privilege parameters
     * @param request the update request
     * @return {@code true} if the update request is allowed
     */
    @Override
    public Boolean visitUpdateRequest(PrivilegeVisitorParameters parameters, UpdateRequest request) {
        return pathMatches(parameters.getResourcePath(), parameters.getPrivilege())
                && (Permission.UPDATE.matchesPermission(parameters.getPrivilege()))
                // Check Filter matches
                && queryFilterMatches(parameters)
                && attributesAllowQueryAndFields(parameters);
    }

    /**
     * Contains the specific parameters needed to execute the visits which evaluate the privileges
     */
    static class PrivilegeVisitorParameters {
        private final ResourcePath resourcePath;
        private final JsonValue privilege;
        private final String edgeField;

        /**
         * Create new PrivilegeVisitorParameters based on the specific parameters
         * @param resourcePath the resource path
         * @param privilege the privilege being checked
         * @param edgeField the edge field on the object
         */
        PrivilegeVisitorParameters(final ResourcePath resourcePath, final JsonValue privilege, final String edgeField) {
            this.resourcePath = resourcePath;
            this.privilege = privilege;
            this.edgeField = edgeField;
        }

        ResourcePath getResourcePath() {
            return resourcePath;
        }

        JsonValue getPrivilege() {
            return privilege;
        }

        String getEdgeField() {
            return edgeField;
        }
    }
}
