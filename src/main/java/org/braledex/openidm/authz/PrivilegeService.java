/*
 * Serves the privilege endpoint: a listPrivileges action on the root and reads of paths below it,
 * both refused with ForbiddenException when the context holds no SecurityContext. Both start from
 * getUserRoles, which keeps only the request's userRoles entries whose _ref is among the
 * authorization's calculated roles, and then gather those roles' privileges. The action removes
 * duplicate privileges by path and adds schema display fields. The read narrows privileges by path
 * prefix and, for a single object, by static or dynamic query filters checked against that object.
 * It then fills a per-permission template built from the schema: PermissionFormatter sets flags,
 * properties and actions, and PropertiesCollector turns each property map into a list of names.
 */
package org.braledex.openidm.authz;

import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.json.JsonValueFunctions.listOf;
import static org.braledex.json.resource.JsonValueFunctions.resourcePath;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.openidm.authz.DelegatedAdminFilter.authorizedResourcePath;
import static org.braledex.openidm.authz.DelegatedAdminFilter.parseDynamicFilter;
import static org.braledex.services.context.ClientContext.newInternalClientContext;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.ApiError;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.authz.api.ListPrivilegesActionResponse;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Privilege Service
 *
 * A listPrivileges action on the privilege endpoint.
 *
 * A read action on the privilege/RESOURCE_TYPE endpoint that provides a Privilege for each resource.
 *
 * A read of privilege/RESOURCE_TYPE/RESOURCE_ID returns a full Privilege for a resource.
 */
@SingletonProvider(@Handler(
        title = "Privilege Service",
        description = "Privilege Service",
        mvccSupported = false))
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Privilege Service")
@RouterPrefix("privilege/*")
@Component(name = PrivilegeService.PID)
public class PrivilegeService implements RequestHandler, Describable<ApiDescription, Request> {

    private final static Logger logger = LoggerFactory.getLogger(PrivilegeService.class);

    static final String PID = "org.braledex.openidm.privilege";

    /**
     * Both visitors hold no fields, so one instance of each serves every request; all per-request
     * state travels in the params JsonValue handed to each visit.
     */
    private final PermissionFormatter permissionFormatter = new PermissionFormatter();
    private final PropertiesCollector propertiesCollector = new PropertiesCollector();

    /**
     * Key of the path field in each entry of the listPrivileges response, filled by
     * buildPrivilege.
     */
    @VisibleForTesting
    static final String PRIVILEGE_PATH = "privilegePath";

    /**
     * Keys of the params object passed to the visitors: the permission entry being filled in the
     * result, and the raw privilege it is filled from.
     */
    private static final String PERMISSION_OBJECT = "permissionObject";
    private static final String PRIVILEGE = "privilege";

    /**
     * Managed object configuration, read only when the API description is built.
     */
    @Reference(target = "(openidm.configuration.type=managed.config)")
    private volatile ConfigurationHolder configurationHolder;

    /**
     * Router connection used by filterPrivileges to read the requested object and the
     * authenticated requester's own object.
     */
    @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
    private ConnectionFactory connectionFactory;

    /**
     * Dynamic reference, so the bound SchemaService can change while the component runs; volatile
     * makes each read see the current binding.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile SchemaService schemaService;

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> apiProducer) {
        // Built fresh on each call, so the description follows the managed configuration that is
        // current at that moment.
        return PrivilegeServiceApiDescription.build(configurationHolder);
    }

    @Override
    public ApiDescription handleApiRequest(Context ctx, Request request) {
        return PrivilegeServiceApiDescription.build(configurationHolder);
    }

    /**
     * Available Privilege actions.
     */
    public enum PrivilegeActions {
        /** Returns a summary list of the resources with privileges for the requester.
         *  Only allow if the request has a security context. */
        listPrivileges
    }

    // ----- Implementation of RequestHandler interface

