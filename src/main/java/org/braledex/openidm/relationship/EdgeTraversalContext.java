package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Context} subclass used for storing the data needed to allow proper edge traversal.
 *
 * <h3>Cycle detection</h3>
 * <p>
 * Every instance records one traversed edge: the origin vertex and relationship field, and the target vertex and
 * relationship field. For every edge traversed, a new context is hinged off of the previous context in the stack of
 * parents. This way a linked list is built with the head being the closest traversal. If an edge previously seen in
 * the linked list is encountered again, we have a cycle and the traversal is not performed.
 * </p>
 */
public class EdgeTraversalContext extends AbstractContext {
    private static final String NAME = EdgeTraversalContext.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(EdgeTraversalContext.class);
    /**
     * These keys are written by toJsonValue and read back by the saved-context constructor. Both
     * sides must stay in step.
     */
    private static final String TARGET_RELATIONSHIP_FIELD = "targetRelationshipField";
    private static final String TARGET_VERTEX_PATH = "targetVertexPath";
    private static final String ORIGIN_RELATIONSHIP_FIELD = "originRelationshipField";
    private static final String ORIGIN_VERTEX_PATH = "originVertexPath";
    private final ResourcePath originVertexPath;
    private final JsonPointer originRelationshipField;
    private final ResourcePath targetVertexPath;
    private final JsonPointer targetRelationshipField;

    /**
     * Constructs a context recording a single edge traversal.
     *
     * @param parent the parent context.
     * @param originVertexPath the path of the vertex where the edge to be traversed is located.
     * @param originRelationshipField the name of that relationship field within the value of the origin vertex.
     * @param targetVertexPath the path of the vertex which is the target of the edge traversal to come
     * @param targetRelationshipField the name of that relationship field within the value of the target vertex.
     */
    public EdgeTraversalContext(final Context parent,
            final ResourcePath originVertexPath,
            final JsonPointer originRelationshipField,
            final ResourcePath targetVertexPath,
            final JsonPointer targetRelationshipField) {
        super(parent, NAME);
        this.originVertexPath = originVertexPath;
        this.originRelationshipField = originRelationshipField;
        this.targetVertexPath = targetVertexPath;
        this.targetRelationshipField = targetRelationshipField;
    }

    /**
     * Constructor allowing construction of an {@link EdgeTraversalContext} from the passed saved value, using the
     * passed classloader.
     *
     * @param savedContext json representation of the context to be constructed.
     * @param classLoader the classloader to be used to instantiate the context.
     * @see Context
     */
    public EdgeTraversalContext(final JsonValue savedContext, final ClassLoader classLoader) {
        super(savedContext, classLoader);
        // Restores exactly the four edge fields that toJsonValue writes.
        originVertexPath = ResourcePath.resourcePath(savedContext.get(ORIGIN_VERTEX_PATH).asString());
        originRelationshipField = savedContext.get(ORIGIN_RELATIONSHIP_FIELD).as(JsonValueFunctions.pointer());
        targetVertexPath = ResourcePath.resourcePath(savedContext.get(TARGET_VERTEX_PATH).asString());
        targetRelationshipField = savedContext.get(TARGET_RELATIONSHIP_FIELD).as(JsonValueFunctions.pointer());
    }

    /**
     * Returns a new context for the given edge, or empty if that edge was already traversed in this context chain.
     */
    Optional<EdgeTraversalContext> processEdgeTraversalContext(final Context context,
            final ResourcePath originVertexPath,
            final JsonPointer originRelationshipField,
            final ResourcePath targetVertexPath,
            final JsonPointer targetRelationshipField) {
        // Looks at this context and every EdgeTraversalContext above it. A match means the edge is
        // about to be traversed a second time, which is a cycle. Returning empty tells the caller
        // to stop.
        if (edgeTraversedInContextChain(originVertexPath, originRelationshipField, targetVertexPath,
                targetRelationshipField)) {
            logger.error("Illegal state: cycle in edge traversals detected! Edge signal out of vertex {} through "
                    + "relationship field {} targeting vertex {} and relationship field {} already traversed in "
                    + "context {}", originVertexPath, originRelationshipField, targetVertexPath,
                    targetRelationshipField, getTraversalData());
            return Optional.empty();
        } else {
            // The new context hangs off the passed context, not off this one. Later cycle checks
            // walk the new context's parents, so the passed context's chain should include this
            // one.
            return Optional.of(new EdgeTraversalContext(context,
                    originVertexPath,
                    originRelationshipField,
                    targetVertexPath,
                    targetRelationshipField));
        }
    }

