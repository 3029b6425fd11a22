/*
 * Builds the API descriptor for the login count endpoint: a read that returns the count and an
 * increment action whose response uses the same LoginCountResource schema. Both operations declare
 * the same bad-request and not-found errors, which are built once from the common error references
 * and attached to each.
 */
package org.braledex.openidm.profile.api;

import org.braledex.api.commons.CommonsApi;
import org.braledex.api.models.Action;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Read;
import org.braledex.api.models.Reference;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.VersionedPath;

/**
 * Generates the API descriptor document for the Profile LoginCount endpoint.
 *
 */
public final class LoginCountApiDescription {
    /**
     * Private constructor, so the class is used only through the static build method.
     */
    private LoginCountApiDescription() { }

    /**
     * Generates the API descriptor for the Profile LoginCount endpoint.
     *
     * @return the API description for the Profile LoginCount endpoint.
     */
    public static ApiDescription build() {
        // Built once and attached to both the action and the read.
        ApiError notFoundError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.NOT_FOUND.getReference())
                .build())
            .build();

        // Bad request is declared alongside not found on both operations; the create date and
        // completeness descriptors declare only not found.
        ApiError badRequestError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.BAD_REQUEST.getReference())
                .build())
            .build();

        // The action is registered under the name increment, which clients pass as the action name
        // on the resource path. MVCC is marked unsupported, so no revision handling is described
        // for either operation.
        return ApiDescription.apiDescription()
            .id("temp").version("0")
            .paths(Paths.paths()
                .put("/", VersionedPath.versionedPath()
                    .put(VersionedPath.UNVERSIONED, Resource.resource()
                        .title("SelfService - Profile Login Count")
                        .description("Return login count.")
                        .mvccSupported(false)
                        .resourceSchema(Schema.schema().type(LoginCountResource.class).build())
                        .action(Action.action()
                            .name("increment")
                            .description("Increments the login count of the resource specified specified by the remainder of the resource path.")
                            .response(Schema.schema().type(LoginCountResource.class).build())
                            .error(badRequestError)
                            .error(notFoundError)
                            .build())
                        .read(Read.read()
                            .description("Returns the login count for the resource specified by the remainder of the resource path.")
                            .error(badRequestError)
                            .error(notFoundError)
                            .build())
                        .build())
                    .build())
                .build())
            .build();
    }
}
