/*
 * Builds the API descriptor for the terms-accepted endpoint, which declares an update and a read
 * on one unversioned root path. Both operations use the TermsAcceptedResource schema and report
 * the same bad-request and not-found errors, each built once and attached to both.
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
import org.braledex.api.models.Update;
import org.braledex.api.models.VersionedPath;

/**
 * Generates the API descriptor document for the Profile TermsAccepted endpoint.
 *
 */
public final class TermsAcceptedApiDescription {
    /**
     * Private constructor, so the class is used only through the static build method.
     */
    private TermsAcceptedApiDescription() { }

    /**
     * Generates the API descriptor for the Profile TermsAccepted endpoint.
     *
     * @return the API description for the Profile TermsAccepted endpoint.
     */
    public static ApiDescription build() {
        // Built once from the common not-found reference and shared by the update and the read.
        ApiError notFoundError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.NOT_FOUND.getReference())
                .build())
            .build();

        // Built once from the common bad-request reference and shared by the update and the read.
        ApiError badRequestError = ApiError.apiError()
            .reference(Reference.reference()
                .value(CommonsApi.Errors.BAD_REQUEST.getReference())
                .build())
            .build();

        // Update and read are the only operations declared, with MVCC marked unsupported, so the
        // descriptor describes no revision-conditioned updates. The update declares no separate
        // request or response schema, only the resource schema set above.
        return ApiDescription.apiDescription()
            .id("temp").version("0")
            .paths(Paths.paths()
                .put("/", VersionedPath.versionedPath()
                    .put(VersionedPath.UNVERSIONED, Resource.resource()
                        .title("SelfService - Profile Terms Accepted")
                        .description("Return accepted terms version and date.")
                        .mvccSupported(false)
                        .resourceSchema(Schema.schema().type(TermsAcceptedResource.class).build())
                        .update(Update.update()
                            .description("Updates the terms and conditions for the resource specified by the remainder of the resource path.")
                            .error(badRequestError)
                            .error(notFoundError)
                            .build())
                        .read(Read.read()
                            .description("Returns the terms and conditions for the resource specified by the remainder of the resource path.")
                            .error(badRequestError)
                            .error(notFoundError)
                            .build())
                        .build())
                    .build())
                .build())
            .build();
    }
}
