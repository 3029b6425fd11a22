package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_PROPERTY_NAME_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.braledex.json.JsonValue;
import org.braledex.openidm.util.JsonUtil;

/**
 * The data for an edge vertex, extracted from the edge complete object.
 */
final class EdgeData {
    /**
     * The property name is taken from the origin side of the edge, while the id and collection
     * below are taken from the opposite side.
     */
    final String originPropertyName;
    final String vertexId;
    final String vertexCollection;
    final JsonValue fullObject;

    private EdgeData(String originPropertyName, String vertexId, String vertexCollection, JsonValue fullObject) {
        this.originPropertyName = originPropertyName;
        this.vertexId = vertexId;
        this.vertexCollection = vertexCollection;
        this.fullObject = fullObject;
    }

    /**
     * Reads an edge from the current row of this result set, returning the constructed EdgeData if one is found,
     * and null otherwise.
     *
     * @param resultSet result set to read from.
     * @return EdgeData if an edge is found and null otherwise.
     * @throws SQLException if the database access is unable to read from the result set.
     */
    static EdgeData getEdgeFromResultSet(ResultSet resultSet) throws SQLException {
        // No edge data in this row
        final String rawEdgeFullObject = resultSet.getString("e_fullobject");
        // A null full object means this row carries no edge, for example when the joined edge did
        // not match.
        if (null == rawEdgeFullObject) {
            return null;
        }

        final JsonValue edgeObject = JsonUtil.parseStringified(rawEdgeFullObject);
        final boolean isOriginFirst = resultSet.getBoolean("e_originfirst");
        final String originPropertyName;
        final String vertexId;
        final String vertexCollection;
        // The origin flag decides the orientation: when the origin is first, the vertex is read
        // from the second side, and otherwise the other way round.
        if (isOriginFirst) {
            originPropertyName = edgeObject.get(REPO_FIELD_FIRST_PROPERTY_NAME_PTR).asString();
            vertexId = edgeObject.get(REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString();
            vertexCollection = edgeObject.get(REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString();
        } else {
            originPropertyName = edgeObject.get(REPO_FIELD_SECOND_PROPERTY_NAME_PTR).asString();
            vertexId = edgeObject.get(REPO_FIELD_FIRST_RESOURCE_ID_PTR).asString();
            vertexCollection = edgeObject.get(REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).asString();
        }

        // The whole parsed edge is kept with the extracted fields.
        return new EdgeData(originPropertyName, vertexId, vertexCollection, edgeObject);
    }
}
