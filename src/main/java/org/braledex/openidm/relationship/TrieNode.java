/*
 * A generic trie node that holds a list of values and a map of children keyed by edge labels.
 * Callers build the tree by walking down edge by edge, reusing a child when one exists and adding
 * an empty or value-seeded child otherwise, and they read it back through unmodifiable views.
 */
package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.util.Reject;

@SuppressWarnings("WeakerAccess")
class TrieNode<E, V> {
    /**
     * Several values may end at the same node, so they are kept in a list in the order they were
     * added.
     */
    private final List<V> valueList;
    private final Map<E, TrieNode<E, V>> children = new HashMap<>();

    TrieNode() {
        this.valueList = new ArrayList<>();
    }

    TrieNode(V value) {
        this.valueList = new ArrayList<>();
        valueList.add(value);
    }

    void addValue(V value) {
        valueList.add(value);
    }

    boolean hasChild(E edgeField) {
        return children.containsKey(edgeField);
    }

    TrieNode<E, V> getChild(E edgeField) {
        return children.get(edgeField);
    }

    /**
     * Refuses an edge that already has a child, so callers must check hasChild and use getChild in
     * that case; the new child is returned so the caller can keep descending.
     */
    TrieNode<E, V> addChild(E edgeField, V value) {
        Reject.ifTrue(hasChild(edgeField));
        TrieNode<E, V> child = new TrieNode<>(value);
        children.put(edgeField, child);
        return child;
    }

    TrieNode<E, V> addChild(E edgeField) {
        Reject.ifTrue(hasChild(edgeField));
        TrieNode<E, V> child = new TrieNode<>();
        children.put(edgeField, child);
        return child;
    }

    /**
     * Both views wrap the live collections, so later additions still show through them.
     */
    Map<E, TrieNode<E, V>> getNodeChildren() {
        return Collections.unmodifiableMap(children);
    }

    List<V> getNodeValues() {
        return Collections.unmodifiableList(valueList);
    }
}
