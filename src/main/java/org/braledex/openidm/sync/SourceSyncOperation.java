/*
 * Synchronizes one source object into a mapping's target. sync first assesses the situation: it
 * loads the source's link and takes the linked target, checks the source against validSource, runs
 * change detection on a confirmed pair, or correlates an unlinked source. It then takes the forced
 * action or the mapping's action for that situation, performs it through performAction and counts
 * the outcome. The protected hooks do nothing here; a reconciliation subclass can override them to
 * supply preloaded targets, skip correlation and keep statistics. sourceIdProcessed runs in a
 * finally block, so it fires whether the action succeeded or threw.
 */
package org.braledex.openidm.sync;

import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;

/**
 * Synchronizes one source object into the mapping's target: finds its link, or correlates a target, assesses
 * the situation and takes the action the mapping's policy names for it.
 */
public abstract class SourceSyncOperation extends SyncOperation {
    /**
     * The source before its change, passed to performAction as the old source.
     */
    private final JsonValue oldValue;
    private final Correlation correlation;
    private final boolean ignorePostAction;
    private final LinkService linkService;
    private final AssignmentProcessor assignmentProcessor;
    private final ChangeDetectionFactory changeDetectionFactory;
    private final OverrideAssignmentProcessor overrideAssignmentProcessor;
    private final ChangeIncorporation changeIncorporation;
    private final AccountPreservation accountPreservation;
    private final ApplicationReferenceProvider applicationReferenceProvider;
    /**
     * Set only when correlation matched more than one target; null otherwise.
     */
    private String ambiguousTargetIds;
    /**
     * When non-null, replaces the action the mapping's policy names for the situation found.
     */
    private ReconAction forcedAction;

    SourceSyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping, Context context,
            LinkAccess linkAccess, LazyObjectAccessor sourceObjectAccessor, LazyObjectAccessor targetObjectAccessor,
            JsonValue oldValue, Correlation correlation, boolean ignorePostAction, String reconId,
            LinkService linkService, DurationTimer durationTimer, MetricsCollector metricsCollector,
            AssignmentProcessor assignmentProcessor, ChangeDetectionFactory changeDetectionFactory,
            OverrideAssignmentProcessor overrideAssignmentProcessor, ChangeIncorporation changeIncorporation,
            AccountPreservation accountPreservation, ApplicationReferenceProvider applicationReferenceProvider) {
        super(connectionFactory, objectMapping, context, linkAccess, sourceObjectAccessor, targetObjectAccessor,
                reconId, durationTimer, metricsCollector);
        this.oldValue = oldValue;
        this.correlation = correlation;
        this.ignorePostAction = ignorePostAction;
        this.linkService = linkService;
        this.assignmentProcessor = assignmentProcessor;
        this.changeDetectionFactory = changeDetectionFactory;
        this.overrideAssignmentProcessor = overrideAssignmentProcessor;
        this.changeIncorporation = changeIncorporation;
        this.accountPreservation = accountPreservation;
        this.applicationReferenceProvider = applicationReferenceProvider;
    }

    /** Counts the processed source (in a reconciliation). */
    protected void sourceIdProcessed(boolean linkExisted) {
    }

    /** Records that the source is not valid for the mapping (in a reconciliation). */
    protected void registerSourceIdAsInvalid() {
    }

    /**
     * @return the target object as a reconciliation already queried it, or {@code null}
     */
    protected JsonValue getPreloadedTargetObject(String targetId) {
        // Nothing is preloaded by default, so setTargetFromLink falls back to a lazy load by id.
        return null;
    }

    protected boolean hasSourceObject() throws SynchronizationException {
        // May read the source through its lazy accessor the first time it is called.
        return getSourceObject() != null;
    }

    protected boolean hasTargetObject() throws SynchronizationException {
        return getTargetObject() != null;
    }

    /**
     * @return whether the target object set is known to be empty, so that correlation is skipped
     */
    protected boolean hadEmptyTargetObjectSet() {
        // False by default, so correlation always runs unless a subclass knows the target set is
        // empty.
        return false;
    }

    /**
     * The three counter hooks are no-ops here; sync calls them after performAction.
     */
    protected void incrementUpdatedStat() {
    }

    protected void incrementUnchangedStat() {
    }

    protected void incrementDeletedStat() {
    }

    /**
     * @return the ids of the targets an AMBIGUOUS correlation found, comma separated
     */
    String getAmbiguousTargetIds() {
        return ambiguousTargetIds;
    }

    /**
     * Takes the given action in the situation found, instead of the one the mapping's policy names.
     */
    void setForcedAction(ReconAction forcedAction) {
        this.forcedAction = forcedAction;
    }

    @Override
    JsonValue sync() throws SynchronizationException {
        // Stays false if assessment throws before the link is checked, so the finally block still
        // has a value to pass.
        boolean linkExisted = false;
        try {
            assessSituation();
            linkExisted = linkAccess.isLinkPresent();
            // The situation stays null only when the source is missing and no link exists; there
            // is nothing to do, and the answer carries a null situation and action with status
            // SUCCESS.
            if (situation == null) {
                return toJsonValue("SUCCESS");
            }
            action = forcedAction != null ? forcedAction : objectMapping.getAction(situation);
            // The source is null when it is missing, as in SOURCE_MISSING and LINK_ONLY, and
            // performAction is given that null.
            JsonValue source = hasSourceObject() ? getSourceObject() : null;
            Boolean updated = performAction(source, oldValue, assignmentProcessor);
            // performAction returns non-null only for UPDATE: true when the target was written,
            // false when the computed target equalled the old one. DELETE returns null and is
            // counted separately; other actions are not counted.
            if (updated != null) {
                if (updated) {
                    incrementUpdatedStat();
                } else {
                    incrementUnchangedStat();
                }
            } else if (action == ReconAction.DELETE) {
                incrementDeletedStat();
            }
            return toJsonValue("SUCCESS");
        } finally {
            // Runs even when assessment or the action throws, so every processed source is
            // reported.
            sourceIdProcessed(linkExisted);
        }
    }

    /**
     * Order matters: the link comes first because it fixes the target, then source presence, then
     * validity, and only then the unlinked cases. Example: a valid source with a link whose target
     * no longer loads gives MISSING.
     */
    private void assessSituation() throws SynchronizationException {
        final String linkQualifier = getLinkQualifier();
        linkAccess.loadForSource(context, getSourceObjectId());
        if (linkAccess.isLinkPresent()) {
            setTargetFromLink();
        }
        // With no source and no link the situation is left null.
        if (!hasSourceObject()) {
            if (linkAccess.isLinkPresent()) {
                situation = hasTargetObject() ? Situation.SOURCE_MISSING : Situation.LINK_ONLY;
            }
            return;
        }
        // An invalid source is UNQUALIFIED when linked, since there is something to undo, and
        // SOURCE_IGNORED when not.
        if (!objectMapping.isValid("validSource", getSourceObject(), linkQualifier, context)) {
            registerSourceIdAsInvalid();
            situation = linkAccess.isLinkPresent() ? Situation.UNQUALIFIED : Situation.SOURCE_IGNORED;
        } else if (linkAccess.isLinkPresent()) {
            situation = hasTargetObject() ? Situation.CONFIRMED : Situation.MISSING;
            if (situation == Situation.CONFIRMED) {
                // Change detection can replace CONFIRMED with a change-sensitive situation.
                situation = changeDetectionFactory.getTargetChangedImpl(context, objectMapping, linkQualifier,
                        sourceObjectAccessor, targetObjectAccessor).assessChangeSensitiveSituation();
            }
        } else if (getTargetObjectId() != null) {
            situation = hasTargetObject() ? Situation.FOUND : Situation.ABSENT;
        } else {
            correlate(linkQualifier);
        }
    }

    /**
     * Uses a target that a reconciliation already queried, to avoid reading it again; otherwise
     * only the id is set and loading is deferred.
     */
    private void setTargetFromLink() {
        String targetId = linkAccess.getTargetId();
        JsonValue preloaded = getPreloadedTargetObject(targetId);
        if (preloaded != null) {
            setTargetObject(preloaded);
        } else {
            setTargetObjectId(targetId);
        }
    }

    private void correlate(String linkQualifier) throws SynchronizationException {
        // A target set known to be empty skips the correlation query and leads straight to ABSENT.
        List<JsonValue> found = hadEmptyTargetObjectSet() ? List.of()
                : correlation.correlate(context, getSourceObject(), linkQualifier);
        if (found.isEmpty()) {
            situation = Situation.ABSENT;
        } else if (found.size() == 1) {
            setTargetObject(found.get(0));
            // The source has no link of this type, so a link already held by the single matched
            // target belongs to another source and gives FOUND_ALREADY_LINKED.
            Link targetLink = linkService.getLinkForTarget(context, linkAccess.getLinkType(), linkQualifier,
                    getTargetObjectId()).getOrThrowIfInterrupted();
            situation = targetLink.isPresent() ? Situation.FOUND_ALREADY_LINKED : Situation.FOUND;
        } else {
            situation = Situation.AMBIGUOUS;
            // The matched ids are joined for reporting; targets a and b give "a,b".
            ambiguousTargetIds = found.stream().map(target -> target.get("_id").asString())
                    .collect(Collectors.joining(","));
        }
    }
}
