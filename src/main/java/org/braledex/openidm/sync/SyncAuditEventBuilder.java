/*
 * Supplies fresh sync audit event builders only through the static factory; the private
 * constructor blocks direct instantiation.
 */
package org.braledex.openidm.sync;

/**
 * Sync Audit Event Builder.
 *
 */
final class SyncAuditEventBuilder extends AbstractSyncAuditEventBuilder<SyncAuditEventBuilder> {

    static SyncAuditEventBuilder auditEventBuilder() {
        return new SyncAuditEventBuilder();
    }

    private SyncAuditEventBuilder() {
        super();
    }
}
