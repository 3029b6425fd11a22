package org.braledex.openidm.sync;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.openidm.sync.impl.stats.ReconciliationStatistic;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Supports formatted run reports for Recon
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Run Reporting")
@Component(
        name = ReconRunReporting.PID,
        service = ReconRunReporting.class
)
public class ReconRunReporting {
    static final String PID = "org.braledex.openidm.recon.runreporting";

    /**
     * Return a summary of recon run status as a {@link Map<String, Object>}
     *
     * @param rc the recon context
     * @return {@link Map<String, Object>}
     */
    Map<String, Object> getSummary(final ReconciliationContext rc) {
        // A context holds at most one page token, sent as a one-element list or an empty one.
        return getSummary(rc.getStage(),
                rc.getStatistics(),
                rc.getTotalSourceEntries(),
                rc.getTotalLinkEntries(),
                rc.getTotalTargetEntries(),
                rc.getReconId(),
                rc.getMapping(),
                rc.getReconHandler().getReconParameters().getObject(),
                (null != rc.sourcePageToken) ? List.of(rc.sourcePageToken) : Collections.emptyList());
    }

    /**
     * Return a summary of recon run status as a {@link Map<String, Object>}
     *
     * @param state the recon progress state
     * @return {@link Map<String, Object>}
     */
    Map<String, Object> getSummary(final ReconProgressState state) {
        return getSummary(state.getReconStage(),
                state.getReconStats(),
                state.getTotalSourceEntries(),
                state.getTotalLinkEntries(),
                state.getTotalTargetEntries(),
                state.getReconId(),
                state.getMappingName(),
                state.getReconHandlerParams(),
                state.getSourcePageTokens());
    }

    /**
     * Return a summary of recon run status as a {@link Map<String, Object>}
     *
     * @param reconStage         {@link ReconStage}
     * @param stats              {@link ReconciliationStatistic}
     * @param totalSourceEntries {@link TotalEntryValue}
     * @param totalLinkEntries   {@link TotalEntryValue}
     * @param totalTargetEntries {@link TotalEntryValue}
     * @param reconId            the reconciliation id
     * @param mappingName        the mapping name
     * @param reconParams        the reconciliation parameters as an {@link Object}
     * @param sourcePageTokens   the {@link SourcePageToken}s of the run
     * @return {@link Map<String, Object>}
     */
    private Map<String, Object> getSummary(final ReconStage reconStage, final ReconciliationStatistic stats, final TotalEntryValue totalSourceEntries,
            final TotalEntryValue totalLinkEntries, final TotalEntryValue totalTargetEntries, final String reconId,
            final String mappingName, final Object reconParams,
            final List<SourcePageToken> sourcePageTokens) {
        // LinkedHashMap keeps the keys in insertion order, so the report's field order is fixed by
        // the order of these puts.
        final Map<String, Object> reconSummary = new LinkedHashMap<>();

        reconSummary.put("_id", reconId);
        reconSummary.put("mapping", mappingName);
        // "state" comes from the stage's own state mapping and "stage" is the enum name, so both
        // are reported.
        reconSummary.put("state", reconStage.getState());
        reconSummary.put("stage", reconStage.toString());
        reconSummary.put("stageDescription", reconStage.getDescription());
        reconSummary.put("progress", getProgress(stats, totalSourceEntries, totalLinkEntries, totalTargetEntries));
        reconSummary.put("situationSummary", stats.getSituationSummary());
        reconSummary.put("statusSummary", stats.getStatusSummary());
        reconSummary.put("durationSummary", stats.getDurationSummary());
        reconSummary.put("parameters", reconParams);
        reconSummary.put("started", stats.getStarted());
        reconSummary.put("ended", stats.getEnded());
        reconSummary.put("duration", stats.getDuration());
        reconSummary.put("sourceProcessedByNode", stats.getSourceProcessedByNode());
        // Each token is turned into a map so the report holds only maps, lists and plain values.
        reconSummary.put("sourcePageTokens", sourcePageTokens.stream().map(SourcePageToken::toMap).collect(Collectors.toList()));

        return reconSummary;
    }

    /**
     * Return progress counts statistics as a {@link Map<String, Object>}
     *
     * @param stats              {@link ReconciliationStatistic}
     * @param totalSourceEntries {@link TotalEntryValue}
     * @param totalLinkEntries   {@link TotalEntryValue}
     * @param totalTargetEntries {@link TotalEntryValue}
     * @return {@link Map<String, Object>}
     */
    private Map<String, Object> getProgress(final ReconciliationStatistic stats, final TotalEntryValue totalSourceEntries,
            final TotalEntryValue totalLinkEntries, final TotalEntryValue totalTargetEntries) {

        // Totals not yet known become "?" rather than a number, so "total" holds either a decimal
        // string or "?". For example, a set total of 120 shows "120".
        final String totalSourceEntriesStr = !totalSourceEntries.isSet() ? "?" : Integer.toString(totalSourceEntries.getTotal());
        final String totalTargetEntriesStr = !totalTargetEntries.isSet() ? "?" : Integer.toString(totalTargetEntries.getTotal());
        final String totalLinkEntriesStr = !totalLinkEntries.isSet() ? "?" : Integer.toString(totalLinkEntries.getTotal());

        final Map<String, Object> progressDetail = new LinkedHashMap<>();
        final Map<String, Object> sourceDetail = new LinkedHashMap<>();
        final Map<String, Object> sourceExisting = new LinkedHashMap<>();
        final Map<String, Object> targetDetail = new LinkedHashMap<>();
        final Map<String, Object> targetExisting = new LinkedHashMap<>();
        final Map<String, Object> linkDetail = new LinkedHashMap<>();
        final Map<String, Object> linkExisting = new LinkedHashMap<>();

        // Processed counts stay numbers while totals are strings, so the two differ in type within
        // the same "existing" map.
        sourceExisting.put("processed", stats.getSourceProcessed());
        sourceExisting.put("total", totalSourceEntriesStr);
        sourceDetail.put("existing", sourceExisting);

        progressDetail.put("source", sourceDetail);

        targetExisting.put("processed", stats.getTargetProcessed());
        targetExisting.put("total", totalTargetEntriesStr);
        targetDetail.put("existing", targetExisting);

        targetDetail.put("created", stats.getTargetCreated());
        targetDetail.put("unchanged", stats.getTargetUnchanged());
        targetDetail.put("updated", stats.getTargetUpdated());
        targetDetail.put("deleted", stats.getTargetDeleted());

        progressDetail.put("target", targetDetail);

        // Links report only processed, total and created; there are no updated or deleted counters
        // for them.
        linkExisting.put("processed", stats.getLinkProcessed());
        linkExisting.put("total", totalLinkEntriesStr);
        linkDetail.put("existing", linkExisting);

        linkDetail.put("created", stats.getLinkCreated());

        progressDetail.put("links", linkDetail);

        return progressDetail;
    }
}