    private boolean edgeTraversedInContextChain(final ResourcePath originVertexPath,
            final JsonPointer originRelationshipField,
            final ResourcePath targetVertexPath,
            final JsonPointer targetRelationshipField) {
        // An edge matches only if all four parts are equal. The same two vertices joined through a
        // different field count as a separate edge.
        return isSameEdge(originVertexPath, originRelationshipField, targetVertexPath, targetRelationshipField)
                || edgeTraversedInParentChain(originVertexPath,
                originRelationshipField,
                targetVertexPath,
                targetRelationshipField);
    }

    private boolean edgeTraversedInParentChain(final ResourcePath originVertexPath,
            final JsonPointer originRelationshipField,
            final ResourcePath targetVertexPath,
            final JsonPointer targetRelationshipField) {
        EdgeTraversalContext currentContext = this;
        // The walk stops at the root or when no further EdgeTraversalContext lies above. asContext
        // skips any contexts of other types in between.
        while (!currentContext.isRootContext()
                && currentContext.getParent().containsContext(EdgeTraversalContext.class)) {
            currentContext = currentContext.getParent().asContext(EdgeTraversalContext.class);
            if (currentContext.isSameEdge(originVertexPath,
                    originRelationshipField,
                    targetVertexPath,
                    targetRelationshipField)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSameEdge(final ResourcePath originVertexPath,
            final JsonPointer originRelationshipField,
            final ResourcePath targetVertexPath,
            final JsonPointer targetRelationshipField) {
        // Objects.equals lets null fields compare without throwing.
        return Objects.equals(this.originVertexPath, originVertexPath)
                && Objects.equals(this.originRelationshipField, originRelationshipField)
                && Objects.equals(this.targetVertexPath, targetVertexPath)
                && Objects.equals(this.targetRelationshipField, targetRelationshipField);
    }

    /**
     * Returns the target field of the nearest traversal only.
     */
    public JsonPointer getLastTargetedRelationshipField() {
        return targetRelationshipField;
    }

    String getOriginResourceId() {
        // Gives the last path segment, so "managed/user/abc" gives "abc".
        return originVertexPath.leaf();
    }

    @Override
    public JsonValue toJsonValue() {
        // The whole of each pointer is saved, so a multi-segment field such as "/a/b" is
        // restored as the same pointer "/a/b".
        return super.toJsonValue()
                .put(ORIGIN_VERTEX_PATH, originVertexPath.toString())
                .put(ORIGIN_RELATIONSHIP_FIELD, originRelationshipField.toString())
                .put(TARGET_VERTEX_PATH, targetVertexPath.toString())
                .put(TARGET_RELATIONSHIP_FIELD, targetRelationshipField.toString());
    }

    private String getTraversalData() {
        final ArrayList<EdgeTraversalContext> traversals = new ArrayList<>(traversalsInContextChain());
        // The chain is collected nearest first. Reversing it makes the log run from the earliest
        // traversal to this one.
        Collections.reverse(traversals);
        return "EdgeTraversalContext traversed edges: " + traversals;
    }

    private List<EdgeTraversalContext> traversalsInContextChain() {
        final List<EdgeTraversalContext> traversals = new ArrayList<>();
        traversals.add(this);
        EdgeTraversalContext currentContext = this;
        while (!currentContext.isRootContext()
                && currentContext.getParent().containsContext(EdgeTraversalContext.class)) {
            currentContext = currentContext.getParent().asContext(EdgeTraversalContext.class);
            traversals.add(currentContext);
        }
        return traversals;
    }

    @Override
    public String toString() {
        return "Edge traversal from " + originVertexPath + " out of " + originRelationshipField
                + " to " + targetVertexPath + " via " + targetRelationshipField;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EdgeTraversalContext)) {
            return false;
        }
        final EdgeTraversalContext that = (EdgeTraversalContext) o;
        return Objects.equals(originVertexPath, that.originVertexPath)
                && Objects.equals(originRelationshipField, that.originRelationshipField)
                && Objects.equals(targetVertexPath, that.targetVertexPath)
                && Objects.equals(targetRelationshipField, that.targetRelationshipField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originVertexPath, originRelationshipField, targetVertexPath, targetRelationshipField);
    }
}
