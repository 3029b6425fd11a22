/*
 * Collects the fields of one entry of the recon audit topic through setters, then writes it with a
 * single create request on audit/recon. Callers set only what differs from the defaults, an entry
 * type of "entry" and a SUCCESS status, before calling logEntry. Any field left unset is sent as
 * null.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.audit.util.Status;
import org.braledex.services.context.Context;

/**
 * Writes one entry of the {@code recon} audit topic: the start or summary of a run, or what it did with an object.
 */
class ReconAuditEventLogger {
    private static final String RECON_AUDIT = "audit/recon";

    private final SyncOperation operation;
    private final String mappingName;
    private final Context context;
    private String entryType = "entry";
    private ReconciliationService.ReconAction reconAction;
    private String reconId;
    private String message;
    private JsonValue messageDetail;
    private Status status = Status.SUCCESS;
    private Exception exception;

    ReconAuditEventLogger(SyncOperation operation, String mappingName, Context context) {
        this.operation = operation;
        this.mappingName = mappingName;
        this.context = context;
    }

    void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    void setReconciliationServiceReconAction(ReconciliationService.ReconAction reconAction) {
        this.reconAction = reconAction;
    }

    void setReconId(String reconId) {
        this.reconId = reconId;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setMessageDetail(JsonValue messageDetail) {
        this.messageDetail = messageDetail;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    void setException(Exception exception) {
        this.exception = exception;
    }

    void logEntry(ConnectionFactory connectionFactory, ReconciliationContext reconContext)
            throws SynchronizationException {
        // Starts from the operation's own recon audit event when there is one, otherwise from a
        // bare recon event built from the context and reconId. Enums are written by name and the
        // exception by its toString, each null when unset.
        SyncAuditEventBuilder builder = (operation != null ? operation.auditEvent("recon")
                : SyncAuditEventBuilder.auditEventBuilder().event("recon", context, reconId))
                .field("entryType", entryType).field("reconId", reconId).field("mapping", mappingName)
                .field("reconAction", reconAction == null ? null : reconAction.name())
                .field("status", status == null ? null : status.name())
                .field("message", message)
                .field("messageDetail", messageDetail == null ? null : messageDetail.getObject())
                .field("exception", exception == null ? null : exception.toString());
        // A failed write comes back as a SynchronizationException that carries the resource
        // failure; the caller decides what it stops, and ReconWorker only logs it.
        try {
            connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest(RECON_AUDIT, builder.toEvent().getValue()));
        } catch (ResourceException e) {
            throw new SynchronizationException("Failed to log the reconciliation audit entry", e);
        }
    }
}
