/*
 * Narrows a user's privileges to those that permit a request on the origin object, then checks the
 * request against the attributes of all matched privileges. visitPrivileges filters the privileges
 * and visitPrivilegeAttributes merges their attributes. It hands the merged result, the matched
 * privileges, the object supplier and a "failedPrivilegeRequirements" error list to a
 * PrivilegeAttributesVisitor. Query matching rests on the access-flag attributes and on the
 * requested fields and query filter.
 */
package org.braledex.openidm.authz;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.Request;
import org.braledex.openidm.context.PrivilegeContext;

/**
 * Extends a {@link PrivilegeVisitor} to ensure and validate privileges specifically for an Origin request.
 *
 */
class OriginPrivilegeVisitor extends PrivilegeVisitor {

    /**
     * The attributes visitor holds no fields, so one shared instance serves every request.
     */
    private static final PrivilegeAttributesVisitor ATTRIBUTES_VISITOR = new PrivilegeAttributesVisitor();

    /**
     * Constructor for the Origin Privilege Visitor.
     *
     * @param request The Resource Request.
     * @param privilegeContext The Privilege Context.
     * @param objectSupplier The Object Supplier.
     */
    OriginPrivilegeVisitor(
            final Request request,
            final PrivilegeContext privilegeContext,
            final Supplier<Optional<JsonValue>> objectSupplier) {
        super(request, privilegeContext, objectSupplier);
    }

    /**
     * An empty edge field is passed because an origin request targets the object itself rather
     * than a relationship.
     */
    @Override
    JsonValue visitPrivileges(final DelegatedAdminFilter.EdgeData edgeData, final JsonValue privileges) {
        return JsonValue.json(privileges.stream()
                .filter(privilege -> request.accept(this, new PrivilegeVisitorParameters(request.getResourcePathObject(),
                        privilege, "")))
                .collect(Collectors.toList()));
    }

    @Override
    boolean visitPrivilegeAttributes(
            final JsonValue matchingPrivileges,
            final DelegatedAdminFilter.EdgeData edgeData,
            final JsonValue errorDetails) {
        // With no matched privilege there are no attributes to merge, so access is denied at once.
        if (matchingPrivileges.size() == 0) {
            return false;
        }
        final JsonValue mergedAttributes = mergeMatchingAttributes(matchingPrivileges);
        return request.accept(ATTRIBUTES_VISITOR, new PrivilegeAttributesVisitor.PrivilegeAttributesParameters(
                privilegeContext, mergedAttributes, matchingPrivileges, objectSupplier,
                errorDetails.get("failedPrivilegeRequirements")));
    }

    /**
     * Any privilege that reaches this point is accepted for a query; the filter is checked in
     * attributesAllowQueryAndFields instead.
     */
    @Override
    boolean queryFilterMatchesOnQuery(final PrivilegeVisitorParameters parameters) {
        return true;
    }

    @Override
    boolean attributesAllowQueryAndFields(final PrivilegeVisitorParameters parameters) {
        // A privilege with no access-flag attributes cannot grant any query or field access.
        final List<String> activeAttributes = DelegatedAdminFilter.collectAccessFlagAttributes(
                parameters.getPrivilege());
        if (activeAttributes.isEmpty()) {
            return false;
        }
        // At least one requested field must be allowed, not all: with attributes [name] and fields
        // [/name, /phone], "name" survives and the check continues.
        if (!request.getFields().isEmpty()) {
            final List<String> fields = request.getFields().stream()
                    .map(PrivilegeVisitor::mapHeadOfPointerToString)
                    .filter(field -> isAllowedField(activeAttributes, field))
                    .collect(Collectors.toList());
            if (fields.isEmpty()) {
                return false;
            }
        }
        // A queryFilter parameter, if present, is parsed and tested against the attributes as
        // pointers, e.g. [name, mail] becomes ["/name", "/mail"]; with no filter the check passes.
        return Optional.ofNullable(request.getAdditionalParameter("queryFilter"))
                .map(filter -> QueryFilters.parse(filter).accept(QueryAppliesVisitor.queryAppliesVisitor(),
                        activeAttributes.stream().map(attribute -> "/" + attribute)
                                .collect(Collectors.toList())))
                .orElse(true);
    }

}
