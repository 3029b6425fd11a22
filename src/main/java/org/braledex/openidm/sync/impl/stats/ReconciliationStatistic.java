/*
 * Collects one node's counts and timings for a reconciliation run and, after aggregation, the
 * totals of the run. Callers mark phase starts and ends, report each processed source or target
 * object with its situation and action, add outcome statuses, and call reconEnd when done; the
 * getters and summaries read the collected state. Counters are atomic integers, and the maps and
 * lists are changed only inside synchronized methods. aggregateInstances folds other nodes'
 * instances into the one it is called on.
 */
package org.braledex.openidm.sync.impl.stats;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.openidm.sync.ReconAction;
import org.braledex.openidm.sync.ReconciliationContext;
import org.braledex.openidm.sync.Situation;

/**
 * The counts and times of one reconciliation run (of one node): what each phase did, and how long it took.
 * Serialized into the run's progress state.
 */
public class ReconciliationStatistic implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The timed steps of a run. */
    public enum DurationMetric { sourceQuery, linkQuery, sourcePhase, targetQuery, targetPhase }

    /**
     * With startTime this forms the hash code, and it is the only key this instance adds to
     * sourceProcessedByNode.
     */
    private final String nodeId;
    /**
     * Wall-clock milliseconds taken at construction, so the run's start is when this object is
     * made.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Zero means not ended: hasEnded, getEnded and getDuration all test endTime > 0.
     */
    private long endTime;
    /**
     * Per phase, slot 0 holds the start and slot 1 the end in wall-clock milliseconds; phases keep
     * the order in which they were first marked.
     */
    private final Map<String, long[]> phaseTimes = new LinkedHashMap<>();
    /**
     * Per metric, the elapsed milliseconds as {min, max, sum, count}, filled by addDuration.
     */
    private final Map<DurationMetric, long[]> durations = new EnumMap<>(DurationMetric.class);
    private final AtomicInteger sourceProcessed = new AtomicInteger();
    private final AtomicInteger targetProcessed = new AtomicInteger();
    private final AtomicInteger linkProcessed = new AtomicInteger();
    private final AtomicInteger linkCreated = new AtomicInteger();
    private final AtomicInteger targetCreated = new AtomicInteger();
    private final AtomicInteger targetUpdated = new AtomicInteger();
    private final AtomicInteger targetUnchanged = new AtomicInteger();
    private final AtomicInteger targetDeleted = new AtomicInteger();
    /**
     * Per situation, the ids of the objects seen in it; the summaries report only list sizes.
     */
    private final Map<Situation, List<String>> situations = new EnumMap<>(Situation.class);
    private final Map<String, Integer> statuses = new LinkedHashMap<>();
    private final List<String> invalidSourceIds = new ArrayList<>();
    private final List<String> invalidTargetIds = new ArrayList<>();
    private final Map<String, Integer> sourceProcessedByNode = new LinkedHashMap<>();

    public ReconciliationStatistic(String nodeId) {
        this.nodeId = nodeId;
        // Seeding both keys at zero makes them appear in the status summary even when no outcome
        // of that kind is ever counted.
        statuses.put("SUCCESS", 0);
        statuses.put("FAILURE", 0);
    }

    /**
     * @param reconContext the run being timed
     * @return the time a timed step starts at, for {@link #addDuration}
     */
    public static long startNanoTime(ReconciliationContext reconContext) {
        // The monotonic nano clock is used so that the difference taken in addDuration is not
        // shifted by wall-clock changes.
        return System.nanoTime();
    }

    public synchronized void addDuration(DurationMetric metric, long startNanoTime) {
        // Integer division truncates, so 1,999,999 ns counts as 1 ms.
        long millis = (System.nanoTime() - startNanoTime) / 1_000_000L;
        // The min slot starts at Long.MAX_VALUE so the first sample always replaces it; samples of
        // 30 then 10 ms leave {10, 30, 40, 2}.
        long[] d = durations.computeIfAbsent(metric, m -> new long[] { Long.MAX_VALUE, 0, 0, 0 });
        d[0] = Math.min(d[0], millis);
        d[1] = Math.max(d[1], millis);
        d[2] += millis;
        d[3]++;
    }

    private synchronized void mark(String phase, int index) {
        // The two-slot array is made on a phase's first mark; a repeated mark of the same slot
        // overwrites it, so a phase keeps only its latest start and end.
        phaseTimes.computeIfAbsent(phase, p -> new long[2])[index] = System.currentTimeMillis();
    }

    public void sourceQueryStart() { mark("sourceQuery", 0); }
    public void sourceQueryEnd() { mark("sourceQuery", 1); }
    public void linkQueryStart() { mark("linkQuery", 0); }
    public void linkQueryEnd() { mark("linkQuery", 1); }
    public void targetQueryStart() { mark("targetQuery", 0); }
    public void targetQueryEnd() { mark("targetQuery", 1); }
    public void sourcePhaseStart() { mark("sourcePhase", 0); }
    public void sourcePhaseEnd() { mark("sourcePhase", 1); }
    public void targetPhaseStart() { mark("targetPhase", 0); }
    public void targetPhaseEnd() { mark("targetPhase", 1); }

    public synchronized void reconEnd() {
        endTime = System.currentTimeMillis();
    }

    public synchronized boolean hasEnded() {
        // True only after reconEnd, or after aggregation took over an ended node's end time.
        return endTime > 0;
    }

    /**
     * Counts a source object the source phase processed, with the situation it was in and the action taken.
     */
    public synchronized void sourceIdProcessed(String sourceId, String targetId, boolean linkExisted,
            boolean linkCreated, Situation situation, ReconAction action) {
        sourceProcessed.incrementAndGet();
        // Always counted under this instance's own node id.
        sourceProcessedByNode.merge(nodeId, 1, Integer::sum);
        processed(sourceId, linkExisted, linkCreated, situation, action);
    }

    /**
     * Counts a target object the target phase processed.
     */
    public synchronized void targetIdProcessed(String sourceId, String targetId, boolean linkExisted,
            boolean linkCreated, Situation situation, ReconAction action) {
        targetProcessed.incrementAndGet();
        if (action == ReconAction.DELETE) {
            targetDeleted.incrementAndGet();
        }
        processed(targetId, linkExisted, linkCreated, situation, action);
    }

    /**
     * Shared by both phases, so link and creation counts and the situation lists mix source and
     * target ids.
     */
    private void processed(String id, boolean linkExisted, boolean created, Situation situation,
            ReconAction action) {
        if (linkExisted) {
            linkProcessed.incrementAndGet();
        }
        if (created) {
            linkCreated.incrementAndGet();
        }
        // A CREATE action in either phase counts as a created target.
        if (action == ReconAction.CREATE) {
            targetCreated.incrementAndGet();
        }
        // Objects without a situation are still counted but not listed.
        if (situation != null) {
            situations.computeIfAbsent(situation, s -> new ArrayList<>()).add(id);
        }
    }

    /**
     * Counts the outcome of one object's synchronization.
     *
     * @param success whether it succeeded
     */
    public synchronized void addStatus(boolean success) {
        // The key is always one of the two seeded in the constructor.
        statuses.merge(success ? "SUCCESS" : "FAILURE", 1, Integer::sum);
    }

    public synchronized void addInvalidSourceId(String id) { invalidSourceIds.add(id); }
    public synchronized void addInvalidTargetId(String id) { invalidTargetIds.add(id); }
    public void incrementTargetUpdated() { targetUpdated.incrementAndGet(); }
    public void incrementTargetUnchanged() { targetUnchanged.incrementAndGet(); }
    public void incrementTargetDeleted() { targetDeleted.incrementAndGet(); }

    /**
     * Adds the counts of other nodes' statistics of the same run to this one.
     */
    public synchronized void aggregateInstances(List<ReconciliationStatistic> others) {
        for (ReconciliationStatistic other : others) {
            // Skipping itself keeps its own counts from doubling when the list holds every node's
            // statistic, this one included.
            if (other == this) {
                continue;
            }
            sourceProcessed.addAndGet(other.sourceProcessed.get());
            targetProcessed.addAndGet(other.targetProcessed.get());
            linkProcessed.addAndGet(other.linkProcessed.get());
            linkCreated.addAndGet(other.linkCreated.get());
            targetCreated.addAndGet(other.targetCreated.get());
            targetUpdated.addAndGet(other.targetUpdated.get());
            targetUnchanged.addAndGet(other.targetUnchanged.get());
            targetDeleted.addAndGet(other.targetDeleted.get());
            // Situation id lists are appended, so each list holds the ids from all merged nodes.
            other.situations.forEach((s, ids) -> situations.computeIfAbsent(s, k -> new ArrayList<>()).addAll(ids));
            other.statuses.forEach((k, v) -> statuses.merge(k, v, Integer::sum));
            other.sourceProcessedByNode.forEach((k, v) -> sourceProcessedByNode.merge(k, v, Integer::sum));
            // The aggregate ends when its last node ended; a node still running has endTime 0 and
            // never lowers it.
            endTime = Math.max(endTime, other.endTime);
        }
    }

    public long getStartTime() { return startTime; }
    public String getStarted() { return Instant.ofEpochMilli(startTime).toString(); }
    public synchronized String getEnded() { return endTime > 0 ? Instant.ofEpochMilli(endTime).toString() : ""; }
    /**
     * Before reconEnd the duration runs up to now: started 1,000 ms ago and not ended gives about
     * 1000.
     */
    public synchronized long getDuration() { return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime; }
    public int getSourceProcessed() { return sourceProcessed.get(); }
    public int getTargetProcessed() { return targetProcessed.get(); }
    public int getLinkProcessed() { return linkProcessed.get(); }
    public int getLinkCreated() { return linkCreated.get(); }
    public int getTargetCreated() { return targetCreated.get(); }
    public int getTargetUpdated() { return targetUpdated.get(); }
    public int getTargetUnchanged() { return targetUnchanged.get(); }
    public int getTargetDeleted() { return targetDeleted.get(); }
    /**
     * Returns a copy, so callers can change the map without touching this instance's counts.
     */
    public synchronized Map<String, Integer> getSourceProcessedByNode() { return new LinkedHashMap<>(sourceProcessedByNode); }
    public synchronized Map<String, Integer> getStatusSummary() { return new LinkedHashMap<>(statuses); }

    public synchronized Map<String, Object> getSituationSummary() {
        Map<String, Object> summary = new LinkedHashMap<>();
        // Every situation is listed in the enum's declared order, with 0 for those never seen.
        for (Situation situation : Situation.values()) {
            summary.put(situation.name(), situations.getOrDefault(situation, List.of()).size());
        }
        return summary;
    }

    public synchronized Map<String, Object> getDurationSummary() {
        Map<String, Object> summary = new LinkedHashMap<>();
        // The mean is the sum divided by the count in integer arithmetic; an entry exists only
        // after a first sample, so the count is at least 1. Sum 45 over count 2 gives mean 22.
        durations.forEach((metric, d) -> summary.put(metric.name(), Map.of("min", d[0], "max", d[1],
                "mean", d[2] / d[3], "count", d[3], "sum", d[2])));
        return summary;
    }

    /**
     * @return a one-line summary: the count of each situation, then the processed and created counts
     */
    public String simpleSummary() {
        StringBuilder summary = new StringBuilder();
        // Each situation's name and count is followed by a space, then the processed and created
        // counts, as in "…: 3 processed: 5 created: 1".
        getSituationSummary().forEach((situation, count) -> summary.append(situation).append(": ")
                .append(count).append(' '));
        return summary.append("processed: ").append(getSourceProcessed()).append(" created: ")
                .append(getTargetCreated()).toString();
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof ReconciliationStatistic)) {
            return false;
        }
        ReconciliationStatistic other = (ReconciliationStatistic) o;
        // Only the start and end times, the node id, the two processed counts and the situation
        // counts take part; the other counters do not affect equality.
        return startTime == other.startTime && endTime == other.endTime && Objects.equals(nodeId, other.nodeId)
                && getSourceProcessed() == other.getSourceProcessed()
                && getTargetProcessed() == other.getTargetProcessed()
                && getSituationSummary().equals(other.getSituationSummary());
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal instances hash alike.
        return Objects.hash(nodeId, startTime);
    }
}
