package org.braledex.openidm.lock;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceResponse;

/**
 * Object modeling a named semaphore that can be used to synchronize processes at a cluster level (using the CREST
 * repository).
 *
 */
public class ClusterSemaphore {
    /**
     * Repository field holding the owning node's id; null or empty means the semaphore is free.
     */
    public static final String NODE_ID = "nodeId";
    private String nodeId;

    /**
     * Repository revision this instance was read at; sent back on update and delete so a stale
     * copy fails instead of overwriting a newer write.
     */
    private final String revision;

    private final String id;

    /**
     * Creates a new ClusterSemaphore.
     *
     * @param id the name of the semaphore.
     */
    ClusterSemaphore(String id) {
        this.id = id;
        // A fresh semaphore has no revision yet, so toJsonValue emits a null revision and the
        // repository assigns one on create.
        this.revision = null;
    }

    /**
     * Creates a semaphore from a persisted representation.
     *
     * @param resource a repo/lock JSON object.
     */
    ClusterSemaphore(JsonValue resource) {
        // nodeId is optional here, unlike id and revision, because a released lock is persisted
        // with a null owner.
        this.nodeId = resource.get(NODE_ID).asString();
        this.id = resource.get(ResourceResponse.FIELD_CONTENT_ID).required().asString();
        this.revision = resource.get(ResourceResponse.FIELD_CONTENT_REVISION).required().asString();
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getRevision() {
        return revision;
    }

    public String getId() {
        return id;
    }

    /**
     * Acquires the semaphore for the given node.
     *
     * @param id    the node identifier of the lock.
     * @return {@code this} cluster semaphore
     */
    public ClusterSemaphore acquire(String id) {
        // Mutates this instance and keeps the old revision, so the next update is conditional on
        // the state that was read.
        this.nodeId = id;
        return this;
    }

    /**
     * Releases the semaphore.
     *
     * @return {@code this} cluster semaphore
     */
    public ClusterSemaphore release() {
        // Clearing the owner is the only release marker; the record itself stays in the
        // repository.
        this.nodeId = null;
        return this;
    }

    /**
     * Creates a new ClusterSemaphore from the given lockId.
     *
     * @param lockId The specified lock identifier
     * @return a ClusterSemaphore instance created from lockId
     */
    public static ClusterSemaphore newClusterSemaphore(String lockId) {
        return new ClusterSemaphore(lockId);
    }

    /**
     * Creates a new ClusterSemaphore from a resource.
     *
     * @param resource a repo/locks JSON entry.
     * @return a ClusterSemaphore instance created from the specified resource  .
     */
    public static ClusterSemaphore newClusterSemaphore(ResourceResponse resource) {
        return new ClusterSemaphore(resource.getContent());
    }

    /**
     * Exports the cluster semaphore to a json value.
     *
     * @return a node lock json object.
     */
    public JsonValue toJsonValue() {
        // Includes the revision, which may be null for a semaphore that was never persisted.
        return json(object(
                field(ResourceResponse.FIELD_CONTENT_ID,       getId()),
                field(ResourceResponse.FIELD_CONTENT_REVISION, getRevision()),
                field(NODE_ID, getNodeId())
        ));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to a ClusterSemaphore.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ClusterSemaphore that = (ClusterSemaphore) o;
        // Revision takes part in equality, so the same owner at a newer revision counts as a
        // different state; isValid relies on this.
        return Objects.equals(nodeId, that.nodeId)
                && Objects.equals(revision, that.revision)
                && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, revision, id);
    }
}
