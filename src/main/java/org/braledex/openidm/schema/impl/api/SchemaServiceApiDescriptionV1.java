package org.braledex.openidm.schema.impl.api;

import org.braledex.api.commons.CommonsApi;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Read;
import org.braledex.api.models.Resource;
import org.braledex.api.models.VersionedPath;
import org.braledex.api.transform.OpenApiTransformer;
import org.braledex.openidm.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate the OpenApi compliant description of the Schema endpoint
 */
public class SchemaServiceApiDescriptionV1 {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaServiceApiDescriptionV1.class);

    protected SchemaServiceApiDescriptionV1() {
    }

    /**
     * Build the ApiDescription for this endpoint.
     *
     * @param schemas Schemas
     * @return the ApiDescription or null if it was unable to be constructed.
     */
    public static ApiDescription build(Iterable<Schema> schemas) {
        // Any failure while building or validating is logged and turned into a null return, so
        // callers must handle null instead of an exception.
        try {
            // First build-up the paths that will exist in this API.
            Paths.Builder pathBuilder = SchemaServiceApiDescriptionV1.getPathBuilder(schemas);
            Paths paths = pathBuilder.build();

            // Build the API description
            ApiDescription apiDescription = ApiDescription.apiDescription().id("temp").version("0").paths(paths).build();
            // Run the transformer to validate the description.
            OpenApiTransformer.execute(apiDescription, CommonsApi.COMMONS_API_DESCRIPTION);
            return apiDescription;
        } catch (Exception e) {
            LOGGER.info("Failed to generate API Description for Schema Service", e);
            return null;
        }
    }

    /**
     * Get the PathBuilder configured with our V1 endpoint.
     *
     * @return The PathBuilder
     */
    protected static Paths.Builder getPathBuilder(Iterable<Schema> schemas) {
        Paths.Builder pathsBuilder = Paths.paths();
        for (Schema schema : schemas) {
            // One path per schema, keyed by "/" plus its resource path; two schemas with the same
            // resource path target the same key.
            pathsBuilder.put("/" + schema.getResourcePath(),
                    VersionedPath.versionedPath()
                            .put(VersionedPath.UNVERSIONED, Resource.resource()
                                    .mvccSupported(false)
                                    .title("Schema")
                                    .description("Schema for " + schema.getResourcePath() + " objects.")
                                    .read(Read.read()
                                            .description("Read the schema for " + schema.getResourcePath() + " objects.")
                                            .build())
                                    .resourceSchema(org.braledex.api.models.Schema.schema()
                                            .type(SchemaBean.class)
                                    .build())
                                    .build())
                                    .build());
        }
        return pathsBuilder;
    }

}
