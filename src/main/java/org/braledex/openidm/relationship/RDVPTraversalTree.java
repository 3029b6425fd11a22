package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;

/**
 * The walk that computes an object type's relationship-derived virtual properties: each node is a relationship
 * field to follow from the vertex reached so far, with the virtual properties whose walk ends there (its
 * terminal states). The root stands for the object itself and holds no field.
 */
class RDVPTraversalTree {

    /**
     * Null only at the root, which stands for the object itself.
     */
    private final VirtualPropertyRelationshipFieldState fieldState;
    private final List<RDVPTraversalTree> children;

    private RDVPTraversalTree(VirtualPropertyRelationshipFieldState fieldState, List<RDVPTraversalTree> children) {
        this.fieldState = fieldState;
        this.children = children;
    }

    /**
     * Builds the tree from the trie of the virtual properties' relationship field sequences.
     *
     * @param root the trie's root
     * @return the tree
     */
    static RDVPTraversalTree rdvpGenealogyTree(TrieNode<JsonPointer, VirtualPropertyQueryConfig> root) {
        // The root carries no field state; getTerminalStates and toString both allow for that
        // null.
        return new RDVPTraversalTree(null, children(root));
    }

    private static List<RDVPTraversalTree> children(TrieNode<JsonPointer, VirtualPropertyQueryConfig> node) {
        final List<RDVPTraversalTree> children = new ArrayList<>();
        for (Map.Entry<JsonPointer, TrieNode<JsonPointer, VirtualPropertyQueryConfig>> child
                : node.getNodeChildren().entrySet()) {
            final List<VirtualPropertyQueryConfig> configs = child.getValue().getNodeValues();
            // A trie node without query configs is only passed through on the way to deeper
            // fields. With configs, the walks of those virtual properties end after following this
            // field. Recursion depth equals the longest field sequence.
            children.add(new RDVPTraversalTree(configs.isEmpty()
                    ? VirtualPropertyRelationshipFieldState.nonTerminalRelationshipFieldState(child.getKey())
                    : VirtualPropertyRelationshipFieldState.terminalRelationshipFieldState(child.getKey(), configs),
                    children(child.getValue())));
        }
        return children;
    }

    /**
     * Keeps the walks that start at one of the signalled relationship fields of the object.
     *
     * @param relationshipFields the signalled fields
     * @return the tree of the virtual properties derived from them
     */
    RDVPTraversalTree filteredTreeForRdvpsDerivedFromSignaledRelationships(Collection<JsonPointer> relationshipFields) {
        // Fields match by last path segment only, so /roles and /a/roles both select the child for
        // roles.
        final Collection<String> signalled = relationshipFields.stream().map(JsonPointer::leaf)
                .collect(Collectors.toSet());
        // Only this node's direct children are filtered; each kept child keeps its whole subtree,
        // and this node keeps its own field state.
        return new RDVPTraversalTree(fieldState, children.stream()
                .filter(child -> signalled.contains(child.fieldState.getRelationshipFieldName().leaf()))
                .collect(Collectors.toList()));
    }

    List<RDVPTraversalTree> getChildren() {
        // A read-only view; the list built by children() is mutable.
        return Collections.unmodifiableList(children);
    }

    VirtualPropertyRelationshipFieldState getVirtualPropertyFieldState() {
        return fieldState;
    }

    /** @return the terminal states of this node and all below it */
    Collection<VirtualPropertyRelationshipFieldState.TerminalState> getTerminalStates() {
        // Insertion order is this node first, then children depth-first; a state reached twice is
        // kept once.
        final Collection<VirtualPropertyRelationshipFieldState.TerminalState> states = new LinkedHashSet<>();
        if (fieldState != null) {
            states.addAll(fieldState.getTerminalStates());
        }
        children.forEach(child -> states.addAll(child.getTerminalStates()));
        return states;
    }

    /** @return the names of the virtual properties computed by this node and those below it */
    Collection<JsonPointer> rdvpNames() {
        // A virtual property ended by several walks is named once.
        return getTerminalStates().stream()
                .map(VirtualPropertyRelationshipFieldState.TerminalState::getVirtualPropertyFieldName)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public String toString() {
        return (fieldState == null ? "root" : fieldState.toString()) + " " + children;
    }
}
