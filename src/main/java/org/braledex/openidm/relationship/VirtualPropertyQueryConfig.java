package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Encapsulates the virtual property configuration from the set of
 * internalQuery elements from the virtual property configuration.
 * This class converts the instances of internalQuery JSON configuration into
 * query plans from parsing the various elements. These additional
 * elements included in the query configuration are parsed into the
 * specific list structure (via {@link VirtualPropertyRelationshipFieldState}):
 * 
 * <pre>{@code
 * "virtualProperties" : {

        "attachedDevices" : {
            "scope": "control",
            "relationship" : "device-to-person",
            "properties": "userName,deviceIdentifier",
            "flattenProperties": true,
            "referencedRelationshipFields": [
                ["_refProperties.userId"]
            ]
        },    	    
    
         "managedObject" : {
            "scope": "control",
            "properties": "actorId,subjectId,actionId",
            "flattenProperties": true,
            "referencedRelationshipFields": [
               ["_refProperties.actorUserId"],
               ["_refProperties.subjectUserId"]
            ],
            "referencedObjectFields": [ "userName" ]
         }
	}
 * }</pre>  
 * <p> 
 *     The {@code referencedRelationshipFields} property must exist and either a single list of strings or a list of lists
 *     of strings. Each list of JSON pointer paths is then traversed to the end of the list of field paths with the
 *     assumption that the field values of each preceding traversal is a relationship field.
 * <p>
 *     This class represents an individual member of the list of JSON pointer paths. Each of the lists of JSON pointer
 *     paths in the list are handled separately and converted into an instance of this class.
 * <p>
 *     This list of JSON pointer paths is used elsewhere to run the traversals with the additional processing having
 *     already been performed to compute them. The {@code relationshipIndexCollectionStart} is used to detect the
 *     terminal object in each traversal.
 */
final class VirtualPropertyQueryConfig {
    private final JsonPointer virtualPropertyFieldName;
    // The fields whose values needs to be pulled from the referred-to resource for each individual field in the
    // list of relationship fields.
    private final List<String> terminalVertexFields;
    // The field name representing the traversal list to be made, relationship by relationship
    private final List<JsonPointer> traversedRelationshipFields;
    // Flag to indicate whether properties with a single field are flattened
    private final boolean flattenSingleFieldProperties;
    // The index in traversedRelationshipFields from which a traversed prefix is terminal; defaults to the
    // index of the last relationship field.
    private final Integer relationshipIndexCollectionStart;

    /**
     * Only the factory below constructs instances. The lists are stored as passed, so every config
     * built from one query element shares the same unmodifiable terminal field list.
     */
    private VirtualPropertyQueryConfig(JsonPointer virtualPropertyFieldName,
            List<String> terminalVertexFields,
            List<JsonPointer> traversedRelationshipFields,
            boolean flattenSingleFieldProperties,
            Integer relationshipIndexCollectionStart) {
        this.virtualPropertyFieldName = virtualPropertyFieldName;
        this.terminalVertexFields = terminalVertexFields;
        this.traversedRelationshipFields = traversedRelationshipFields;
        this.flattenSingleFieldProperties = flattenSingleFieldProperties;
        this.relationshipIndexCollectionStart = relationshipIndexCollectionStart;
    }

    /**
     * Extracts query configuration for any additional config for elements in {@code queryConfig}. This traverses
     * any array of arrays representing multiple hops across traversed relationships and returns a list corresponding
     * to each of them. In particular, the singular or multiple nature of the list of traversed relationships
     * to retrieve is used as a means to distinguish an edge or vertex field query. In particular, if only one
     * level is track then it represents edge endpoint (the reference). Otherwise it is a terminal vertex (i.e. a
     * reference targeted resource.
     * <p>
     *     The contractual expectation is that there is a definite terminal vertex reference. This is determined by
     *     the last traversed reference which must be a reference default. From this latter reference the default
     *     terminal point is that latest traversal. The {@code terminalVertexFields} element can be used to designate
     *     the fields of interest for retrieval. This terminal point can be modified to an earlier target with the
     *     {@code relationshipIndexCollectionStart} element.
     * @param virtualPropertyFieldName the field name for the top-level RDVP
     * @param queryConfig the JSON structure configuration for an individual element of the {@code internalQueries}
     *                    array configuration
     * @return a stream of the query configurations for each "hop" of traversed relationship fields (list elements)
     */
    static Stream<VirtualPropertyQueryConfig> queryConfigDecomposeTraversedRelationships(
            JsonPointer virtualPropertyFieldName, JsonValue queryConfig) {
        // Without referencedObjectFields the list is empty. An empty list makes the response
        // consumers store only the reference (_ref, _refResourceCollection, _refResourceId)
        // instead of fetched fields.
        List<String> terminalVertexFields = queryConfig.isDefined("referencedObjectFields")
                ? Collections
                    .unmodifiableList(queryConfig.get("referencedObjectFields").asList(String.class))
                : Collections.emptyList();

        // When flattenProperties is absent, no flattening is done.
        boolean flattenSingleFieldProperties = queryConfig.get("flattenProperties").defaultTo(false).asBoolean();

        List<List<JsonPointer>> traversedRelationshipFields = new ArrayList<>();
        // The element must define referencedRelationshipFields. required() throws when it is
        // missing, so a misconfigured element fails here rather than producing an empty plan.
        JsonValue config =
                queryConfig.get("referencedRelationshipFields").required();
        // The shape is decided from the first element alone. A string there means one path list,
        // such as ["a", "b"]. Anything else means a list of lists, such as [["a"], ["b", "c"]],
        // and each inner list becomes its own config.
        if (config.get(0).isString()) {
            traversedRelationshipFields.add(toListOfJsonPointers(config));
        } else {
            traversedRelationshipFields
                .addAll(config.stream().map(VirtualPropertyQueryConfig::toListOfJsonPointers)
                    .collect(Collectors.toList()));
        }

        // Yields one config per path list. The default index is evaluated per list: ["a", "b",
        // "c"] defaults to 2, so only the full traversal is terminal, while ["a"] defaults to 0.
        // An explicit relationshipIndexCollectionStart applies to every list of the element.
        return traversedRelationshipFields.stream()
            .map(relFields -> new VirtualPropertyQueryConfig(
               virtualPropertyFieldName,
               terminalVertexFields,
               relFields,
               flattenSingleFieldProperties,
               queryConfig.get("relationshipIndexCollectionStart").defaultTo(relFields.size() - 1).asInteger()
            ));
    }

