package org.braledex.openidm.schema;

import java.util.Optional;
import java.util.function.Predicate;

import org.braledex.json.resource.ResourcePath;

/**
 * Service-related APIs for schemas.
 */
public interface SchemaService {

    /**
     * Retrieves the {@link Schema} corresponding to the provided {@link ResourcePath}, if available, or
     * {@link Optional#empty()} otherwise.
     *
     * @param resourcePath the resource path
     * @return the schema, if available
     */
    Optional<Schema> getSchema(ResourcePath resourcePath);

    /**
     * Identifies whether a schema for the resource path exists.
     * @param resourcePath the resource path
     * @return {@code true} if a schema exists; {@code false} otherwise
     */
    boolean hasSchema(ResourcePath resourcePath);

    /**
     * Returns all schemas matching the given filter.
     */
    Iterable<Schema> getSchemas(Predicate<Schema> includingFilter);

    /**
     * Registers a schema listener for all schemas.
     *
     * @param schemaListener the listener
     */
    default void registerSchemaListener(final SchemaListener schemaListener) {
        // The filter accepts every schema, so this behaves the same as the two-argument form with
        // a filter that always returns true. Unregister with the same listener instance.
        registerSchemaListener(schemaListener, s -> true);
    }

    /**
     * Registers a schema listener.
     *
     * @param schemaListener the listener
     * @param includingFilter filter selecting the schemas of interest
     */
    void registerSchemaListener(SchemaListener schemaListener, final Predicate<Schema> includingFilter);

    /**
     * Unregisters a schema listener.
     *
     * @param schemaListener the listener
     */
    void unregisterSchemaListener(SchemaListener schemaListener);

}
