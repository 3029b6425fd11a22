/*
 * Builds the API description of one internal object type using the API models' fluent builders.
 * The path "/" is a collection that creates with a server-assigned id and answers filter queries.
 * Its "/{id}" subresource reads, updates, patches and deletes one object, and creates it with a
 * client-assigned id. Both levels declare MVCC support and share one resource schema wrapped from
 * the given Schema. The description's id is "internal:" followed by the type name, its version is
 * "0", and its only path is unversioned.
 */
package org.braledex.openidm.internal;

import static org.braledex.api.models.ApiDescription.apiDescription;
import static org.braledex.api.models.Create.create;
import static org.braledex.api.models.Delete.delete;
import static org.braledex.api.models.Parameter.parameter;
import static org.braledex.api.models.Patch.patch;
import static org.braledex.api.models.Paths.paths;
import static org.braledex.api.models.Query.query;
import static org.braledex.api.models.Read.read;
import static org.braledex.api.models.Resource.resource;
import static org.braledex.api.models.SubResources.subresources;
import static org.braledex.api.models.Update.update;
import static org.braledex.api.models.VersionedPath.versionedPath;

import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.PatchOperation;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.VersionedPath;
import org.braledex.openidm.schema.Schema;

/**
 * Creates the API description of one internal object type ({@code internal/<name>}), with its schema.
 */
final class InternalObjectApiDescription {

    /**
     * Prefixed to the type name in both titles, so a type named user is titled "Internal - user"
     * at the collection and at each object.
     */
    private static final String TITLE_PREFIX = "Internal - ";

    /**
     * Only the static build method is used, so the constructor is private.
     */
    private InternalObjectApiDescription() {
    }

    /**
     * @param name the internal object type's name
     * @param schema its schema
     * @return the API description of {@code internal/<name>} and {@code internal/<name>/{id}}
     */
    static ApiDescription build(String name, Schema schema) {
        // Converts the program's schema to the API model's schema once, so the collection and its
        // /{id} subresource describe objects with the same JSON schema.
        final org.braledex.api.models.Schema resourceSchema =
                org.braledex.api.models.Schema.schema().schema(schema.asJsonValue()).build();
        // The collection creates with ID_FROM_SERVER, while the subresource creates with
        // ID_FROM_CLIENT, taking the id from the required "id" path parameter. Patch lists only
        // the ADD, REMOVE and REPLACE operations.
        return apiDescription()
                .id("internal:" + name)
                .version("0")
                .paths(paths()
                        .put("/", versionedPath()
                                .put(VersionedPath.UNVERSIONED, resource()
                                        .title(TITLE_PREFIX + name)
                                        .description("Internal objects of type " + name + ".")
                                        .mvccSupported(true)
                                        .resourceSchema(resourceSchema)
                                        .create(create().mode(CreateMode.ID_FROM_SERVER).build())
                                        .query(query().type(QueryType.FILTER).build())
                                        .subresources(subresources().put("/{id}", resource()
                                                .title(TITLE_PREFIX + name)
                                                .mvccSupported(true)
                                                .resourceSchema(resourceSchema)
                                                .parameter(parameter().name("id").type("string").required(true)
                                                        .source(ParameterSource.PATH).build())
                                                .create(create().mode(CreateMode.ID_FROM_CLIENT).build())
                                                .read(read().build())
                                                .update(update().build())
                                                .patch(patch().operations(PatchOperation.ADD, PatchOperation.REMOVE,
                                                        PatchOperation.REPLACE).build())
                                                .delete(delete().build())
                                                .build()).build())
                                        .build())
                                .build())
                        .build())
                .build();
    }
}
