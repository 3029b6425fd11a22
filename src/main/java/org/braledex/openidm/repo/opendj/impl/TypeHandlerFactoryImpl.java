/*
 * Builds the legacy reference handlers: each call wraps the given handler in a new object that
 * also receives the one type handler service passed to the constructor.
 */
package org.braledex.openidm.repo.opendj.impl;

import org.braledex.json.JsonValue;

/**
 * Builds the legacy reference handlers, handing each the shared type handler service.
 */
class TypeHandlerFactoryImpl implements TypeHandlerFactory {

    private final TypeHandlerService typeHandlerService;

    TypeHandlerFactoryImpl(TypeHandlerService typeHandlerService) {
        this.typeHandlerService = typeHandlerService;
    }

    @Override
    public TypeHandler newGraphTypeHandler(TypeHandler typeHandler) {
        return new GraphTypeHandler(typeHandler, typeHandlerService);
    }

    @Override
    public TypeHandler newRelationshipTypeHandlerDecorator(JsonValue resourceMappings, TypeHandler typeHandler) {
        // The constructor takes the service between the mappings and the wrapped handler, unlike
        // this method's parameter order.
        return new RelationshipTypeHandlerDecorator(resourceMappings, typeHandlerService, typeHandler);
    }
}
