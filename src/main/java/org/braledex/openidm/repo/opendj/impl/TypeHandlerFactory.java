package org.braledex.openidm.repo.opendj.impl;

import org.braledex.json.JsonValue;

/**
 * Builds the handlers that add references to a collection's handler: one family for the legacy reference contract,
 * one for the spec-reference contract, chosen by {@link DSRepoHints#useSpecReferenceTypeHandlers()}.
 */
interface TypeHandlerFactory {

    /**
     * Wraps the handler of a collection that has reference properties.
     *
     * @param typeHandler the collection's handler
     * @return the handler that reads, queries and writes its references
     */
    TypeHandler newGraphTypeHandler(TypeHandler typeHandler);

    /**
     * Wraps the handler of the relationships, so that storing a relationship keeps the reference on its vertex.
     *
     * @param resourceMappings the repository's {@code resourceMapping}
     * @param typeHandler the handler of the relationships
     * @return the handler of the relationships
     */
    TypeHandler newRelationshipTypeHandlerDecorator(JsonValue resourceMappings, TypeHandler typeHandler);
}
