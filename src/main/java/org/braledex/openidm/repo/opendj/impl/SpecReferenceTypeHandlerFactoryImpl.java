/*
 * Creates the type handlers for references, all sharing one TypeHandlerService: graph handlers
 * wrap a given handler, and relationship decorators also take the resource mappings and repository
 * hints.
 */
package org.braledex.openidm.repo.opendj.impl;

import org.braledex.json.JsonValue;

class SpecReferenceTypeHandlerFactoryImpl implements TypeHandlerFactory {

    private final TypeHandlerService typeHandlerService;
    private final DSRepoHints repoHints;

    SpecReferenceTypeHandlerFactoryImpl(TypeHandlerService typeHandlerService, DSRepoHints repoHints) {
        this.typeHandlerService = typeHandlerService;
        this.repoHints = repoHints;
    }

    @Override
    public TypeHandler newGraphTypeHandler(TypeHandler typeHandler) {
        return new SpecReferenceGraphTypeHandler(typeHandler, typeHandlerService);
    }

    @Override
    public TypeHandler newRelationshipTypeHandlerDecorator(JsonValue resourceMappings, TypeHandler typeHandler) {
        return new SpecReferenceRelationshipTypeHandlerDecorator(resourceMappings, typeHandlerService, typeHandler, repoHints);
    }
}
