package org.braledex.openidm.sync;

/**
 * Where a managed object type keeps what was last synchronized to each mapping: the {@code lastSync} field, and
 * within it the field of the effective assignments.
 */
public class LastSyncConfig {
    private final String managedObjectResourceCollection;
    private final String lastSyncField;
    private final String effectiveAssignmentsField;

    /**
     * The names are stored exactly as given. Nothing is defaulted or checked here:
     * LastSyncConfigService applies the defaults.
     */
    public LastSyncConfig(String managedObjectResourceCollection, String lastSyncField,
            String effectiveAssignmentsField) {
        this.managedObjectResourceCollection = managedObjectResourceCollection;
        this.lastSyncField = lastSyncField;
        this.effectiveAssignmentsField = effectiveAssignmentsField;
    }

    public String getManagedObjectResourceCollection() {
        return managedObjectResourceCollection;
    }

    public String getLastSyncField() {
        return lastSyncField;
    }

    public String getEffectiveAssignmentsField() {
        return effectiveAssignmentsField;
    }
}
