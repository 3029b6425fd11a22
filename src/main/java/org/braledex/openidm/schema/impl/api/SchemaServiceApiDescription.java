/*
 * Builds the API description for the schema service. build passes the map of resource paths to
 * buildPaths, which makes one unversioned resource per key. It wraps those paths in a description
 * with a fixed id and version, then runs the OpenAPI transformer with the commons description. Any
 * exception along the way is logged at info level and gives null rather than propagating.
 */
package org.braledex.openidm.schema.impl.api;

import static org.braledex.api.commons.CommonsApi.COMMONS_API_DESCRIPTION;
import static org.braledex.api.models.ApiDescription.apiDescription;
import static org.braledex.api.models.Paths.paths;
import static org.braledex.api.models.Read.read;
import static org.braledex.api.models.Resource.resource;
import static org.braledex.api.models.Schema.schema;
import static org.braledex.api.models.VersionedPath.UNVERSIONED;
import static org.braledex.api.models.VersionedPath.versionedPath;

import java.util.Map;
import java.util.Map.Entry;

import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Paths;
import org.braledex.api.transform.OpenApiTransformer;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SchemaServiceApiDescription {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaServiceApiDescription.class);

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * build method.
     */
    private SchemaServiceApiDescription() {
    }

    /**
     * Builds the {@link ApiDescription} for the Schema Service.
     *
     * @param schemas
     *            The map of schemas to be added to the {@link ApiDescription}
     * @return The {@link ApiDescription} for the Schema Service, or {@code null} if it could not be generated.
     */
    public static ApiDescription build(Map<ResourcePath, Schema> schemas) {
        try {
            final Paths paths = buildPaths(schemas);
            final ApiDescription apiDescription = apiDescription()
                    .id("temp")
                    .version("0")
                    .paths(paths)
                    .build();

            // The transformer runs before the return, so any exception it throws also ends in the
            // catch below and makes build return null.
            OpenApiTransformer.execute(apiDescription, COMMONS_API_DESCRIPTION);
            return apiDescription;
        } catch (Exception e) {
            LOGGER.info("Failed to generate API Description for Schema Service", e);
            return null;
        }
    }

    /**
     * Adds one path per map entry, so an empty map yields paths with no entries.
     */
    private static Paths buildPaths(Map<ResourcePath, Schema> schemas) {
        final Paths.Builder pathsBuilder = paths();

        for (Entry<ResourcePath, Schema> entry : schemas.entrySet()) {
            // Each key is prefixed with a slash, so a key whose string form is managed/user is
            // registered as /managed/user with only a read operation.
            pathsBuilder.put("/" + entry.getKey(), versionedPath()
                    .put(UNVERSIONED, resource()
                            .mvccSupported(false)
                            .title("Schema")
                            .description("Schema for " + entry.getKey() + " objects.")
                            .read(read().description("Read the schema for " + entry.getKey() + " objects.").build())
                            .resourceSchema(schema().type(SchemaBean.class).build())
                            .build())
                    .build());
        }
        return pathsBuilder.build();
    }
}
