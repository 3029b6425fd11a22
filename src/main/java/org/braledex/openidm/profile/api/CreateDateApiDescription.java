/*
 * Builds a fixed API descriptor for a read-only endpoint that returns an object's create date. The
 * descriptor has one unversioned root path, described by the CreateDateResource schema.
 */
package org.braledex.openidm.profile.api;

import org.braledex.api.commons.CommonsApi;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Read;
import org.braledex.api.models.Reference;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.VersionedPath;

/**
 * Generates the API descriptor document for the Profile CreateDate endpoint.
 *
 */
public final class CreateDateApiDescription {
    /**
     * Private constructor, so the class is used only through the static build method.
     */
    private CreateDateApiDescription() { }

    /**
     * Generates the API descriptor for the Profile CreateDate endpoint.
     *
     * @return the API description for the Profile CreateDate endpoint.
     */
    public static ApiDescription build() {
        // The not-found error points to the shared common error reference rather than defining its
        // text inline, and it is the only error the read declares.
        ApiError notFoundError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.NOT_FOUND.getReference())
                .build())
            .build();

        // MVCC is marked unsupported and read is the only operation declared, so the descriptor
        // lists no create, update, delete or action for this endpoint.
        return ApiDescription.apiDescription()
            .id("temp").version("0")
            .paths(Paths.paths()
                .put("/", VersionedPath.versionedPath()
                    .put(VersionedPath.UNVERSIONED, Resource.resource()
                        .title("SelfService - Profile Create Date")
                        .description("Return profile create date.")
                        .mvccSupported(false)
                        .resourceSchema(Schema.schema().type(CreateDateResource.class).build())
                        .read(Read.read()
                            .description("Returns the create date for the object specified by the remainder of the resource path.")
                            .error(notFoundError)
                            .build())
                        .build())
                    .build())
                .build())
            .build();
    }
}
