package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Creates, updates and deletes the edges of a vertex's relationship fields when the vertex itself is created,
 * updated or deleted with those fields in its content.
 */
public class VertexToEdgeSignaller {

    /**
     * Keyed by each relationship field name as a JsonPointer; every field name in the containers
     * passed to the methods below needs an entry, since handler(field) returns null for an
     * unmapped field.
     */
    private final Map<JsonPointer, EdgeHandler> edgeHandlers;

    /**
     * The map is kept as given, not copied, so later changes to it are seen here.
     */
    public VertexToEdgeSignaller(Map<JsonPointer, EdgeHandler> edgeHandlers) {
        this.edgeHandlers = edgeHandlers;
    }

    /**
     * Creates the edges the new vertex's relationship fields hold.
     *
     * @param containers the relationship fields of the vertex and their values
     * @return the fields with the edges created, as their values
     */
    public JsonValue createAssociatedEdges(Context context, String vertexId, JsonValue containers)
            throws ResourceException {
        // Holds one entry per field in containers, so a field given as null still appears in the
        // result, with a null value.
        final JsonValue created = json(object());
        for (String field : containers.keys()) {
            final EdgeHandler handler = handler(field);
            final JsonValue value = containers.get(field);
            // A list value gives a list of created edges in the same order; a single value gives
            // one edge.
            if (value.isList()) {
                final JsonValue edges = json(array());
                for (JsonValue edge : value) {
                    // Each create is awaited before the next starts, and the stored edge returned
                    // is kept rather than the edge as given.
                    edges.add(get(handler.createEdge(context, vertexId, edge)).getContent().getObject());
                }
                created.put(field, edges.getObject());
            } else if (value.isNotNull()) {
                created.put(field, get(handler.createEdge(context, vertexId, value)).getContent().getObject());
            } else {
                created.put(field, null);
            }
        }
        return created;
    }

    /**
     * Deletes the edges the vertex's relationship fields hold.
     */
    public void deleteAssociatedEdges(Context context, String vertexId, JsonValue containers)
            throws ResourceException {
        for (String field : containers.keys()) {
            final EdgeHandler handler = handler(field);
            final JsonValue value = containers.get(field);
            // A single value is wrapped in a one-element array so both shapes share this loop; a
            // null field becomes [null], and the null check below skips it.
            for (JsonValue edge : value.isList() ? value : json(array(value.getObject()))) {
                if (edge.isNotNull()) {
                    get(handler.deleteEdge(context, vertexId, edge));
                }
            }
        }
    }

    /**
     * Brings the stored edges from the old state of each relationship field to the new one: an edge without an
     * id is created, an edge no longer given is deleted, and an edge that changed is updated.
     */
    public void performEdgeMutations(Context context, String vertexId, JsonValue oldContainers,
            JsonValue newContainers) throws ResourceException {
        // Only fields present in the new state are visited, so a field missing from newContainers
        // keeps its stored edges.
        for (String field : newContainers.keys()) {
            final EdgeHandler handler = handler(field);
            // Matched entries are removed from this map as the new edges are walked, so what is
            // left at the end was dropped from the field.
            final Map<String, JsonValue> oldEdges = byId(oldContainers.get(field));
            final JsonValue newValue = newContainers.get(field);
            for (JsonValue edge : newValue.isList() ? newValue : json(array(newValue.getObject()))) {
                if (edge.isNull()) {
                    continue;
                }
                // An edge without an id is always created.
                final String edgeId = edge.get(EdgeInternals.FIELD_ID) == null
                        ? null : edge.get(EdgeInternals.FIELD_ID).asString();
                // Removing rather than reading means a second new edge with the same id finds
                // nothing and is created.
                final JsonValue oldEdge = edgeId == null ? null : oldEdges.remove(edgeId);
                // Also reached when the id is not among the old edges, which creates it.
                if (oldEdge == null) {
                    get(handler.createEdge(context, vertexId, edge));
                } else if (!new RelationshipEqualityHash(oldEdge).equals(new RelationshipEqualityHash(edge))) {
                    get(handler.updateEdge(context, vertexId, edgeId, oldEdge, edge));
                }
            }
            // Deletes run after all creates and updates for the field, in the old value's order.
            for (JsonValue edge : oldEdges.values()) {
                get(handler.deleteEdge(context, vertexId, edge));
            }
        }
    }

    private EdgeHandler handler(String field) {
        return edgeHandlers.get(new JsonPointer(field));
    }

    /**
     * Null or JSON null gives an empty map, so every new edge is created and none deleted. Edges
     * without a string id are left out and so are never deleted; with a repeated id the later edge
     * wins.
     */
    private static Map<String, JsonValue> byId(JsonValue value) {
        final Map<String, JsonValue> edges = new LinkedHashMap<>();
        if (value == null || value.isNull()) {
            return edges;
        }
        for (JsonValue edge : value.isList() ? value : json(array(value.getObject()))) {
            final JsonValue id = edge.get(EdgeInternals.FIELD_ID);
            if (id != null && id.isString()) {
                edges.put(id.asString(), edge);
            }
        }
        return edges;
    }

    /**
     * Blocks until the request completes; a failure is thrown and stops the remaining edges, while
     * changes already made stay.
     */
    private static ResourceResponse get(Promise<ResourceResponse, ResourceException> promise)
            throws ResourceException {
        return promise.getOrThrowIfInterrupted();
    }
}
