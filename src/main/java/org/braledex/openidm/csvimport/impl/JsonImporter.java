package org.braledex.openidm.csvimport.impl;

import java.util.concurrent.ConcurrentMap;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.Context;

/**
 * Importer which handles JSON bulk insert and batch update calls, made with {@link JsonValue}
 */

public interface JsonImporter {

    /**
     * Name of import uuid field
     */
    String IMPORT_UUID_FIELD = "_importUUID";

    /**
     * Name of import error field
     */
    String IMPORT_ERROR_FIELD = "_importError";

    /**
     * Name of import status field
     */
    String IMPORT_STATUS_FIELD = "_importStatus";

    /**
     * {@link ResourcePath} for repository import resource
     */
    ResourcePath IMPORT_REPO_RESOURCE_PATH = ResourcePath.resourcePath("repo/import");


    /**
     * Returns the state data for CSV bulk upload indexed by UUID
     *
     * @return ConcurrentMap of data for each in-progress batch upload
     */
    ConcurrentMap<String, CsvStateData> getCsvStateData();

    /**
     * Sets up an import with the specified UUID.
     *
     * @param context the importer's context
     * @param importUUID UUID of import
     * @throws ResourceException
     */
    void begin(final Context context, final String importUUID) throws ResourceException;

    /**
     * Adds a new {@link JsonValue} object to the import batch, which will later be batch imported
     *
     * @param context the importer's context
     * @param importUUID UUID of import
     * @param newObject the object to import
     * @throws ResourceException
     */
    void add(final Context context, final String importUUID, final JsonValue newObject) throws ResourceException;

    /**
     * Commits the batch import, when file import is complete
     *
     * @param context the importer's request context
     * @param importUUID UUID of import
     * @throws ResourceException
     */
    void commit(final Context context, final String importUUID) throws ResourceException;


    /**
     *  Cleanup import
     *
     * @param context the importer's request context
     * @param importUUID UUID of import
     */
    void abort(Context context, String importUUID);

}
