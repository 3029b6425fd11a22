/*
 * Builds the API description for the privilege endpoint from the managed object configuration. For
 * each configured object it adds a /managed/NAME path with a collection read and a per-object read
 * that takes an id path parameter. It always adds a root path describing the listPrivileges
 * action. When the holder or its configuration is absent, only the root path is produced.
 */
package org.braledex.openidm.authz;

import static org.braledex.api.models.Action.action;
import static org.braledex.api.models.ApiDescription.apiDescription;
import static org.braledex.api.models.ApiError.apiError;
import static org.braledex.api.models.Items.items;
import static org.braledex.api.models.Parameter.parameter;
import static org.braledex.api.models.Paths.paths;
import static org.braledex.api.models.Read.read;
import static org.braledex.api.models.Reference.reference;
import static org.braledex.api.models.Resource.resource;
import static org.braledex.api.models.Schema.schema;
import static org.braledex.api.models.VersionedPath.versionedPath;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.api.commons.CommonsApi;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Schema;
import org.braledex.api.models.VersionedPath;
import org.braledex.json.JsonValue;
import org.braledex.openidm.authz.api.ListPrivilegesActionResponse;
import org.braledex.openidm.authz.api.PermissionPrivilege;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.util.Strings;

/**
 * Builds the privilege service api description.
 */
final class PrivilegeServiceApiDescription {

    /**
     * Private constructor: the class is used only through its static build method.
     */
    private PrivilegeServiceApiDescription() {
    }

    private static final String PRIVILEGE_TITLE = "Privilege";

    static ApiDescription build(ConfigurationHolder configurationHolder) {
        Paths.Builder paths = paths();
        // A missing holder gives an empty object. A holder whose configuration is absent gives a
        // null JsonValue, which the next step treats as having no objects.
        final JsonValue config = configurationHolder == null
                ? json(object())
                : configurationHolder.getConfig().defaultTo(null);

        // A configuration with no objects key also yields an empty array, so the loop below adds
        // no paths.
        final JsonValue objects = config.isNull()
                ? json(array())
                : config.get("objects").defaultTo(json(array()));

        for (JsonValue objectConfig : objects) {
            final JsonValue schema = objectConfig.get("schema");
            final String objectName = objectConfig.get("name").asString();
            // A title that is missing or empty counts as absent. Example: title "User" gives
            // resource title "User" and parameter text "User ID"; no title with name "device"
            // gives "device" and "Resource ID".
            final boolean hasTitle = !Strings.isNullOrEmpty(schema.get("title").asString());
            final String resourceTitle = hasTitle ? schema.get("title").asString() : objectName;
            final String description = hasTitle ? schema.get("title").asString() + " ID" : "Resource ID";

            // The collection read lists the bad-request, not-found and forbidden errors. The item
            // path parameter is named after the object, for example "userId" for object "user".
            paths.put("/managed/" + objectName, versionedPath()
                    .put(VersionedPath.UNVERSIONED, resource()
                            .title(PRIVILEGE_TITLE)
                            .description("Permission privileges for " + resourceTitle + " objects.")
                            .mvccSupported(false)
                            .resourceSchema(schema()
                                    .type(PermissionPrivilege.class)
                                    .build())
                            .read(read()
                                    .description("Obtain permission privileges for " + resourceTitle + " objects.")
                                    .error(BAD_REQUEST_ERROR)
                                    .error(NOT_FOUND_ERROR)
                                    .error(FORBIDDEN_ERROR)
                                    .build())
                            .items(items()
                                    .pathParameter(parameter()
                                            .source(ParameterSource.PATH)
                                            .type("string")
                                            .required(true)
                                            .name(objectName + "Id")
                                            .description(description)
                                            .build())
                                    .read(read()
                                            .description("Obtain permission privileges for a specified " + resourceTitle
                                                    + " object.")
                                            .build())
                                    .build())
                            .build())
                    .build());
        }

        // The root path is added last to the same builder, so it sits beside every /managed path.
        // Its action is named from the PrivilegeActions constant, so the name matches what
        // handleAction accepts.
        return apiDescription()
            .id("temp")
            .version("0")
            .paths(paths.put("/",
                    versionedPath().put(VersionedPath.UNVERSIONED,
                            resource()
                                    .title(PRIVILEGE_TITLE)
                                    .description("List privilege details for the requester.")
                                    .mvccSupported(false)
                                    .action(action()
                                            .name(PrivilegeService.PrivilegeActions.listPrivileges.name())
                                            .description("List privilege details for the requester.")
                                            .request(Schema.schema()
                                                    .schema(json(object(
                                                            field("type", "object")
                                                    )))
                                                    .build())
                                            .response(Schema.schema()
                                                    .type(ListPrivilegesActionResponse[].class)
                                                    .build())
                                            .build())
                                    .build())
                            .build())
                    .build())
            .build();
    }

    /**
     * Static fields are set when the class is initialised, before any call to build can run, so
     * build can use them even though they are declared after it.
     */
    private static final ApiError BAD_REQUEST_ERROR = apiError()
            .reference(reference()
                    .value(CommonsApi.Errors.BAD_REQUEST.getReference())
                    .build())
            .build();

    private static final ApiError FORBIDDEN_ERROR = apiError()
            .reference(reference()
                    .value(CommonsApi.Errors.FORBIDDEN.getReference())
                    .build())
            .build();

    private static final ApiError NOT_FOUND_ERROR = apiError()
            .reference(reference()
                    .value(CommonsApi.Errors.NOT_FOUND.getReference())
                    .build())
            .build();
}