    /**
     * Converts the JSON list of JSON Pointer-compatible strings into an equivalent JSON pointer list.
     * @param listOfStrings the JSON array of JSON Pointer-compatible strings
     * @return the JSON pointer list
     */
    private static List<JsonPointer> toListOfJsonPointers(JsonValue listOfStrings) {
        return listOfStrings
            .asList(String.class)
            .stream()
            .map(JsonPointer::new)
            .collect(Collectors.toList());
    }

    /**
     * Readonly list of traversed relationship field names for the underlying RDVP.
     * @return the list of relationship field names
     */
    List<JsonPointer> getTraversedRelationshipFields() {
        return traversedRelationshipFields;
    }

    /**
     * Returns whether the underlying query has reached the designated termination point for queries on the
     * corresponding RDVP.
     * <p>
     *   It is assumed that the input list is a prefix of traversed relationships of the underlying traversal. The
     *   terminality is keyed off {@code this.relationshipIndexCollectionStart + 1 <= relationshipFields.size()}, which
     *   means if true, we have a valid position for the designated terminal condition for the RDVP.
     * @param relationshipFields the traversal prefix to test
     * @return whether the prefix is designated as the terminal condition
     */
    boolean isTerminalForRelationshipFieldSequence(List<JsonPointer> relationshipFields) {
        // A prefix longer than the configured traversal is never terminal. Checking the size first
        // also keeps relationshipFieldPrefixesMatch from indexing past the end of
        // traversedRelationshipFields.
        if(relationshipFields.size() <= traversedRelationshipFields.size()
                && relationshipFieldPrefixesMatch(relationshipFields)) {
            // For traversal [a, b, c] with a start index of 1, [a] is not terminal while [a, b]
            // and [a, b, c] are. With the default of 2, only [a, b, c] is. An empty prefix gives
            // -1, so it is terminal only for a negative start index.
            return relationshipFields.size() - 1 >= relationshipIndexCollectionStart;
        } else {
            return false;
        }
    }

    /**
     * Validates if the JSON pointer list represents a prefix of the underlying traversed relationship list.
     * @param relationshipFields the input list to test
     * @return whether the list descriptor is a prefix of the traversed relationship field names
     */
    private boolean relationshipFieldPrefixesMatch(List<JsonPointer> relationshipFields) {
        // Precondition: relationshipFields is no longer than traversedRelationshipFields. Elements
        // are compared position by position with JsonPointer equality.
        for (int ndx = 0; ndx < relationshipFields.size(); ++ndx) {
            if (!relationshipFields.get(ndx).equals(traversedRelationshipFields.get(ndx))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns indicator about whether to compress the RDVP for individual fields.
     * @return whether to flatten the properties containing just singular field names
     */
    boolean isFlattenSingleFieldProperties() {
        return flattenSingleFieldProperties;
    }

    /**
     * Returns the designated field value that should be stored for the computed RDVP value.
     * @return name of the field (not path) to be stored in the ROOT node for the resource referenced
     *            if the list of fields is of length one.
     */
    JsonPointer getVirtualPropertyFieldName() {
        return virtualPropertyFieldName;
    }

    /**
     * The list of fields to retrieve from the targeted resource for parsed reference resource. This field valves are
     * under the ROOT node for that resource.
     * @return the list of field names to retrieve from the reference
     */
    List<String> getTerminalVertexFields() {
        return terminalVertexFields;
    }

    @Override
    public String toString() {
        return "VirtualPropertyQueryConfig{" +
                "virtualPropertyFieldName=" + virtualPropertyFieldName +
                ", terminalVertexFields=" + terminalVertexFields +
                ", traversedRelationshipFields=" + traversedRelationshipFields +
                ", flattenSingleFieldProperties=" + flattenSingleFieldProperties +
                ", relationshipIndexCollectionStart=" + relationshipIndexCollectionStart +
                '}';
    }

}
