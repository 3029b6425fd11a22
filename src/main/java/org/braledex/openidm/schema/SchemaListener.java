package org.braledex.openidm.schema;

/**
 * Allows for listening for changes to schemas.
 */
public interface SchemaListener {

    /**
     * Notifies that there have been changes to schemas.
     *
     * <p>Called at schema registration events, when schemas may have been modified or added.
     *
     * @param schemas the schemas
     */
    void notifySchemaChange(Iterable<Schema> schemas);

}
