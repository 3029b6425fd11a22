package org.braledex.openidm.sync;

/**
 * {@code Link} status
 */
enum LinkStatus {
    /**
     * Link created as placeholder to identify if link needs to be created
     */
    INITIAL(false),

    /**
     * Linking is disabled for mapping
     */
    NO_LINKING(false),

    /**
     * Link status is {@code CREATED} if it is newly created as part of reconciliation.
     */
    CREATED(true),

    /**
     * Link status is {@code ABSENT} if created in memory without assistance of link service.
     */
    ABSENT(false),

    /**
     * Link status is {@code PRESENT} if retrieved by link service and already exists.
     */
    PRESENT(true),

    /**
     * Link status is {@code UPDATED} if it has been modified as part of reconciliation.
     */
    UPDATED(true),

    /**
     * Link status is {@code DELETED} if deleted by the internal routing service
     */
    DELETED(false);

    /**
     * This flag is true only for CREATED, PRESENT and UPDATED, the statuses that mean a stored
     * link currently exists. DELETED, ABSENT, INITIAL and NO_LINKING all report false.
     */
    private final boolean isLinkPresent;

    LinkStatus(final boolean present) {
        this.isLinkPresent = present;
    }

    boolean isLinkPresent() {
        return this.isLinkPresent;
    }
}
