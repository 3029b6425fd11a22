package org.braledex.openidm.relationship;

/**
 * The actions an edge sends to the vertices it joins when it is created, deleted or updated, and the action a
 * vertex sends across its edges when its state changes. The constant names are the action names.
 */
public enum RelationshipNotificationAction {
    relationshipCreated("relationship-created"),
    relationshipDeleted("relationship-deleted"),
    relationshipUpdated("relationship-updated"),
    relationshipNotification("relationship-notification");

    /**
     * Used only for timing; requests are matched by the constant name, not by this tag.
     */
    private final String metricTag;

    RelationshipNotificationAction(String metricTag) {
        this.metricTag = metricTag;
    }

    /**
     * Returns the tag under which the handling of this action is timed.
     *
     * @return the metric tag
     */
    public String getMetricTag() {
        return metricTag;
    }

    /**
     * Tells whether the action name is one of these actions.
     *
     * @param action the action name of a request
     * @return whether it names a relationship notification action
     */
    public static boolean isRelationshipNotificationAction(String action) {
        for (RelationshipNotificationAction value : values()) {
            // Matches the constant name, such as relationshipCreated, case-sensitively; a tag like
            // relationship-created or a null action gives false.
            if (value.name().equals(action)) {
                return true;
            }
        }
        return false;
    }
}
