/*
 * Tests the scheduler through HTTP: creating, firing, pausing, resuming and deleting schedules at
 * scheduler/job, and inspecting their triggers at scheduler/trigger. A scheduled service
 * registered once before all tests appends the marker from each run's invokeContext to runs, and
 * tests poll that list to see runs happen. Each test uses a random id or marker, so counts from
 * other tests or earlier schedules do not mix in. Polling helpers wait for runs, deletions and
 * audit events to appear instead of sleeping for a fixed time.
 */
package org.braledex.openidm.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The scheduler from the program's start: schedules at scheduler/job, their triggers at
 * scheduler/trigger, and a scheduled service (registered here) that records each run's invokeContext.
 */
class SchedulerTest extends ServerTest {

    private static final String SERVICE = "SchedulerTestService";
    private static final String V1 = "resource=1.0";
    /** The invokeContext markers of the runs, in order. */
    private static final List<String> runs = new CopyOnWriteArrayList<>();

    /**
     * The service property names SERVICE, which every schedule built by schedule() uses as its
     * invokeService, so each run of such a schedule calls execute here.
     */
    @BeforeAll
    static void registerServices() throws Exception {
        register("org.braledex.openidm.quartz.ScheduledService", Map.of("openidm.scheduler.invoke.service", SERVICE),
                (proxy, method, args) -> {
                    if (method.getName().equals("execute")) {
                        // args[1] is read as a map whose scheduler.invokeContext entry is itself a
                        // map, and its marker is stored as text.
                        runs.add(String.valueOf(((Map<?, ?>) ((Map<?, ?>) args[1]).get("scheduler.invokeContext"))
                                .get("marker")));
                    }
                    return null;
                });
    }

    private static String schedule(String marker, String fields) {
        // fields is spliced in after a comma, so it must be a non-empty list of JSON members.
        return "{\"invokeService\":\"" + SERVICE + "\",\"invokeContext\":{\"marker\":\"" + marker + "\"}," + fields + "}";
    }

    private static long runsOf(String marker) {
        return runs.stream().filter(marker::equals).count();
    }

