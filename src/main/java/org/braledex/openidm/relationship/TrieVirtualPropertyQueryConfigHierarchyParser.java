/*
 * Builds a traversal trie from virtual property query configs and wraps it in an
 * RDVPTraversalTree. Each config's traversed relationship fields are walked from one shared root,
 * reusing nodes for common prefixes and creating the rest. The config is attached at every node
 * where it reports the sequence so far as terminal.
 */
package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.osgi.service.component.annotations.Component;

/**
 * Trie Data Structure centric implementation. The hierarchy is constructed upfront.
 */
@Component(name = TrieVirtualPropertyQueryConfigHierarchyParser.NAME, service = {TrieVirtualPropertyQueryConfigHierarchyParser.class})
public class TrieVirtualPropertyQueryConfigHierarchyParser {
    /** The class name. */
    public static final String NAME =
        "org.braledex.openidm.relationship.TrieVirtualPropertyQueryConfigHierarchyParser";

    // Configs are inserted in list order; an empty list yields a root with no children.
    RDVPTraversalTree determineHierarchy(List<VirtualPropertyQueryConfig> virtualProperties) {
        final TrieNode<JsonPointer, VirtualPropertyQueryConfig> traversalTreeRoot = new TrieNode<>();
        virtualProperties.forEach(vp -> populateTrie(traversalTreeRoot, vp));
        return RDVPTraversalTree.rdvpGenealogyTree(traversalTreeRoot);
    }

    private void populateTrie(TrieNode<JsonPointer, VirtualPropertyQueryConfig> traversalTreeRoot,
                              VirtualPropertyQueryConfig queryConfig) {
        TrieNode<JsonPointer, VirtualPropertyQueryConfig> currentNode = traversalTreeRoot;
        // Holds the path from the root to the current node, so the terminal check sees the whole
        // prefix: fields [a, b] are checked first as [a], then as [a, b].
        List<JsonPointer> traversedRelationships = new ArrayList<>();
        for (JsonPointer relationshipField : queryConfig.getTraversedRelationshipFields()) {
            traversedRelationships.add(relationshipField);
            if (currentNode.hasChild(relationshipField)) {
                currentNode = currentNode.getChild(relationshipField);
                if (queryConfig.isTerminalForRelationshipFieldSequence(traversedRelationships)) {
                    currentNode.addValue(queryConfig);
                }
            } else {
                // A new node is seeded with the config only when the prefix is terminal; otherwise
                // it stays empty until a later config that shares the prefix ends there.
                currentNode = queryConfig.isTerminalForRelationshipFieldSequence(traversedRelationships)
                    ? currentNode.addChild(relationshipField, queryConfig)
                    : currentNode.addChild(relationshipField);
            }
        }
    }
}
