/*
 * Keeps cluster-wide locks as records under repo/locks, each storing the owning node id, and uses
 * the record revision to detect concurrent writes. acquire reads the record, then returns it as-is
 * if this node already owns it, claims it with a revision-checked update if it has no owner,
 * creates it if it is missing, or fails with CONFLICT. release and releaseForRecovery write
 * records back with no owner, and isValid compares the stored record with a caller's copy. Every
 * operation opens its own connection through connectionFactory, uses the shared RootContext, and
 * wraps responses in new ClusterSemaphore objects.
 */
package org.braledex.openidm.lock.impl;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.resource.Requests.newCreateRequest;
import static org.braledex.json.resource.Requests.newDeleteRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.Requests.newUpdateRequest;
import static org.braledex.json.resource.ResourceException.CONFLICT;
import static org.braledex.json.resource.ResourceException.NOT_FOUND;
import static org.braledex.json.resource.ResourceException.PRECONDITION_FAILED;
import static org.braledex.openidm.util.promise.Promises.ifResult;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.when;
import static org.braledex.util.query.QueryFilter.equalTo;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.lock.ClusterSemaphore;
import org.braledex.openidm.lock.LockService;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository based lock service for OpenIDM.
 *
 */
@ServiceDescription("OpenIDM cluster lock service")
@ServiceVendor("BraleDex AS.")
@Component(name = SimpleRepositoryLockService.PID)
public class SimpleRepositoryLockService implements LockService {

    private static final Logger logger = LoggerFactory.getLogger(SimpleRepositoryLockService.class);

    /** Component PID. */
    public static final String PID = "org.braledex.openidm.lock";

    /** Locks repository path. */
    public static final ResourcePath REPO_LOCK_PATH = ResourcePath.resourcePath("repo/locks");

    /** This node uniqueId. */
    private final String nodeId = IdentityServer.getInstance().getProperty("openidm.node.id");

    /** Root context. */
    private final Context context = new RootContext();

    /** CREST connection factory. */
    @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
    @VisibleForTesting
    protected ConnectionFactory connectionFactory;