    private static void awaitRuns(String marker, long count) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about 10 s, then asserts that at least count
        // runs occurred.
        for (int i = 0; i < 100 && runsOf(marker) < count; i++) {
            Thread.sleep(100);
        }
        assertTrue(runsOf(marker) >= count, marker + " ran " + runsOf(marker) + " times");
    }

    /** Waits until the path answers 404 (up to 5 s); returns the last status. */
    private static int awaitGone(String path) throws Exception {
        int status = call("GET", path, null).status();
        for (int i = 0; i < 50 && status != 404; i++) {
            Thread.sleep(100);
            status = call("GET", path, null).status();
        }
        return status;
    }

    private static JsonNode triggers(String id, String... headers) throws Exception {
        // The filter is hand-encoded, with %20 for spaces and %22 for quotes, so the id must not
        // need further encoding. Job keys take the form scheduler-service-group.<id>.
        final Answer answer = call("GET", "scheduler/trigger?_queryFilter=jobKey%20eq%20%22scheduler-service-group."
                + id + "%22", null, headers);
        assertEquals(200, answer.status(), answer.body()::toString);
        return answer.body().get("result");
    }

    @Test
    void persistedCronScheduleFiresPausesResumesAndIsDeleted() throws Exception {
        final String id = "t" + UUID.randomUUID();
        // The cron expression fires every second, and concurrent execution lets runs overlap.
        final Answer created = call("PUT", "scheduler/job/" + id, schedule(id,
                "\"persisted\":true,\"concurrentExecution\":true,\"type\":\"cron\",\"schedule\":\"* * * * * ?\","
                        // it ends soon, should the test stop before deleting it
                        + "\"endTime\":\"" + OffsetDateTime.now().plusMinutes(2) + "\""),
                "If-None-Match", "*");
        assertEquals(201, created.status(), created.body()::toString);
        assertEquals(id, created.body().get("_id").asText());
        awaitRuns(id, 1);

        final JsonNode job = call("GET", "scheduler/job/" + id, null).body();
        assertFalse(job.get("previousRunDate").isNull(), job::toString);
        final JsonNode trigger = triggers(id).get(0);
        assertEquals("NORMAL", trigger.get("state").asText());
        assertFalse(trigger.get("previousFireTime").isNull());
        // the one-node cluster's instance id, openidm.node.id of conf/boot.properties
        assertEquals("node1", trigger.get("nodeId").asText());
        final String triggerId = trigger.get("_id").asText();
        // With API version 1.0 the trigger state is numeric (0 for a normal trigger) and jobKey is
        // absent.
        final JsonNode v1 = call("GET", "scheduler/trigger/" + triggerId, null, "Accept-API-Version", V1).body();
        assertEquals(0, v1.get("state").asInt());
        assertFalse(v1.has("jobKey"));
        // Creating a job id that already exists is refused with 412.
        assertEquals(412, call("PUT", "scheduler/job/" + id, schedule(id, "\"persisted\":true"), "If-None-Match", "*")
                .status());

        assertTrue(call("POST", "scheduler/job/" + id + "?_action=pause", "{}").body().get("success").asBoolean());
        assertEquals("PAUSED", triggers(id).get(0).get("state").asText());
        final long paused = runsOf(id);
        // Waits 2.5 s, which spans at least two of the per-second cron firings, and requires that
        // no run happened while paused.
        Thread.sleep(2500);
        assertEquals(paused, runsOf(id));

        assertEquals(200, call("POST", "scheduler/job/" + id + "?_action=resume", "{}").status());
        awaitRuns(id, paused + 1);

        assertEquals(200, call("DELETE", "scheduler/job/" + id, null).status());
        assertEquals(404, call("GET", "scheduler/job/" + id, null).status());
        // Once deleted, the job can no longer be triggered, and its triggers and its repository
        // record are gone too.
        assertEquals(404, call("POST", "scheduler/job/" + id + "?_action=trigger", "{}").status());
        assertEquals(0, triggers(id).size());
        assertEquals(404, call("GET", "repo/scheduler/jobs/scheduler-service-group." + id, null).status());
    }

    @Test
    void inMemorySimpleScheduleRunsOnceAndEnds() throws Exception {
        final String marker = "m" + UUID.randomUUID();
        // Without persisted, the job is kept only in memory, so it has no repository record.
        // repeatCount 0 with a start 2 s ahead gives exactly one run.
        final Answer created = call("POST", "scheduler/job?_action=create",
                schedule(marker, "\"type\":\"simple\",\"repeatCount\":0,\"startTime\":\""
                        + java.time.Instant.now().plusSeconds(2) + "\""));
        assertEquals(201, created.status(), created.body()::toString);
        final String id = created.body().get("_id").asText();
        assertEquals(404, call("GET", "repo/scheduler/jobs/scheduler-service-group." + id, null).status());
        awaitRuns(marker, 1);
        // A simple schedule with no repeats disappears once it has fired.
        assertEquals(404, awaitGone("scheduler/job/" + id));

        // a disabled schedule is kept without trigger; a repeating simple one needs its interval
        assertEquals(0, call("PUT", "scheduler/job/" + id, schedule(marker, "\"enabled\":false")).body()
                .get("triggers").size());
        // A simple schedule that repeats but has no interval is refused with 400, and so is an
        // unparsable cron expression.
        assertEquals(400, call("PUT", "scheduler/job/" + id, schedule(marker, "\"type\":\"simple\",\"repeatCount\":2"))
                .status());
        assertEquals(400, call("PUT", "scheduler/job/" + id, schedule(marker, "\"schedule\":\"not cron\"")).status());
    }

    @Test
    void cronExpressionsAreValidated() throws Exception {
        // A six-field Quartz expression is valid; a four-field one is reported invalid rather than
        // refused, while a missing cronExpression is refused with 400.
        assertTrue(call("POST", "scheduler/job?_action=validateQuartzCronExpression",
                "{\"cronExpression\":\"0 0/5 * * * ?\"}").body().get("valid").asBoolean());
        assertFalse(call("POST", "scheduler/job?_action=validateQuartzCronExpression",
                "{\"cronExpression\":\"0 0/5 * *\"}").body().get("valid").asBoolean());
        assertEquals(400, call("POST", "scheduler/job?_action=validateQuartzCronExpression", "{}").status());
    }

    @Test
    void configuredScheduleIsRegisteredAndRemovedWithItsConfiguration() throws Exception {
        final String name = "t" + UUID.randomUUID().toString().substring(0, 8);
        // A schedule created under config/schedule is registered by the scheduler asynchronously;
        // its cron fires only once, at midnight on the first of January of a fixed far-off year.
        assertEquals(201, call("PUT", "config/schedule/" + name,
                schedule(name, "\"persisted\":true,\"schedule\":\"0 0 0 1 1 ? 2099\""), "If-None-Match", "*").status());
        Answer job = call("GET", "scheduler/job/" + name, null);
        // Polls for up to about 10 s until the job exists and has at least one trigger.
        for (int i = 0; i < 100 && (job.status() != 200 || job.body().path("triggers").isEmpty()); i++) {
            Thread.sleep(100);
            job = call("GET", "scheduler/job/" + name, null);
        }
        assertEquals(200, job.status());
        assertFalse(job.body().has("configAlias"));
        assertEquals("scheduler-service-group." + name, job.body().get("triggers").get(0).get("jobKey").asText());

        // a changed scheduler configuration makes a new persisted scheduler, which reads its jobs back
        assertEquals(200, call("PUT", "config/scheduler", "{\"threadPool\":{\"threadCount\":5}}").status());
        // Gives the scheduler a fixed second to be rebuilt from the changed configuration; the
        // check after it shows the configured job's next run date read back.
        Thread.sleep(1000);
        job = call("GET", "scheduler/job/" + name, null);
        assertEquals("2099-01-01T00:00:00.000Z", job.body().path("nextRunDate").asText(), job.body()::toString);

        assertEquals(200, call("DELETE", "config/schedule/" + name, null).status());
        // Deleting the configuration removes the job, which awaitGone waits for.
        assertEquals(404, awaitGone("scheduler/job/" + name));
    }

    private static String create(String path, String content) throws Exception {
        final Answer created = call("POST", path + "?_action=create", content);
        assertEquals(201, created.status(), created.body()::toString);
        return created.body().get("_id").asText();
    }

    private static JsonNode auditOf(String jobName) throws Exception {
        // Polls the access audit for up to about 10 s and returns the first event recorded for the
        // job name, failing if none appears.
        for (int i = 0; i < 100; i++) {
            final JsonNode found = call("GET", "audit/access?_queryFilter=jobName%20eq%20%22" + jobName + "%22", null)
                    .body().get("result");
            if (found.size() > 0) {
                return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no audit event of " + jobName);
    }

    @Test
    void temporalConstraintJobsRunTheirScheduledServices() throws Exception {
        final String name = "t" + UUID.randomUUID();
        final String role = create("internal/role", "{\"name\":\"" + name + "\"}");
        final String user = create("internal/user", "{\"userName\":\"" + name + "\",\"password\":\"secret123\"}");
        // The constraint's duration is an interval in start/end form, starting 2 s from now in UTC
        // and ending one hour after that.
        final OffsetDateTime start = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(2);
        final String edge = create("internal/user/" + user + "/roles", "{\"_ref\":\"internal/role/" + role
                + "\",\"_refProperties\":{\"temporalConstraints\":[{\"duration\":\"" + start + "/"
                + start.plusHours(1) + "\"}]}}");

        // the edge's constraint starts soon: its start job runs the edge service, which notifies both vertices
        final String startJob = edge + "-temporalConstraint-0-start";
        // Job ids are derived from the edge id, the constraint's index 0 and which end of the
        // interval the job handles.
        assertEquals("EdgeTemporalConstraintsScheduledService",
                call("GET", "scheduler/job/" + startJob, null).body().get("invokeService").asText());
        // The start job's audited run succeeded, and the job is then removed.
        assertEquals("SUCCESSFUL", auditOf(startJob).get("status").asText());
        assertEquals(404, awaitGone("scheduler/job/" + startJob));

        // a vertex job notifies the vertices its origin's relationship field reaches
        final String vertexJob = "t" + UUID.randomUUID();
        // This job gives no start time, and the assertion after it expects its run to be audited
        // as successful.
        assertEquals(201, call("PUT", "scheduler/job/" + vertexJob, "{\"type\":\"simple\","
                + "\"invokeService\":\"VertexTemporalConstraintsScheduledService\",\"invokeContext\":{"
                + "\"action\":\"relationshipNotification\",\"traversalOriginState\":{"
                + "\"originVertexPath\":\"internal/user/" + user + "\",\"originRelationshipField\":\"roles\"}}}",
                "If-None-Match", "*").status());
        assertEquals("SUCCESSFUL", auditOf(vertexJob).get("status").asText());

        // deleting the edge deletes the job of its constraint's end
        assertEquals(200, call("GET", "scheduler/job/" + edge + "-temporalConstraint-0-end", null).status());
        // Deleting the edge removes the end job that its constraint had scheduled.
        assertEquals(200, call("DELETE", "internal/user/" + user + "/roles/" + edge, null).status());
        assertEquals(404, call("GET", "scheduler/job/" + edge + "-temporalConstraint-0-end", null).status());
    }
}
