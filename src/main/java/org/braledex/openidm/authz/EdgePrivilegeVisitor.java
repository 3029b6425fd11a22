/*
 * Narrows a user's privileges to those that permit a request made through a relationship edge, and
 * then decides whether access is granted. The edge field name travels to the shared base-class
 * checks through the visitor parameters. Create, delete, patch, update and action requests never
 * match here; the remaining request types are resolved by the inherited visitor methods. Once any
 * privilege matches, attribute-level checks are not run for the edge.
 */
package org.braledex.openidm.authz;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.PrivilegeContext;

/**
 * Extends a {@link PrivilegeVisitor} to ensure and validate privileges specifically for an Edge request.
 *
 */
class EdgePrivilegeVisitor extends PrivilegeVisitor {

    /**
     * Constructor for the Privilege Visitor.
     *
     * @param request The Resource Request.
     * @param privilegeContext The Privilege Context.
     * @param objectSupplier The Object Supplier.
     */
    EdgePrivilegeVisitor(final Request request, final PrivilegeContext privilegeContext,
            final Supplier<Optional<JsonValue>> objectSupplier) {
        super(request, privilegeContext, objectSupplier);
    }

    /**
     * Keeps each privilege for which the request, visited by this object, returns true; the edge
     * field from edgeData is passed so the query and field checks below can compare against it.
     */
    @Override
    JsonValue visitPrivileges(final DelegatedAdminFilter.EdgeData edgeData, final JsonValue privileges) {
        return JsonValue.json(privileges.stream()
                .filter(privilege -> request.accept(this,
                        new PrivilegeVisitorParameters(request.getResourcePathObject(), privilege,
                            edgeData.edgeField)))
                .collect(Collectors.toList()));
    }

    /**
     * For an edge, a non-empty list of matching privileges is enough to grant access; errorDetails
     * is not written to.
     */
    @Override
    boolean visitPrivilegeAttributes(final JsonValue matchingPrivileges,
                                     final DelegatedAdminFilter.EdgeData edgeData, final JsonValue errorDetails) {
        return matchingPrivileges.size() > 0;
    }

    /**
     * Defers to the base-class filter match, unlike the origin visitor, which accepts any query
     * here.
     */
    @Override
    boolean queryFilterMatchesOnQuery(final PrivilegeVisitorParameters parameters) {
        return queryFilterMatches(parameters);
    }

    /**
     * Passes only when the edge field is one of the privilege's access-flag attributes, for
     * example field "manager" with attributes ["manager", "mail"].
     */
    @Override
    boolean attributesAllowQueryAndFields(final PrivilegeVisitorParameters parameters) {
        return DelegatedAdminFilter.collectAccessFlagAttributes(parameters.getPrivilege())
                .contains(parameters.getEdgeField());
    }

    /**
     * Returning false drops the privilege in visitPrivileges, so write and action requests on an
     * edge never match.
     */
    @Override
    public Boolean visitActionRequest(final PrivilegeVisitorParameters parameters,
            final ActionRequest actionRequest) {
        return false;
    }

    @Override
    public Boolean visitCreateRequest(final PrivilegeVisitorParameters parameters,
            final CreateRequest createRequest) {
        return false;
    }

    @Override
    public Boolean visitDeleteRequest(final PrivilegeVisitorParameters parameters,
            final DeleteRequest deleteRequest) {
        return false;
    }

    @Override
    public Boolean visitPatchRequest(final PrivilegeVisitorParameters parameters,
            final PatchRequest patchRequest) {
        return false;
    }

    @Override
    public Boolean visitUpdateRequest(final PrivilegeVisitorParameters parameters,
            final UpdateRequest updateRequest) {
        return false;
    }

}
