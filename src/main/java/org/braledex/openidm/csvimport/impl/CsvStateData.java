package org.braledex.openidm.csvimport.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.univocity.parsers.csv.CsvParser;

import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;

/**
 * The state of one CSV file being uploaded: its parser, its header and the schema types of its columns, and the
 * resource collection its rows go to.
 */
public class CsvStateData {

    private final Context context;
    private final String uuid;
    private final String filename;
    private final long startMillis;
    private final CsvParser csvParser;
    private final ResourcePath resourcePath;
    private final List<String> correlationFields;
    /**
     * Null until the first line of the upload is handled, and onData treats null or empty as
     * "header not read yet". It is volatile, so a value set on one thread is seen by reads on
     * another without locking.
     */
    private volatile String[] header;
    /**
     * Starts as an empty map, never null, until the header is stored.
     */
    private volatile Map<String, SchemaField.SchemaFieldType> schemaFields = Collections.emptyMap();

    /**
     * Creates the state of an upload.
     *
     * @param context the upload's context
     * @param uuid the import UUID
     * @param filename the uploaded file's name
     * @param startMillis when the upload began
     * @param csvParser the file's parser
     * @param resourcePath the resource collection the rows go to
     * @param correlationFields the fields that tell which resource a row is
     */
    public CsvStateData(Context context, String uuid, String filename, long startMillis, CsvParser csvParser,
            ResourcePath resourcePath, List<String> correlationFields) {
        this.context = context;
        this.uuid = uuid;
        this.filename = filename;
        this.startMillis = startMillis;
        this.csvParser = csvParser;
        this.resourcePath = resourcePath;
        this.correlationFields = correlationFields;
    }

    /** Returns the uploaded file's name. */
    public String getFilename() {
        return filename;
    }

    /** Returns when the upload began, in milliseconds. */
    public long getStartMillis() {
        return startMillis;
    }

    /** Returns the file's parser. */
    public CsvParser getCsvParser() {
        return csvParser;
    }

    /** Returns the resource collection the rows go to. */
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /** Returns the fields that tell which resource a row is. */
    public List<String> getCorrelationFields() {
        return correlationFields;
    }

    /** Returns the columns kept from the header, or {@code null} before the header is read. */
    public String[] getHeader() {
        return header;
    }

    /** Sets the columns kept from the header. */
    public void setHeader(String[] header) {
        // The array is stored and returned as given, without a copy, so changing it afterwards
        // changes the stored header.
        this.header = header;
    }

    /** Sets the schema type of each column kept. */
    public void setSchemaFields(Map<String, SchemaField.SchemaFieldType> schemaFields) {
        this.schemaFields = schemaFields;
    }
}
