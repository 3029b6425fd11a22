/*
 * Drives the repository lock service through reflection, since the service and ClusterSemaphore
 * are objects from the running program's bundles. Methods are called by name, and each answered
 * promise is resolved with getOrThrow. Lock records are read and seeded directly under repo/locks.
 * This checks what the service wrote, and sets up locks owned by other nodes. The tests cover
 * acquiring a lock, refusing another node's lock, release, revision staleness, and recovery
 * freeing the locks of a node that left.
 */
package org.braledex.openidm.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * The repository lock service, from the program's start; this node is node1 (conf/boot.properties).
 */
class LockServiceTest extends ServerTest {

    /**
     * Each call answers a new lock id from a random UUID, so a test's lock has no record before
     * the test takes it.
     */
    private static String fresh() {
        return "t" + UUID.randomUUID();
    }

    /**
     * newClusterSemaphore is a static factory, so it is invoked with a null receiver; the
     * semaphore is typed Object because its class comes from the bundle.
     */
    private static Object semaphore(String id) throws Exception {
        return bundleClass("org.braledex.openidm.lock.ClusterSemaphore").getMethod("newClusterSemaphore", String.class)
                .invoke(null, id);
    }

    /** Runs an operation of the lock service and waits for its answer; a failure is thrown as it came. */
    private static Object await(String operation, Object argument) throws Exception {
        // The service operation answers a promise; getOrThrow then blocks until it resolves.
        final Object promise = callMethod(launcher.service("org.braledex.openidm.lock.LockService"), operation,
                argument);
        try {
            return callMethod(promise, "getOrThrow");
        } catch (InvocationTargetException e) {
            // Reflection wraps the promise's failure in InvocationTargetException; rethrowing the
            // cause lets callers assert on the service's own exception type and code.
            throw (Exception) e.getCause();
        }
    }

    private static int codeOf(Exception failure) throws Exception {
        // The failure's class is checked against the bundle's ResourceException, as the failure is
        // a bundle object; toString becomes the message when it is something else.
        assertTrue(bundleClass("org.braledex.json.resource.ResourceException").isInstance(failure), failure::toString);
        // getCode gives the numeric status, such as 409 for a lock held by another node.
        return (Integer) callMethod(failure, "getCode");
    }

    private static String storedOwner(String id) throws Exception {
        final Answer stored = call("GET", "repo/locks/" + id, null);
        assertEquals(200, stored.status());
        // A freed lock keeps its record with a null nodeId, answered here as Java null; otherwise
        // the owning node's id.
        return stored.body().get("nodeId").isNull() ? null : stored.body().get("nodeId").asText();
    }

    @Test
    void lockIsAcquiredStoredRefusedToOthersAndReleased() throws Exception {
        final String id = fresh();
        final Object acquired = await("acquire", semaphore(id));
        // node1 is this server's node id, so the lock is owned locally.
        assertEquals("node1", callMethod(acquired, "getNodeId"));
        assertEquals("node1", storedOwner(id));
        // The lock object's revision equals the stored record's _rev, tying it to that version of
        // the record.
        assertEquals(callMethod(acquired, "getRevision"), call("GET", "repo/locks/" + id, null).body().get("_rev").asText());

        final String other = fresh();
        // Seeds a lock owned by node2 straight in the repository; If-None-Match * makes the PUT
        // create-only, hence 201.
        assertEquals(201, call("PUT", "repo/locks/" + other, "{\"nodeId\":\"node2\"}", "If-None-Match", "*").status());
        // Acquiring a lock another node holds fails with 409, and the record still names node2.
        assertEquals(409, codeOf(assertThrows(Exception.class, () -> await("acquire", semaphore(other)))));
        assertEquals("node2", storedOwner(other));

        // Release clears the owner but keeps the record, so storedOwner still reads it with 200
        // and gets null.
        await("release", acquired);
        assertEquals(null, storedOwner(id));
    }

    @Test
    void locksFollowTheirRevisions() throws Exception {
        final String id = fresh();
        final Object acquired = await("acquire", semaphore(id));
        // acquiring a lock the node holds writes nothing
        final Object again = await("acquire", semaphore(id));
        // Equal revisions show the second acquire wrote nothing.
        assertEquals(callMethod(acquired, "getRevision"), callMethod(again, "getRevision"));
        final Object lockService = launcher.service("org.braledex.openidm.lock.LockService");
        // The second copy is valid, as the record has not changed since it was read.
        assertTrue((Boolean) callMethod(lockService, "isValid", again));

        // a free lock is taken by updating it; the copy read before is stale then
        final Object released = await("release", await("acquire", semaphore(id)));
        // Retaking the free lock updates its record, so it gets a new revision. The released copy
        // is then stale: isValid is false, and releasing it fails with 412 because its revision no
        // longer matches.
        final Object retaken = await("acquire", semaphore(id));
        assertEquals("node1", callMethod(retaken, "getNodeId"));
        assertNotEquals(callMethod(released, "getRevision"), callMethod(retaken, "getRevision"));
        assertFalse((Boolean) callMethod(lockService, "isValid", released));
        assertEquals(412, codeOf(assertThrows(Exception.class, () -> await("release", released))));
        assertEquals("node1", storedOwner(id));

        // the locks of a node that left are freed, and those of others kept
        final String gone = fresh();
        // A lock whose owner is a node id no running node has, here the fresh id itself.
        assertEquals(201, call("PUT", "repo/locks/" + gone, "{\"nodeId\":\"" + gone + "\"}", "If-None-Match", "*")
                .status());
        // releaseForRecovery answers the node id it was given, after freeing that node's locks.
        assertEquals(gone, await("releaseForRecovery", gone));
        assertEquals(null, storedOwner(gone));
        assertEquals("node1", storedOwner(id));
    }
}
