package org.braledex.openidm.sync;

/**
 * The action a mapping's policy takes for a situation.
 */
public enum ReconAction {
    CREATE, UPDATE, DELETE, LINK, UNLINK, EXCEPTION, IGNORE, REPORT, NOREPORT, ASYNC;

    /**
     * @return whether the action changes neither the target nor the link, and is only recorded
     */
    boolean isReportOnly() {
        // Every other action, EXCEPTION included, returns false.
        return this == IGNORE || this == REPORT || this == NOREPORT || this == ASYNC;
    }
}