    @Override
    @Actions({@Action(name = "listPrivileges",
            operationDescription = @Operation(description = "List all privileges for the requester.",
                    errors = @ApiError(code = ResourceException.BAD_REQUEST,
                            description = "No identifiable requesting user")),
            response = @Schema(fromType = ListPrivilegesActionResponse.class))})
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // PrivilegeActions.valueOf throws IllegalArgumentException for any action name it does not
        // know, so the catch below turns unknown actions into BadRequestException.
        try {
            // If there is no security context for the request then whoever or whatever made the request is not
            // recognized, and an unrecognized requester does not have assigned privileges.
            if (!context.containsContext(SecurityContext.class)) {
                logger.debug("Forbidden due to missing SecurityContext: {}", context);
                return new ForbiddenException("Unrecognized requester").asPromise();
            }
            switch (PrivilegeActions.valueOf(request.getAction())) {
                case listPrivileges:
                    // LinkedHashMap keeps first-seen order, and computeIfAbsent keeps the first
                    // role's privilege for a path, so buildPrivilege and its schema lookup run
                    // once per distinct path. Example: role A with paths managed/user and
                    // managed/role, and role B with managed/user, give two entries, user then
                    // role.
                    Map<String, JsonValue> mapOfPrivileges = new LinkedHashMap<>();
                    // First build a distinct set of privileges where privilege path is key.
                    // Several roles may carry privileges with the same path,
                    // so duplicates can occur and need to be removed
                    for(JsonValue role : getUserRoles(context)) {
                        for(JsonValue privilege : role.get("privileges")
                                .defaultTo(Collections.emptyList())) {
                            mapOfPrivileges.computeIfAbsent(privilege.get("path").asString(),
                                    key -> buildPrivilege(privilege));
                        }
                    }
                    // Each element is a small object with privilegePath and, when a schema exists,
                    // display fields; it is not the full privilege.
                    return newActionResponse(json(array(mapOfPrivileges.values().toArray())))
                            .asPromise();
                default:
                    logger.debug("Bad Request. Action not supported: {}", request.getAction());
                    return new BadRequestException("Not a supported Action").asPromise();
            }
        } catch (IllegalArgumentException e) {
            // The exception message is passed to the client as the bad-request message.
            return new BadRequestException(e.getMessage(), e).asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // ResourceException comes from the router reads in filterPrivileges, for example when the
        // requested object cannot be read, and is returned to the caller unchanged.
        try {
            // If there is no security context for the request then whoever or whatever made the request is not
            // recognized, and an unrecognized requester does not have assigned privileges.
            if (!context.containsContext(SecurityContext.class)) {
                logger.debug("Forbidden due to missing SecurityContext: {}", context);
                return new ForbiddenException("Unrecognized requester").asPromise();
            }

            JsonValue result = formatPrivileges(request, collectPrivileges(context, request));
            // No id or revision is set, because the result describes permissions and is not a
            // stored resource.
            return Responses.newResourceResponse(null, null, result).asPromise();

        } catch (ResourceException e) {
            logger.debug("Exception creating response for request. Request: {} Exception: ", request, e);
            return e.asPromise();
        }
    }

    /**
     * Keeps privileges whose path is a prefix of the request path, then splits them on whether the
     * request is longer. Example: request managed/user/42 with privilege managed/user gives 3 > 2
     * (true); request managed/user gives 2 > 2 (false). When any true entries exist, only they are
     * kept and filtered, and exact-path privileges are dropped.
     */
    private List<JsonValue> collectPrivileges(Context context, ReadRequest request) throws ResourceException {
        ResourcePath requestPath = request.getResourcePathObject();
        // If the request is for a resource object (/resource/resourceId) include privileges that are
        // for the resource as well as privileges that are specific to resourceId (/resource/resourceId/)
        Map<Boolean, List<JsonValue>> resourceObjectPrivileges =
                getPrivilegesForRequestor(context).stream()
                        .filter(privilege -> requestPath.startsWith(privilege.get("path")
                                .as(resourcePath())))
                        .collect(partitioningBy(privilege -> requestPath.size() >
                                privilege.get("path").as(resourcePath()).size()));

        // Separate out privileges that are resource object specific like managed/user/... and *
        return resourceObjectPrivileges.get(true).isEmpty() ? resourceObjectPrivileges.get(false) :
                filterPrivilegesForResourceObject(context, requestPath, resourceObjectPrivileges.get(true));
    }

