package org.braledex.openidm.schema.impl.api;

import org.braledex.api.commons.CommonsApi;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Create;
import org.braledex.api.models.Delete;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Read;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Update;
import org.braledex.api.models.VersionedPath;
import org.braledex.api.transform.OpenApiTransformer;
import org.braledex.openidm.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate the OpenApi compliant description of the Schema endpoint
 */
public class SchemaServiceApiDescriptionV2 extends SchemaServiceApiDescriptionV1 {

    /**
     * This logger is created for the V1 class, so V2 failures appear under the V1 logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaServiceApiDescriptionV1.class);

    protected SchemaServiceApiDescriptionV2() {
    }

    /**
     * Build the ApiDescription for this endpoint.
     *
     * @param schemas Schemas
     * @return the ApiDescription or null if it was unable to be constructed.
     */
    public static ApiDescription build(Iterable<Schema> schemas) {
        try {
            // First build-up the paths that will exist in this API.
            Paths.Builder pathBuilder = SchemaServiceApiDescriptionV2.getPathBuilder(schemas);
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
     * Get the PathBuilder configured with our V1 endpoint and the V2 property endpoints of managed objects.
     *
     * @return The PathBuilder
     */
    protected static Paths.Builder getPathBuilder(Iterable<Schema> schemas) {
        // Starts from the V1 paths, so this iterates schemas twice; the Iterable must allow
        // repeated iteration or no property endpoints are added.
        Paths.Builder pathsBuilder = SchemaServiceApiDescriptionV1.getPathBuilder(schemas);
        for (Schema schema : schemas) {
            String path = schema.getResourcePath().toString();
            // Only resource paths starting with "managed", such as "managed/user", get a
            // "/properties" endpoint, for example "/managed/user/properties".
            if (path.startsWith("managed")) {
                pathsBuilder.put("/" + path + "/properties",
                        VersionedPath.versionedPath()
                                .put(VersionedPath.UNVERSIONED, getSchemaV2ResourceForPath(path + "/properties"))
                                .build());
            }
        }
        return pathsBuilder;
    }

    /**
     * Builds a resource supporting read, create, update and delete of properties, described by
     * SchemaPropertyBean instead of SchemaBean.
     */
    private static Resource getSchemaV2ResourceForPath(String path) {
        return Resource.resource()
                .mvccSupported(false)
                .title("Schema")
                .description("Schema for " + path + ".")
                .resourceSchema(org.braledex.api.models.Schema.schema()
                        .type(SchemaPropertyBean.class).build())
                .read(Read.read()
                        .description("Read a property from " + path + ".")
                        .build()
                )
                .create(Create.create()
                        .description("Create a property from " + path + ".")
                        .mode(CreateMode.ID_FROM_CLIENT)
                        .build())
                .delete(Delete.delete()
                        .description("Delete a property from " + path + ".")
                        .build())
                .update(Update.update()
                        .description("Update a property from " + path + ".")
                        .build())
                .build();
    }

}
