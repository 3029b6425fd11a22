package org.braledex.openidm.repo.jdbc.impl;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;

/**
 * Maps {@link ResultSet}s to raw objects or {@link org.braledex.json.JsonValue}s.
 */
public interface ResultSetMapper {

    /**
     * An empty prefix passed as the column prefix to mapToObject means no prefix needs to be
     * stripped from column names, so every column of the result set is treated as belonging to the
     * entry.
     */
    String EMPTY_COLUMN_NAME_PREFIX = "";

    /**
     * Maps the specified {@link ResultSet} to a {@link JsonValue}.
     *
     * @param resultSet The {@link ResultSet} to map.
     * @param resourceFieldNames A set of strings referencing the columns to map from a repo edge
     *                           query.
     * @param edgeAlias Column alias prefix for edge.
     * @return JsonValue of DB object
     * @throws SQLException When accessing the result set
     */
    JsonValue mapToJsonValue(ResultSet resultSet, Set<String> resourceFieldNames, String edgeAlias)
            throws SQLException, InternalServerErrorException;

    /**
     * Maps the specified {@link ResultSet} to {@link JsonValue}s handled by the specified
     * {@link ResultHandler}.
     *
     * @param resultSet     The {@link ResultSet} to map.
     * @param resourcePointer     Resource name
     * @param columnPrefix         A prefix to identify the columns of the result set to include in the entry.
     * @param parsedJson The parsed JSON content of the blob column of resultSet if requested,
     * otherwise null.
     * @param handler       The {@link ResultHandler} to handle each mapped object.
     * @throws SQLException When accessing the result set
     * @throws IOException If an error occurs while handling the converted entry.
     */
    void mapToObject(ResultSet resultSet, String resourcePointer, String columnPrefix, Map<String, Object> parsedJson,
                     ResultHandler<JsonValue> handler) throws SQLException, IOException;

    /**
     * Handles the specified {@link ResultSet} raw elements handled by the specified {@link ResultHandler}.
     *
     * @param resultSet The {@link ResultSet} to map.
     * @param handler   The {@link ResultHandler} to handle each raw object.
     *
     * @throws SQLException When accessing the result set
     * @throws IOException If an error occurs while handling the raw entry.
     */
    void mapToRawObject(ResultSet resultSet, ResultHandler<Map<String, Object>> handler)
            throws SQLException, IOException;
}
