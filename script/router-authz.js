/*
 * The access rule of the router's delegated-administration filter (conf/router.json): a plain stand-in for the
 * access rules of the sign-in service, which is not rebuilt. A request passes (info/* always), except that
 * - privilege/* needs the role internal/role/openidm-authorized;
 * - an outside caller who is no administrator and whose roles carry privileges (the request's userRoles) is held
 *   to them: the filter is asked to evaluate them (detail evaluatePrivileges).
 * Requests of the server itself, those of administrators and those made on behalf of a request whose privileges
 * were evaluated (a privilege context) pass.
 */
(function () {
    var ContextUtil = Java.type("org.braledex.openidm.util.ContextUtil"),
        SecurityContext = Java.type("org.braledex.services.context.SecurityContext"),
        AttributesContext = Java.type("org.braledex.services.context.AttributesContext"),
        path = String(request.resourcePath),
        roles,
        userRoles;
    if (!ContextUtil.isExternal(context) || context.containsContext("privilege")) {
        return;
    }
    roles = context.asContext(SecurityContext.class).authorization.roles;
    if (roles.contains("internal/role/openidm-admin")) {
        return;
    }
    if (path === "info" || path.indexOf("info/") === 0) {
        return;
    }
    if (path === "privilege" || path.indexOf("privilege/") === 0) {
        if (!roles.contains("internal/role/openidm-authorized")) {
            throw { code: 403, message: "Access denied" };
        }
        return;
    }
    userRoles = context.containsContext(AttributesContext.class)
        ? context.asContext(AttributesContext.class).attributes.userRoles : null;
    if (userRoles && userRoles.size() > 0) {
        throw { code: 403, message: "Access denied", detail: { evaluatePrivileges: true } };
    }
}());