    /**
     * The read result goes to lock(ResourceResponse); a read failure goes to createOrFail. The
     * result is therefore either the stored record owned by this node or a failed promise.
     */
    @Override
    public Promise<ClusterSemaphore, ResourceException> acquire(ClusterSemaphore lock) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, newReadRequest(REPO_LOCK_PATH, lock.getId())))
                .thenAsync(this::lock, createOrFail(lock));
    }

    /**
     * lock.release() clears the owner on the caller's object before it is serialized, so the
     * caller's instance is changed even if the update fails. The update carries the caller's
     * revision, so a stale copy can be rejected by the repository instead of overwriting a newer
     * record.
     */
    @Override
    public Promise<ClusterSemaphore, ResourceException> release(ClusterSemaphore lock) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.updateAsync(context, newUpdateRequest(REPO_LOCK_PATH,
                        lock.getId(), lock.release().toJsonValue()).setRevision(lock.getRevision())))
                .then(ClusterSemaphore::newClusterSemaphore);
    }

    /**
     * Only NOT_FOUND from the read leads to creating the record with this node as owner; any other
     * exception is rethrown unchanged. If two nodes both miss the read, their creates race and the
     * loser gets the create error.
     */
    private AsyncFunction<ResourceException, ClusterSemaphore, ResourceException> createOrFail(ClusterSemaphore lock) {
        return Promises.ignore(NOT_FOUND)
                .andRespondAsync(() -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection.createAsync(context,
                                newCreateRequest(REPO_LOCK_PATH, lock.getId(), lock.acquire(nodeId).toJsonValue())))
                        .then(ClusterSemaphore::newClusterSemaphore))
                .orElseRethrow();
    }

    private Promise<ClusterSemaphore, ResourceException> lock(ResourceResponse resource) {
        return lock(ClusterSemaphore.newClusterSemaphore(resource));
    }

    /**
     * Decides from the owner field of the freshly read record: the same node gives a re-entrant
     * success with no write, an empty or null owner gives a claim, and any other node gives
     * CONFLICT.
     */
    private Promise<ClusterSemaphore, ResourceException> lock(ClusterSemaphore lock) {
        if (Objects.equal(lock.getNodeId(), nodeId)) {
            return newResultPromise(lock);
        } else if (Strings.isNullOrEmpty(lock.getNodeId())) {
            // The update uses the revision just read. If another node claims the record between
            // the read and this write, the revisions no longer match, so the repository can reject
            // the write and only one claim wins.
            return connectionFactory.getConnectionAsync()
                    .thenAsync(connection -> connection.updateAsync(context,
                            newUpdateRequest(REPO_LOCK_PATH, lock.getId(), lock.acquire(nodeId).toJsonValue())
                                    .setRevision(lock.getRevision())))
                    .then(ClusterSemaphore::newClusterSemaphore);

        } else {
            return newExceptionPromise(ResourceException.newResourceException(CONFLICT));
        }
    }

    /**
     * The nodeId parameter shadows the field, so the filter and the returned value use the
     * recovered node's id, not this node's.
     */
    @Override
    public Promise<String, ResourceException> releaseForRecovery(String nodeId) {
        // Filled by the query's result handler before the next stage runs; the releases start only
        // after the query completes.
        List<ResourceResponse> locks = new ArrayList<>();
        // Each matched record is released with the revision returned by the query, and all
        // releases run together through when(). The promise resolves to the given nodeId once they
        // all finish, and fails if any release fails.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, newQueryRequest(REPO_LOCK_PATH)
                                                                   .setQueryFilter(equalTo(ptr(ClusterSemaphore.NODE_ID),
                                                                                           nodeId)),
                                                               locks::add))
                .thenAsync(queryResult -> when(locks.stream()
                                                       .map(ClusterSemaphore::newClusterSemaphore)
                                                       .map(this::release)
                                                       .collect(Collectors.toList())))
                .then(releasedLocks -> nodeId);
    }

    /**
     * Creates a new lock with the given lock ID.
     *
     * @param lockId The lock ID
     * @return The newly created lock
     */
    public Promise<ClusterSemaphore, ResourceException> create(String lockId) {
        // The new record has no owner and no revision, so a later acquire claims it through the
        // update path rather than creating it.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.createAsync(context, newCreateRequest(REPO_LOCK_PATH, lockId,
                        ClusterSemaphore.newClusterSemaphore(lockId).toJsonValue())))
                .then(ClusterSemaphore::newClusterSemaphore);
    }

    /**
     * Deletes the given lock.
     *
     * @param lock the given lock
     * @return The deleted lock
     */
    public Promise<ClusterSemaphore, ResourceException> delete(ClusterSemaphore lock) {
        // The delete carries the lock's revision, so the caller must hold the latest copy, such as
        // the one returned by acquire.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.deleteAsync(context,
                        newDeleteRequest(REPO_LOCK_PATH, lock.getId()).setRevision(lock.getRevision())))
                .then(ClusterSemaphore::newClusterSemaphore);
    }

    @Override
    public Promise<ClusterSemaphore, ResourceException> retrieve(String lockId) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, newReadRequest(REPO_LOCK_PATH, lockId)))
                .then(ClusterSemaphore::newClusterSemaphore);
    }

    /**
     * Blocks the calling thread until the read completes, and turns every failure, including
     * NOT_FOUND, into false.
     */
    @Override
    public boolean isValid(ClusterSemaphore lock) {
        // ClusterSemaphore.equals compares owner, revision and id. For example, a held copy at
        // revision "3" becomes invalid once the stored record reaches revision "4", even if the
        // owner is unchanged.
        final Predicate<ClusterSemaphore> notEqual = semaphore -> !semaphore.equals(lock);
        return retrieve(lock.getId())
                .thenAsync(
                        ifResult(notEqual)
                        .thenThrow(() -> ResourceException.newResourceException(PRECONDITION_FAILED)).orElseReturnOriginalValue()
                )
                .then(semaphore -> true, ignored -> false)
                .getOrThrowIfInterrupted();
    }
}