    /**
     * When no privilege has a filter, the router is never called and every privilege is returned
     * as it is.
     */
    private List<JsonValue> filterPrivilegesForResourceObject(Context context, ResourcePath requestPath,
                                                              List<JsonValue> privileges) throws ResourceException {
        // Filter any privileges that apply for the resource being requested
        // by determining which of the privileges have a filter.
        // Retain privileges with no filter (unrestricted access to all resources of the type)
        Map<Boolean, List<JsonValue>> hasPrivilegeFilterMap = privileges.stream()
                .collect(partitioningBy(privilege -> json(privilege).get("filter").isNotNull()));

        return hasPrivilegeFilterMap.get(true).isEmpty() ? hasPrivilegeFilterMap.get(false) :
                filterPrivileges(context, requestPath, hasPrivilegeFilterMap);
    }

    /**
     * Privileges with no filter are always kept. The requested object is read once, with the
     * caller's context, and every filter is checked against its content. A failed read throws
     * ResourceException to handleRead. Static filters are parsed with QueryFilters and checked
     * directly.
     */
    private List<JsonValue> filterPrivileges(Context context, ResourcePath requestPath,
                                             Map<Boolean, List<JsonValue>> hasPrivilegeFilterMap) throws ResourceException {
        // Start with privileges with no filters ~ these are always applied...
        List<JsonValue> privilegesToFormat = hasPrivilegeFilterMap.get(false);
        JsonValue resourceContent = connectionFactory.getConnection()
                .read(context, newReadRequest(requestPath)).getContent();

        // partition filters based on dynamic or static filters
        Map<Boolean, List<JsonValue>> dynamicFilterPrivileges =
                hasPrivilegeFilterMap.get(true).stream()
                        .collect(partitioningBy(privilege ->
                                DelegatedAdminFilter.isDynamic(privilege.get("filter").asString())));

        // Apply dynamic filters that apply to the current request.
        if (!dynamicFilterPrivileges.get(true).isEmpty()) {
            // Only done when at least one filter is dynamic. It reads the authenticated
            // requester's own object through an internal client context, so parseDynamicFilter can
            // resolve the filter's references against it before the filter is checked on the
            // requested object.
            JsonValue authenticatedResourceContent = connectionFactory.getConnection()
                    .read(newInternalClientContext(context),
                            newReadRequest(authorizedResourcePath(context))).getContent();
            privilegesToFormat.addAll(dynamicFilterPrivileges.get(true).stream()
                    .filter(privilege -> parseDynamicFilter(privilege.get("filter").asString(),
                            authenticatedResourceContent).accept(jsonValueFilterVisitor(), resourceContent))
                    .collect(toList()));
        }

        // Apply static filters that apply to the current request
        privilegesToFormat.addAll(dynamicFilterPrivileges.get(false).stream()
                .filter(privilege -> QueryFilters.parse(privilege.get("filter").asString())
                        .accept(jsonValueFilterVisitor(), resourceContent)).collect(toList()));

        // Order is unfiltered privileges, then matching dynamic ones, then matching static ones.
        // Order only affects which privilege first sets a property or action.
        return privilegesToFormat;
    }

    /**
     * Each privilege's permissions strings are parsed as Permission constants. Every listed
     * permission sets allowed to true and passes the entry and the privilege to
     * PermissionFormatter.
     */
    private JsonValue formatPrivileges(ReadRequest request, List<JsonValue> privileges) {
        JsonValue result = initReadResult(request.getResourcePathObject());

        for (JsonValue privilege : privileges) {
            for (Permission permission : privilege.get("permissions")
                    .as(listOf(enumConstant(Permission.class)))) {
                // For names seeded by initReadResult, this returns the entry inside result, so the
                // put and the visitor's edits change result directly.
                JsonValue permissionObject = result.get(permission.name())
                        .defaultTo(object());
                permissionObject.put("allowed", true);
                permission.accept(permissionFormatter,
                        json(object(field(PERMISSION_OBJECT, permissionObject), field(PRIVILEGE, privilege))));
            }
        }

        // Runs after all privileges are applied, because null placeholders must stay in the maps
        // until every privilege has had its chance to fill them.
        return collectPropertiesFromMap(result);
    }

    private JsonValue collectPropertiesFromMap(JsonValue result) {
        // The result's keys are Permission names from initReadResult, so each maps back to a
        // constant; each visit receives only the permission entry.
        for (Permission permission : json(array(result.keys().toArray()))
                .as(listOf(enumConstant(Permission.class)))) {
            permission.accept(propertiesCollector,
                    json(object(field(PERMISSION_OBJECT, result.get(permission.name())))));
        }
        return result;
    }

