package org.braledex.openidm.lock;

import org.braledex.json.resource.ResourceException;
import org.braledex.util.promise.Promise;

/**
 * LockService defines basic behavior for the lock service.
 *
 */
public interface LockService {
    /**
     * Acquires the given lock.
     *
     * @param lock the lock to acquire, must not be {@code null}
     * @return the acquired lock
     */
    Promise<ClusterSemaphore, ResourceException> acquire(ClusterSemaphore lock);

    /**
     * Release the given lock.
     *
     * @param lock the lock to release, must not be {@code null}
     * @return the released lock
     */
    Promise<ClusterSemaphore, ResourceException> release(ClusterSemaphore lock);

    /**
     * Release all locks acquired by the node now disabled from the cluster.
     *
     * @param nodeId the node to be released
     * @return the released nodeId
     */
    Promise<String, ResourceException> releaseForRecovery(String nodeId);

    /**
     * Retrieve the given lock.
     *
     * @param key the key to retrieve, must not be {@code null}
     * @return the retrieved lock
     */
    Promise<ClusterSemaphore, ResourceException> retrieve(String key);

    /**
     * Returns true if the given lock is valid and false otherwise.
     * @param lock the lock to validate
     * @return true if lock is valid, false otherwise.
     */
    boolean isValid(ClusterSemaphore lock);
}
