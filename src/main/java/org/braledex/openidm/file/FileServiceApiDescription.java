/*
 * Builds the API description for one file service instance: a single unversioned root resource at
 * "/" whose "/{filename}" subresource declares create, read, update and delete. Each of the four
 * operations lists the common bad request and not found errors. The caller's title is appended to
 * the same prefix on both resources. Create uses client-supplied ids, which matches FileService
 * rejecting creates without a new resource id.
 */
package org.braledex.openidm.file;

import static org.braledex.api.commons.CommonsApi.Errors.BAD_REQUEST;
import static org.braledex.api.commons.CommonsApi.Errors.NOT_FOUND;
import static org.braledex.api.models.ApiDescription.apiDescription;
import static org.braledex.api.models.ApiError.apiError;
import static org.braledex.api.models.Create.create;
import static org.braledex.api.models.Delete.delete;
import static org.braledex.api.models.Parameter.parameter;
import static org.braledex.api.models.Paths.paths;
import static org.braledex.api.models.Read.read;
import static org.braledex.api.models.Reference.reference;
import static org.braledex.api.models.Resource.resource;
import static org.braledex.api.models.Schema.schema;
import static org.braledex.api.models.SubResources.subresources;
import static org.braledex.api.models.Update.update;
import static org.braledex.api.models.VersionedPath.versionedPath;

import java.util.Arrays;
import java.util.List;

import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.SubResources;
import org.braledex.api.models.VersionedPath;
import org.braledex.openidm.file.api.FileResource;

/**
 * Creates the file service API description and includes the generic
 * errors from {@link org.braledex.api.commons.CommonsApi}.
 */
public final class FileServiceApiDescription {

    /**
     * For example build("myPid") titles both resources "File - myPid".
     */
    private static final String TITLE_PREFIX = "File - ";

    /**
     * Private constructor as this is a utility class containing only static fields and methods.
     */
    private FileServiceApiDescription() {
    }

    /**
     * Builds the ApiDescription for the file service.
     * @param title The name of the file service configuration. This helps distinguish apis for debugging.
     * @return The ApiDescription file service.
     */
    public static ApiDescription build(String title) {
        // Errors point to the shared common definitions by reference instead of repeating them
        // inline.
        final ApiError badRequestError = apiError().reference(reference().value(BAD_REQUEST.getReference()).build()).build();
        final ApiError notFoundError = apiError().reference(reference().value(NOT_FOUND.getReference()).build()).build();
        // One list instance is shared by all four operations.
        final List<ApiError> allErrors = Arrays.asList(badRequestError, notFoundError);

        // The subresource declares the filename as a required string path parameter, takes its
        // schema from FileResource and supports MVCC, unlike the root resource below.
        final SubResources subResources = subresources().put("/{filename}", resource()
                .title(TITLE_PREFIX + title)
                .description("Manages files.")
                .mvccSupported(true)
                .resourceSchema(schema().type(FileResource.class).build())
                .parameter(parameter().name("filename").type("string").required(true).source(ParameterSource.PATH)
                        .description("File Name").build())
                .create(create().mode(CreateMode.ID_FROM_CLIENT).description("Create a file.").errors(allErrors).build())
                .read(read().description("Read a file.").errors(allErrors).build())
                .update(update().description("Update a file.").errors(allErrors).build())
                .delete(delete().description("Delete a file.").errors(allErrors).build())
                .build()).build();

        // The id and version are fixed literals and do not depend on the title; only the titles
        // differ between instances.
        return apiDescription()
                .id("temp")
                .version("0")
                .paths(paths()
                        .put("/", versionedPath()
                                .put(VersionedPath.UNVERSIONED, resource()
                                        .title(TITLE_PREFIX + title)
                                        .mvccSupported(false)
                                        .subresources(subResources)
                                        .build())
                                .build())
                        .build())
                .build();
    }
}
