package org.braledex.openidm.sync;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.braledex.openidm.sync.impl.stats.ReconciliationStatistic;

/**
 * Reconciliation progress state
 */
public class ReconProgressState implements Serializable {

    /**
     * Fixed at 1 so states written by older builds still read; new fields must cope with being
     * absent on read, as readObject does for sourcePageTokens.
     */
    private static final long serialVersionUID = 1L;
    private final ReconciliationStatistic reconciliationStatistic;
    /**
     * Not final because aggregateInstances may move it forward and markCanceled overwrites it.
     */
    private ReconStage reconStage;
    private final String reconId;
    private final String mappingName;
    private final Object reconHandlerParams;
    private TotalEntryValue totalSourceEntries;
    private TotalEntryValue totalLinkEntries;
    private TotalEntryValue totalTargetEntries;
    private final boolean isClustered;
    /**
     * Starts with just the creating node's id and grows as other nodes' states are aggregated in.
     */
    private final Set<String> nodesIds;
    /**
     * Never null after construction or readObject, so callers can iterate it without a check.
     */
    private List<SourcePageToken> sourcePageTokens;
    private final boolean persistAssociations;

    /**
     * Create {@link ReconProgressState} fresh instance
     *
     * @param reconStage              {@link ReconStage}
     * @param reconciliationStatistic {@link ReconciliationStatistic}
     * @param reconId                 the reconciliation id
     * @param mappingName             the mapping name
     * @param reconHandlerParams      the recon handler parameters as an {@link Object}
     * @param totalSourceEntries      total source entries
     * @param totalLinkEntries        total link entries
     * @param totalTargetEntries      total target entries
     * @param isClustered             whether the reconciliation is clustered
     * @param nodeId                  the id of the node holding this state
     * @param sourcePageToken         {@link SourcePageToken}, may be {@code null}
     * @param persistAssociations     whether associations are persisted
     */
    public ReconProgressState(final ReconStage reconStage, final ReconciliationStatistic reconciliationStatistic,
                              final String reconId, final String mappingName, final Object reconHandlerParams,
                              final TotalEntryValue totalSourceEntries, final TotalEntryValue totalLinkEntries,
                              final TotalEntryValue totalTargetEntries, final boolean isClustered,
                              final String nodeId, final SourcePageToken sourcePageToken,
                              final boolean persistAssociations) {
        this.reconciliationStatistic = reconciliationStatistic;
        this.reconStage = reconStage;
        this.reconId = reconId;
        this.mappingName = mappingName;
        this.reconHandlerParams = reconHandlerParams;
        this.totalSourceEntries = totalSourceEntries;
        this.totalLinkEntries = totalLinkEntries;
        this.totalTargetEntries = totalTargetEntries;
        this.isClustered = isClustered;
        this.nodesIds = new HashSet<>();
        this.nodesIds.add(nodeId);
        this.sourcePageTokens = new ArrayList<>();
        // A null token leaves the list empty rather than holding a null entry.
        Optional.ofNullable(sourcePageToken).ifPresent(this.sourcePageTokens::add);
        this.persistAssociations = persistAssociations;
    }

    /**
     * Invoked by the default de-serialization mechanism to complete the de-serialization process for this object,
     * and add an empty {@link SourcePageToken} list if field is missing.
     *
     * @param in The stream from which data is read in order to restore the object's state.
     * @throws IOException            Exception thrown if something goes wrong during the de-serialization process
     * @throws ClassNotFoundException Exception thrown if something goes wrong during the de-serialization process
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // A stream written before this field existed restores it as null; replacing it with an
        // empty list keeps getSourcePageTokens and aggregation working.
        if (null == sourcePageTokens) {
            sourcePageTokens = new ArrayList<>();
        }
    }

    /**
     * Aggregate one {@link Collection<ReconProgressState>} into this.
     *
     * @param instances the instances whose totals, node ids, page tokens and statistics are added to this one
     */
    void aggregateInstances(final Collection<ReconProgressState> instances) {
        // Statistics are gathered here and merged in one call after the loop, rather than one
        // instance at a time.
        final List<ReconciliationStatistic> stats = new ArrayList<>(instances.size());

        for (final ReconProgressState instance : instances) {
            stats.add(instance.reconciliationStatistic);
            // Keeps the furthest stage by enum order, so the aggregate reports the most advanced
            // stage seen on any node.
            if (reconStage.ordinal() < instance.reconStage.ordinal()) {
                this.reconStage = instance.reconStage;
            }

            // Totals are added into this state's own TotalEntryValue objects, so the instances
            // passed in are only read.
            this.totalSourceEntries.add(instance.totalSourceEntries);
            this.totalLinkEntries.add(instance.totalLinkEntries);
            this.totalTargetEntries.add(instance.totalTargetEntries);
            this.nodesIds.addAll(instance.nodesIds);
            // Tokens are appended without removing duplicates, so the same token from two
            // instances appears twice.
            this.sourcePageTokens.addAll(instance.getSourcePageTokens());
        }

        reconciliationStatistic.aggregateInstances(stats);
    }

    /**
     * Mark this progress state as canceled.
     *
     * @return this {@link ReconProgressState}
     */
    ReconProgressState markCanceled() {
        this.reconStage = ReconStage.COMPLETED_CANCELED;
        // Guards against ending the statistics twice when cancel follows a run that has already
        // finished.
        if (!reconciliationStatistic.hasEnded()) {
            reconciliationStatistic.reconEnd();
        }
        return this;
    }

    ReconciliationStatistic getReconStats() {
        return reconciliationStatistic;
    }

    ReconStage getReconStage() {
        return reconStage;
    }

    TotalEntryValue getTotalSourceEntries() {
        return totalSourceEntries;
    }

    TotalEntryValue getTotalLinkEntries() {
        return totalLinkEntries;
    }

    TotalEntryValue getTotalTargetEntries() {
        return totalTargetEntries;
    }

    public String getReconId() {
        return reconId;
    }

    public String getMappingName() {
        return mappingName;
    }

    Object getReconHandlerParams() {
        return reconHandlerParams;
    }

    Set<String> getNodeIds() {
        return nodesIds;
    }

    List<SourcePageToken> getSourcePageTokens() {
        // Read-only view; changes go through aggregateInstances or the constructor.
        return Collections.unmodifiableList(sourcePageTokens);
    }

    public boolean isClustered() {
        return isClustered;
    }

    public boolean persistAssociations() {
        return persistAssociations;
    }

    @Override
    public int hashCode() {
        // Uses only stage, id and mapping, a subset of what equals compares, so equal objects
        // still hash alike.
        return (reconStage + reconId + mappingName).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ReconProgressState) {
            final ReconProgressState otherState = (ReconProgressState) other;

            // sourcePageTokens and persistAssociations are not compared, so states differing only
            // in those count as equal.
            return this.reconciliationStatistic.equals(otherState.reconciliationStatistic)
                    && Objects.equals(this.reconStage, otherState.reconStage)
                    && Objects.equals(this.isClustered, otherState.isClustered)
                    && Objects.equals(this.reconId, otherState.reconId)
                    && Objects.equals(this.mappingName, otherState.mappingName)
                    && Objects.equals(this.reconHandlerParams, otherState.reconHandlerParams)
                    && Objects.equals(this.totalSourceEntries, otherState.totalSourceEntries)
                    && Objects.equals(this.totalLinkEntries, otherState.totalLinkEntries)
                    && Objects.equals(this.totalTargetEntries, otherState.totalTargetEntries)
                    && Objects.equals(this.nodesIds, otherState.nodesIds);
        }

        return false;
    }
}
