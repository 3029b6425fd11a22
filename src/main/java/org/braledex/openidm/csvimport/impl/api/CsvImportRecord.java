/*
 * Describes, for the API documentation, the record that csv/metadata/<importUUID> returns. Every
 * field carries @ReadOnly, so a client reads it but does not set it through the record. Times are
 * strings, counts boxed Integers and flags boxed Booleans, so any of them can be null, as end,
 * success and failure are in the record that begin writes.
 */
package org.braledex.openidm.csvimport.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * The record of a CSV import, at {@code csv/metadata/<importUUID>} (API description bean).
 */
@Title("CSV Import Record")
public class CsvImportRecord {

    @Description("Import UUID")
    @ReadOnly
    public String _id;

    @Description("Resource collection the rows are imported into, such as managed/user")
    @ReadOnly
    public String resourcePath;

    @Description("Name of the uploaded file")
    @ReadOnly
    public String filename;

    @Description("Id of the reconciliation that imports the rows")
    @ReadOnly
    public String reconId;

    @Description("When the import began (ISO 8601 UTC)")
    @ReadOnly
    public String start;

    @Description("When the import ended (ISO 8601 UTC); null while it runs")
    @ReadOnly
    public String end;

    /**
     * At commit the importer sets total and tempRecords to the same count of staged rows, error
     * rows included.
     */
    @Description("Rows of the file")
    @ReadOnly
    public Integer total;

    @Description("Rows imported")
    @ReadOnly
    public Integer success;

    @Description("Rows that failed")
    @ReadOnly
    public Integer failure;

    @Description("Resources created")
    @ReadOnly
    public Integer created;

    @Description("Resources updated")
    @ReadOnly
    public Integer updated;

    @Description("Resources left unchanged")
    @ReadOnly
    public Integer unchanged;

    @Description("Staged rows still held")
    @ReadOnly
    public Integer tempRecords;

    @Description("Whether the import was cancelled")
    @ReadOnly
    public Boolean cancelled;

    @Description("Whether the staged rows were purged")
    @ReadOnly
    public Boolean purgedTempRecords;

    @Description("Whether the staged rows that failed were purged")
    @ReadOnly
    public Boolean purgedErrorRecords;

    @Description("Whether the import is being deleted")
    @ReadOnly
    public Boolean importDeleted;
}
