package org.braledex.openidm.sync;

/**
 * The state of a source and target pair that a sync operation finds; a mapping's policies name the
 * action to take for each. The default action applies where the mapping names none.
 */
public enum Situation {
    /** Source, link and target are present. */
    CONFIRMED(ReconAction.UPDATE),
    /** Source present, no link, one target correlated. */
    FOUND(ReconAction.UPDATE),
    /** Source present, one target correlated, but that target is linked to another source. */
    FOUND_ALREADY_LINKED(ReconAction.EXCEPTION),
    /** Source present, no link, no target. */
    ABSENT(ReconAction.CREATE),
    /** Source present, no link, several targets correlated. */
    AMBIGUOUS(ReconAction.EXCEPTION),
    /** Source and link present, target missing. */
    MISSING(ReconAction.EXCEPTION),
    /** Link and target present, source missing. */
    SOURCE_MISSING(ReconAction.EXCEPTION),
    /** Source present but not valid for the mapping, no link. */
    SOURCE_IGNORED(ReconAction.IGNORE),
    /** Source not valid for the mapping, but a link or target exists. */
    UNQUALIFIED(ReconAction.DELETE),
    /** Target present without a source or link (target phase). */
    UNASSIGNED(ReconAction.EXCEPTION),
    /** Link present, source and target missing. */
    LINK_ONLY(ReconAction.EXCEPTION),
    /** Target not valid for the mapping (target phase). */
    TARGET_IGNORED(ReconAction.IGNORE),
    /** The target changed since the last sync and the source changed it too. */
    SOURCE_TARGET_CONFLICT(ReconAction.EXCEPTION),
    /** The target changed since the last sync. */
    TARGET_CHANGED(ReconAction.EXCEPTION);

    /**
     * Set once per constant and never null, since every constant passes one. Situations the sync
     * cannot settle by itself default to EXCEPTION; only ABSENT creates and only UNQUALIFIED
     * deletes by default.
     */
    private final ReconAction defaultAction;

    Situation(ReconAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    /**
     * @return the action taken when the mapping has no policy for this situation
     */
    public ReconAction getDefaultAction() {
        return defaultAction;
    }
}
