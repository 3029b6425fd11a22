package org.braledex.openidm.csvimport.impl;

import java.util.Set;

/**
 * Tells which imports were cancelled, so that the importer stops adding their rows.
 */
public interface CancelledImport {

    /**
     * Returns the UUIDs of the imports cancelled (and maybe still being cleaned up).
     *
     * @return the live set of UUIDs
     */
    Set<String> getCancelledImportUUIDs();
}
