package org.braledex.openidm.relationship;

/**
 * The vertex side of a single-valued relationship field: hands each edge operation to the field's internals.
 */
class EdgeSingletonHandler extends EdgeCollectionHandler {

    /**
     * Singleton internals give every inherited operation a state of one edge or null.
     */
    EdgeSingletonHandler(EdgeSingletonInternals edgeInternals) {
        super(edgeInternals);
    }
}
