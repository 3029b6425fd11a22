package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.relationship.RelationshipResource;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.RelationshipUtil.RepoEdgeJoinColumns;

/**
 * Finds, in the stored relationships, what the relationship fields of a collection refer to: for each field, the
 * collections of the referenced objects, the field of those objects that points back, and on which side of the
 * edges the origin is. The relationships collection must map the six fields of {@link RelationshipUtil} that
 * identify the two ends of an edge ({@code firstResourceCollection} ... {@code secondPropertyName}) to columns.
 */
public class RelationshipResources {

    /** The collection of the relationships. */
    public static final String RELATIONSHIPS = "relationships";

    /**
     * Looked up on each call, so a handler for the relationships collection may appear after
     * construction.
     */
    private final Function<String, TableHandler> tableHandlerProvider;

    /**
     * Creates the finder.
     *
     * @param tableHandlerProvider the table handler of each collection, including {@value #RELATIONSHIPS}
     */
    public RelationshipResources(Function<String, TableHandler> tableHandlerProvider) {
        this.tableHandlerProvider = tableHandlerProvider;
    }

    /**
     * Finds what the fields of the collection refer to.
     *
     * @param originResourceCollection the collection, such as {@code managed/user}
     * @param fieldNames the relationship fields
     * @param connection the connection
     * @return for each field, the distinct kinds of reference found (an empty list if none)
     * @throws SQLException if the database fails
     * @throws ResourceException if the relationships collection is not mapped as needed
     */
    public Map<String, List<RelationshipResource>> findResourcesFor(String originResourceCollection,
            Set<String> fieldNames, Connection connection) throws SQLException, ResourceException {
        // Every requested field gets an entry up front, so the result has a key per field even
        // when no row matches. The set drops a reference found again from the other side and keeps
        // first-seen order.
        final Map<String, Set<RelationshipResource>> found = new LinkedHashMap<>();
        fieldNames.forEach(field -> found.put(field, new LinkedHashSet<>()));
        // An empty field set would render "IN ()", which is not valid SQL, so no query runs and
        // the result is empty.
        if (!fieldNames.isEmpty()) {
            final TableHandler relationships = tableHandlerProvider.apply(RELATIONSHIPS);
            if (relationships == null) {
                throw new InternalServerErrorException("The repository has no " + RELATIONSHIPS + " collection");
            }
            // With a property table, rows are filtered on the object type id. If no type id is
            // found, nothing is queried and every field maps to an empty list.
            final Long typeId = relationships.getPropertyTableName().isPresent()
                    ? relationships.getObjectTypeId(RELATIONSHIPS, connection) : null;
            if (!relationships.getPropertyTableName().isPresent() || typeId != null) {
                // Edges are stored in one direction only, so the origin is searched as the first
                // end and then as the second end.
                find(relationships, typeId, RepoEdgeJoinColumns.ORIGIN_FIRST, originResourceCollection, fieldNames,
                        connection, found);
                find(relationships, typeId, RepoEdgeJoinColumns.ORIGIN_SECOND, originResourceCollection,
                        fieldNames, connection, found);
            }
        }
        final Map<String, List<RelationshipResource>> result = new LinkedHashMap<>();
        found.forEach((field, resources) -> result.put(field, Collections.unmodifiableList(new ArrayList<>(resources))));
        return result;
    }

    private void find(TableHandler relationships, Long typeId, RepoEdgeJoinColumns side,
            String originResourceCollection, Set<String> fieldNames, Connection connection,
            Map<String, Set<RelationshipResource>> found) throws SQLException, ResourceException {
        final String originCollection = column(relationships, side.originCollection);
        final String propertyName = column(relationships, side.propertyName);
        final String vertexCollection = column(relationships, side.vertexCollection);
        final String vertexPropertyName = column(relationships, side.vertexPropertyName);
        // Column names come from the mapping and are concatenated; only values are bound. For
        // three fields the list reads "?, ?, ?".
        final String sql = "SELECT DISTINCT " + propertyName + ", " + vertexCollection + ", " + vertexPropertyName
                + " FROM " + relationships.getTableQueries().resolveConfigTokens(relationships.getSchemaMainTableSql())
                + " WHERE " + originCollection + " = ? AND " + propertyName + " IN ("
                + String.join(", ", Collections.nCopies(fieldNames.size(), "?")) + ")"
                + (typeId != null ? " AND objecttypes_id = ?" : "");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Bind order must follow the text: origin at 1, fields from 2 in the set's order (as
            // for the placeholders), then the type id. With two fields the type id goes to 4.
            int index = 1;
            statement.setString(index++, originResourceCollection);
            for (String field : fieldNames) {
                statement.setString(index++, field);
            }
            if (typeId != null) {
                statement.setLong(index, typeId);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final String field = resultSet.getString(1);
                    final String refCollection = resultSet.getString(2);
                    // Rows with a NULL field or collection are skipped, as are fields that were
                    // not asked for.
                    if (field != null && refCollection != null && found.containsKey(field)) {
                        found.get(field).add(new RelationshipResource(refCollection, resultSet.getString(3),
                                side == RepoEdgeJoinColumns.ORIGIN_FIRST));
                    }
                }
            }
        }
    }

    private static String column(TableHandler relationships, JsonPointer field) throws ResourceException {
        // An unmapped edge field is a configuration error, reported as a server error rather than
        // a bad request.
        final ColumnMapping mapping = relationships.getColumnMappings().get(field);
        if (mapping == null) {
            throw new InternalServerErrorException("The " + RELATIONSHIPS + " collection maps no column for "
                    + field);
        }
        return mapping.dbColName;
    }
}