    /**
     * Concatenates the privileges of every user role with no de-duplication, unlike
     * listPrivileges; a role without privileges adds nothing.
     */
    static JsonValue getPrivilegesForRequestor(Context context) {
        JsonValue privileges = json(array());
        for(JsonValue role : getUserRoles(context)) {
            privileges.asList().addAll(role.get("privileges")
                    .defaultTo(Collections.emptyList()).asList());
        }
        return privileges;
    }

    /**
     * A role counts only if it appears both in the request's userRoles attribute and, by its _ref
     * string, in the authorization's calculated roles. Example: calculated ["internal/role/a"] and
     * userRoles with _ref values internal/role/a and managed/role/b keep only the first.
     */
    private static JsonValue getUserRoles(Context context) {
        // get the calculated roles from the Authorization.
        JsonValue securityContextAuthorization =
                json(context.asContext(SecurityContext.class).getAuthorization());
        // When the authorization has no roles, the list is empty and every user role is filtered
        // out.
        JsonValue calculatedRoles = securityContextAuthorization.get("roles")
                .defaultTo(Collections.emptyList());

        // get the roles of the user for the request. userRoles is an attribute of the request.
        // Roles unrelated to the user do not contribute privileges.
        // The user must have a named role that is also in calculatedRoles
        JsonValue userRelatedRoles = json(context.asContext(AttributesContext.class).getAttributes())
                .get("userRoles").defaultTo(Collections.emptyList());

        // only retain user roles that are also calculated roles
        return json(userRelatedRoles.stream()
                .filter(role -> calculatedRoles.contains(role.get("_ref").asString()))
                .collect(toList()));
    }

    /**
     * Output holds privilegePath and, when the path has a schema, its mat-icon, icon and title
     * values.
     */
    private JsonValue buildPrivilege(JsonValue privilege) {
        String path = privilege.get("path").asString();
        JsonValue result = json(object(field(PRIVILEGE_PATH, path)));
        JsonValue schema = fetchSchema(resourcePath(path));
        // Copy the display fields only when a schema exists for the path
        if (schema.size() > 0) {
            result.put("mat-icon", schema.get("mat-icon"));
            result.put("icon", schema.get("icon"));
            result.put("title", schema.get("title"));
        }
        return result;
    }

    /**
     * Paths with no registered schema give an empty object instead of an absent value, so callers
     * can call get and size without checks.
     */
    private JsonValue fetchSchema(ResourcePath resource) {
        return schemaService.getSchema(resource).map(org.braledex.openidm.schema.Schema::asJsonValue)
                .orElseGet(() -> json(object()));
    }

    /**
     * Template in which every permission starts as not allowed. VIEW, CREATE and UPDATE each get
     * their own property map from the schema, DELETE has only the flag, and ACTION starts with an
     * empty actions array.
     */
    private JsonValue initReadResult(ResourcePath requestPath) {
        JsonValue schema = fetchSchema(requestPath);
            return json(object(
                    field(Permission.VIEW.name(),
                            json(object(
                                    field("allowed", false),
                                    field("properties", initSchemaMap(schema))))),
                    field(Permission.CREATE.name(),
                            json(object(
                                    field("allowed", false),
                                    field("properties", initSchemaMap(schema))))),
                    field(Permission.UPDATE.name(),
                            json(object(
                                    field("allowed", false),
                                    field("properties", initSchemaMap(schema))))),
                    field(Permission.DELETE.name(),
                            json(object(
                                    field("allowed", false)))),
                    field(Permission.ACTION.name(),
                            json(object(
                                    field("allowed", false),
                                    field("actions", array()))))));
    }

    /**
     * Keys follow the schema's order list, with null values as placeholders for properties not yet
     * granted. With no order list the map is empty, and granted attributes are appended in the
     * order they are met.
     */
    private Map<String, String> initSchemaMap(JsonValue schema) {
        Map<String, String> schemaMap = new LinkedHashMap<>();
        for (String propertyString : schema.get("order").defaultTo(array()).asList(String.class)) {
            schemaMap.put(propertyString, null);
        }
        return schemaMap;
    }

