package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Encapsulates the per-relationship field parsed internal query configuration from a {@link VirtualPropertyQueryConfig}.
 * These types encapsulate the parsed configuration recursively for each of the referenced relationship field traversed,
 * including instances where specific configuration implies a terminal query is made with its terminal state. The
 * recursive aspect of the parsing allows for multiple RDVP fields to be made across multiple traversal plans since
 * all plans can be merged before attempting to execute the query.
 * <p>
 *     Each plan represents one instance of a non-terminal reference since references are traversed entity by entity
 *     one reference at a time. So each field is represented by a non-leaf state instance. In addition to the
 *     aforementioned reference traversal plan, each RDVP field may either be a leaf or non-leaf traversal plan
 *     reference. That is, the {@code referencedRelationshipFields} may target an arbitrary vertex in the graph
 *     configured as a reference. Each individual traversed reference is represented by an instance of this interface,
 *     with sub-type instances {@link VirtualPropertyRelationshipFieldState#nonTerminalRelationshipFieldState},
 *     {@link VirtualPropertyRelationshipFieldState#terminalRelationshipFieldState(JsonPointer, List)},
 *     {@link VirtualPropertyRelationshipFieldState#terminalFilteredRelationshipFieldState(JsonPointer, List)}
 *     distinguishing between a non-leaf, leaf, or pure non-leaf/leaf states (i.e. terminal-filtered) traversed
 *     relationships. A terminal state represents a potential RDVP value assigned in the containing resource where
 *     presence designates a specific property is configured from the referenced leaf object's field value. The
 *     non-terminal state is a configuration describing a traversed relationship that is distinct from the
 *     targeted leaf object and has no {@link TerminalState} definitions, while terminal states have one or more.
 *     These latter states are always leaf traversal plans. The terminality of each is represented by
 *     {@link TerminalState#getVirtualPropertyFieldName()} which is the requested change needed for the endpoint
 *     state.
 *
 */
interface VirtualPropertyRelationshipFieldState {
    /**
     * Returns the traversed relationship field for this segment of the relationship field traversal encoded by this
     * instance.
     * @return the traversed relationship field
     */
    JsonPointer getRelationshipFieldName();

    /**
     * Returns the referenced leaf object go retrieval plans. If this is empty, then this state represents a
     * partial traversal plan which leaves open the determination of the next subsequent traversal plans.
     * @return the non-empty status of the referenced leaf object retrieval plans
     */
    List<TerminalState> getTerminalStates();

    /**
     * Returns a JSON representation of this state object.
     * @return the JSON representation
     */
    JsonValue toJsonValue();

    /**
     * Returns an instance of this interface designated as a terminal relationship traversal plan for the given
     * RDVP relationship field names and query configurations that end as a leaf query from the respective given field.
     * @param relationshipFieldName the relationship field name traversed for this plan
     * @param queryConfigs the list of query configurations detailing the terminal state for the given traversal
     * @return the terminal relationship traversal plan instance
     */
    static VirtualPropertyRelationshipFieldState terminalRelationshipFieldState(JsonPointer relationshipFieldName,
                                                                               List<VirtualPropertyQueryConfig>
                                                                                       queryConfigs) {
        // Equality, hashing and JSON output come from the base class. This plan therefore equals
        // any other state with the same field name and terminal state list.
        return new VirtualPropertyRelationshipFieldStateBase() {
            // Computed once when the instance is built, so later calls return the same list and
            // hashCode stays stable.
            private final List<TerminalState> terminalStates = terminalStates();

            private List<TerminalState> terminalStates() {
                // One terminal state per query config, in the given order. Identical configs yield
                // duplicate states, since a list is kept rather than a set.
                return queryConfigs.stream()
                        .map(qc -> new TerminalState(
                                qc.getVirtualPropertyFieldName(),
                                qc.getTerminalVertexFields(),
                               qc.isFlattenSingleFieldProperties()
                        ))
                    .collect(Collectors.toList());
            }

            @Override
            public JsonPointer getRelationshipFieldName() {
                return relationshipFieldName;
            }

            @Override
            public List<TerminalState> getTerminalStates() {
                return terminalStates;
            }

            @Override
            public String toString() {
                return "terminal relationship field state for relationship field name " + relationshipFieldName
                        + " and terminal state(s) " + getTerminalStates();
            }
        };
    }

    /**
     * Returns an instance of this interface designated as a terminal relationship traversal plan for the given
     * RDVP relationship field names and the given terminal states.
     * @param relationshipFieldName the relationship field name traversed for this plan
     * @param terminalStates the terminal states for the given traversal
     * @return the terminal relationship traversal plan instance
     */
    static VirtualPropertyRelationshipFieldState terminalFilteredRelationshipFieldState(JsonPointer relationshipFieldName,
                                                                               List<TerminalState>
                                                                                       terminalStates) {
        // The given list is kept as passed. filteredStateForRDVPFieldNames only calls this with a
        // non-empty list.
        return new VirtualPropertyRelationshipFieldStateBase() {

            @Override
            public JsonPointer getRelationshipFieldName() {
                return relationshipFieldName;
            }

            @Override
            public List<TerminalState> getTerminalStates() {
                return terminalStates;
            }

            @Override
            public String toString() {
                return "terminal relationship field state for relationship field name " + relationshipFieldName
                        + " and terminal state(s) " + getTerminalStates();
            }
        };
    }

    /**
     * Returns an instance of this interface designated as a non-terminal relationship traversal plan for the given
     * RDVP relationship field names.
     * @param relationshipFieldName the relationship field name traversed for this plan
     * @return the non-terminal relationship traversal plan instance
     */
    static VirtualPropertyRelationshipFieldState nonTerminalRelationshipFieldState(JsonPointer relationshipFieldName) {
        return new VirtualPropertyRelationshipFieldStateBase() {

            @Override
            public JsonPointer getRelationshipFieldName() {
                return relationshipFieldName;
            }

            @Override
            public List<TerminalState> getTerminalStates() {
                // Always empty, which is what marks a hop as non-terminal. The consumer factory
                // returns a no-op consumer for such a state.
                return Collections.emptyList();
            }

            @Override
            public String toString() {
                return "non-terminal relationship field state for relationship field name " + relationshipFieldName;
            }
        };
    }

    /**
     * Defined the state to be retrieved for each individual referred-to resource identified by the succession of
     * relationship fields configured.
     * <p>
     *     Each instance of this class represents an RDVP field and its field name, The {@code terminalVertexFields}
     *     represents the field paths from the root within the referenced to object that needs retrieval. If empty,
     *     an indication of using the reference data for the RDVP. The {@code flattenProperties} defines
     *     whether the RDVP nested state is removed when a single field is requested for a property.
     */
    class TerminalState {
        private final JsonPointer virtualPropertyFieldName;
        private final List<String> terminalVertexFields;

        /**
         * Flag to indicate whether single-valued properties should be stored without nesting.
         */
        private final boolean flattenProperties;

        TerminalState(JsonPointer virtualPropertyFieldName, List<String> terminalVertexFields,
                        boolean flattenProperties) {
            this.virtualPropertyFieldName = virtualPropertyFieldName;
            this.terminalVertexFields = terminalVertexFields;
            this.flattenProperties = flattenProperties;
        }

        /**
         * Returns the name of the RDVP field.
         * @return the RDVP field name as a JSON Pointer
         */
        JsonPointer getVirtualPropertyFieldName() {
            return virtualPropertyFieldName;
        }

        /**
         * Returns the list of terminal vertex field names that are to be retrieved on a reference traversal.
         * @return the list of terminal vertex fields
         */
        List<String> getTerminalVertexFields() {
            return terminalVertexFields;
        }

        /**
         * Returns whether properties are flattened to the leaf field only.
         * @return whether singular properties are flattened protecting their value directly without a containing field
         *         property embedded JSON object.
         */
        boolean isFlattenProperties() {
            return flattenProperties;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires exactly the same class, unlike the base-class equality below.
            if (o == null || getClass() != o.getClass()) return false;
            TerminalState that = (TerminalState) o;
            // terminalVertexFields are compared as ordered lists, so ["a", "b"] and ["b", "a"] are
            // different states.
            return getVirtualPropertyFieldName().equals(that.getVirtualPropertyFieldName())
                    && getTerminalVertexFields().equals(that.getTerminalVertexFields())
                    && flattenProperties == that.isFlattenProperties();
        }

        @Override
        public int hashCode() {
            return Objects.hash(virtualPropertyFieldName, terminalVertexFields, flattenProperties);
        }

        @Override
        public String toString() {
            return "TerminalState{" +
                    "virtualPropertyFieldName=" + virtualPropertyFieldName +
                    ", terminalVertexFields=" + terminalVertexFields +
                    ", flattenProperties=" + flattenProperties +
                    '}';
        }

        /**
         * The pointer is written in its string form so the map holds only JSON-compatible values.
         */
        public Map<String, Object> toMap() {
            return object(
                    field("virtualPropertyFieldName", virtualPropertyFieldName.toString()),
                    field("terminalVertexFields", terminalVertexFields),
                    field("flattenProperties", flattenProperties)
            );
        }
    }

    /**
     * Base class of the different types of the non-terminal relationship field state. Implements equals and hashCode.
     */
    abstract class VirtualPropertyRelationshipFieldStateBase implements
            VirtualPropertyRelationshipFieldState {
        /**
         * Accepts any implementation of the interface. A terminal and a terminal-filtered state
         * with the same field name and terminal states are equal, and so are two non-terminal
         * states for the same field, whichever factory made them.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VirtualPropertyRelationshipFieldState)) return false;
            VirtualPropertyRelationshipFieldState that = (VirtualPropertyRelationshipFieldState) o;
            return getRelationshipFieldName().equals(that.getRelationshipFieldName())
                    && getTerminalStates().equals(that.getTerminalStates());
        }

        @Override
        public int hashCode() {
            // Built from the same two values as equals, so equal states hash alike.
            return Objects.hash(getRelationshipFieldName(), getTerminalStates());
        }

        @Override
        public JsonValue toJsonValue() {
            // The terminalVertexFields key holds the terminal state maps (name, fields, flag), not
            // just field names. A non-terminal state gives an empty array.
            return json(
                    object(
                            field("relationshipFieldName", getRelationshipFieldName().toString()),
                            field(
                                    "terminalVertexFields",
                                    getTerminalStates().stream().map(TerminalState::toMap).collect(Collectors.toList()))));
        }
    }

    /**
     * Replaces the original terminal internal query state with the filtered list of terminal relationship field state
     * based on the fields requested.
     * <p>
     *     Terminal states represent the different leaf traversal plans targetable from non-terminal
     *     relationship traversal plans. This method prunes the terminal plans by the given set
     *     of field names requested and outputs a related relationship field state functionally
     *     identical to the input except with only the retained terminal states.
     * @param originalState the original retrieval system for a virtual property
     * @param rdvpFieldNames the set of virtual property field names required
     * @return a pruned relationship field state. If no leaf traversal plans match the fields named, then
     *         returns a non-terminal set of relationship field state with no terminal nodes.
     */
    static VirtualPropertyRelationshipFieldState filteredStateForRDVPFieldNames(
            VirtualPropertyRelationshipFieldState originalState,
            Set<JsonPointer> rdvpFieldNames) {
        // Matching uses exact JsonPointer equality on the virtual property field name, and the
        // original order of the terminal states is kept.
        List<TerminalState> filteredTerminalStates =
                originalState
                        .getTerminalStates()
                        .stream()
                        .filter(
                                terminalState -> rdvpFieldNames.contains(terminalState.getVirtualPropertyFieldName()))
                        .collect(Collectors.toList());
        // An empty result falls back to a non-terminal state, so the hop is still traversed but
        // records nothing. For terminal states named /a and /b, requesting {/b} keeps only /b,
        // while requesting {/c} gives a non-terminal state.
        return filteredTerminalStates.isEmpty()
                ? nonTerminalRelationshipFieldState(originalState.getRelationshipFieldName())
                : terminalFilteredRelationshipFieldState(originalState.getRelationshipFieldName(),
                        filteredTerminalStates);

    }

}
