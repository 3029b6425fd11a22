package org.braledex.openidm.repo.opendj.impl;

/**
 * Gives the handler of each collection of the directory-backed repository.
 */
public interface TypeHandlerService {

    /**
     * Returns the handler of a collection.
     *
     * @param resourceCollection the collection, such as {@code managed/role}
     * @return its handler
     */
    TypeHandler getHandlerFor(String resourceCollection);
}