    /**
     * Fills a permission entry from one privilege. Each method writes into the entry's shared
     * properties map or actions array, so the changes land in the read result.
     */
    class PermissionFormatter implements PermissionVisitor<Void, JsonValue> {
        @Override
        public Void visitView(JsonValue params) {
                JsonValue permissionObjectProperties = params.get(PERMISSION_OBJECT)
                        .get("properties").defaultTo(json(object()));
                for (JsonValue attribute : params.get(PRIVILEGE).get("accessFlags")
                        .defaultTo(Collections.emptyList())) {
                    String attributeName = attribute.get("attribute").asString();
                    // A property already set by an earlier privilege is kept. For view, every
                    // accessFlags attribute is added, whatever its readOnly value.
                    if (permissionObjectProperties.get(attributeName).defaultTo("").asString().isEmpty()) {
                        permissionObjectProperties.put(attributeName, attributeName);
                    }
                }
            return null;
        }

        @Override
        public Void visitCreate(JsonValue params) {
            formatCreateUpdateProperties(params);
            return null;
        }

        @Override
        public Void visitUpdate(JsonValue params) {
            formatCreateUpdateProperties(params);
            return null;
        }

        /**
         * Delete needs nothing beyond the allowed flag that formatPrivileges has already set.
         */
        @Override
        public Void visitDelete(JsonValue params) {
            return null;
        }

        @Override
        public Void visitAction(JsonValue params) {
                // Merges the privilege's action names into the entry's list, skipping ones already
                // there, so several privileges yield a union in first-seen order.
                JsonValue current = params.get(PERMISSION_OBJECT).get("actions");
                for (JsonValue action : params.get(PRIVILEGE).get("actions")
                        .defaultTo(Collections.emptyList())) {
                    if (!current.contains(action.asString())) {
                        current.add(action);
                    }
                }
            return null;
        }

        /**
         * Unlike view, an attribute is added only when readOnly is explicitly false; a missing
         * readOnly defaults to true and is excluded. Example: {attribute:"mail", readOnly:false}
         * is added, {attribute:"sn"} is not.
         */
        private void formatCreateUpdateProperties(JsonValue params) {
                JsonValue permissionObjectProperties = params.get(PERMISSION_OBJECT).get("properties")
                        .defaultTo(json(object()));
                for (JsonValue attribute : params.get(PRIVILEGE).get("accessFlags")
                        .defaultTo(Collections.emptyList())) {
                    String attributeName = attribute.get("attribute").asString();

                    // Only use property once even if privilege attribute appears more than once
                    /*
                        The linked hash map ensures the properties are present in the order expected from the schema
                        "order" and the same order the attribute accessFlags are declared within the privileges array.
                    */
                    if (permissionObjectProperties.get(attributeName).defaultTo("").asString().isEmpty()) {
                        // Reject readOnly:true and reject implicit readOnly (by absence of readOnly).
                        if (attribute.get("readOnly").defaultTo(true).asBoolean()
                                .equals(false)) {
                            permissionObjectProperties.put(attributeName, attributeName);
                        }
                    }
                }
        }
    }

    /**
     * Second pass run on the finished result; DELETE and ACTION have no property map, so their
     * visits do nothing.
     */
    class PropertiesCollector implements PermissionVisitor<Void, JsonValue> {
        @Override
        public Void visitView(JsonValue params) {
            collectProperties(params);
            return null;
        }

        @Override
        public Void visitCreate(JsonValue params) {
            collectProperties(params);
            return null;
        }

        @Override
        public Void visitUpdate(JsonValue params) {
            collectProperties(params);
            return null;
        }

        @Override
        public Void visitDelete(JsonValue params) {
            return null;
        }

        @Override
        public Void visitAction(JsonValue params) {
            return null;
        }

        /**
         * Replaces the properties map with a list of its non-null values, which are the granted
         * attribute names in map order. Example: {givenName:"givenName", sn:null, mail:"mail"}
         * becomes ["givenName","mail"].
         */
        private void collectProperties(JsonValue params) {
            JsonValue permissionObject = params.get(PERMISSION_OBJECT);
            permissionObject.put("properties", permissionObject.get("properties").stream()
                    .filter(JsonValue::isNotNull).collect(toList()));
        }
    }
}
