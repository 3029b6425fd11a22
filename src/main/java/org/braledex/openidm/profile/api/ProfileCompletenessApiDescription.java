/*
 * Builds a fixed API descriptor for a read-only endpoint that returns an object's profile
 * completeness score. The descriptor has one unversioned root path described by the
 * ProfileCompletenessResource schema, and declares not found as its only error.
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
 * Generates the API descriptor document for the Profile Completeness endpoint.
 *
 */
public final class ProfileCompletenessApiDescription {
    /**
     * Private constructor, so the class is used only through the static build method.
     */
    private ProfileCompletenessApiDescription() { }

    /**
     * Generates the API descriptor for the Profile Completeness endpoint.
     *
     * @return the API description for the Profile Completeness endpoint.
     */
    public static ApiDescription build() {
        // Refers to the shared common not-found error reference instead of defining the error
        // inline.
        ApiError notFoundError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.NOT_FOUND.getReference())
                .build())
            .build();

        // MVCC is marked unsupported and read is the only operation declared, so clients see no
        // update or action on the completeness score.
        return ApiDescription.apiDescription()
            .id("temp").version("0")
            .paths(Paths.paths()
                .put("/", VersionedPath.versionedPath()
                    .put(VersionedPath.UNVERSIONED, Resource.resource()
                        .title("SelfService - Profile Completeness")
                        .description("Return profile completeness score.")
                        .mvccSupported(false)
                        .resourceSchema(Schema.schema().type(ProfileCompletenessResource.class).build())
                        .read(Read.read()
                            .description("Returns the profile completeness score for the object specified by the remainder of the resource path.")
                            .error(notFoundError)
                            .build())
                        .build())
                    .build())
                .build())
            .build();
    }
}
