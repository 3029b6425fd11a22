package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.audit.util.Status;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports logging of recon details to the audit log.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Recon Log support")
@Component(
        name = ReconLogSupport.PID,
        service = ReconLogSupport.class)
public class ReconLogSupport {
    static final String PID = "org.braledex.openidm.sync.recon.log";
    private final static Logger logger = LoggerFactory.getLogger(ReconLogSupport.class);

    /**
     * Taken from the component named org.braledex.openidm.router.internal, so every audit entry
     * this class writes goes through that router's connections.
     */
    private final ConnectionFactory connectionFactory;

    @Activate
    public ReconLogSupport(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                           final ConnectionFactory connectionFactory) {
        super();
        this.connectionFactory = connectionFactory;
    }

    /**
     * Log reconciliation start entry.
     *
     * @param reconContext the reconciliation context
     * @param context the request context
     * @throws SynchronizationException if the entry cannot be logged
     */
    void logReconStart(ReconciliationContext reconContext, Context context) throws SynchronizationException {
        // The first argument is null because a start entry is not tied to any single source or
        // target object.
        ReconAuditEventLogger reconStartEntry =
            new ReconAuditEventLogger(
                null,
                reconContext.getObjectMapping().getName(),
                context
            );

        reconStartEntry.setEntryType("start");
        reconStartEntry.setReconciliationServiceReconAction(reconContext.getReconAction());
        reconStartEntry.setReconId(reconContext.getReconId());
        // The cast assumes the request context chain holds a SecurityContext; the initiator shown
        // is whatever authentication id it carries.
        reconStartEntry.setMessage("Reconciliation initiated by "
                + ((SecurityContext) context.asContext(SecurityContext.class)).getAuthenticationId());
        // Any failure to write propagates as SynchronizationException, so the caller decides
        // whether a missing start entry stops the run.
        reconStartEntry.logEntry(connectionFactory, reconContext);
    }

    /**
     * Log successful reconciliation summary entry.
     *
     * @param reconContext the reconciliation context
     * @param context the request context
     * @throws SynchronizationException if the entry cannot be logged
     */
    void logReconEndSuccess(ReconciliationContext reconContext, Context context) throws SynchronizationException {
        logReconEnd(reconContext, context, Status.SUCCESS, "Reconciliation completed.");
    }

    /**
     * Log reconciliation failure summary entry.
     *
     * @param reconContext the reconciliation context
     * @param context the request context
     * @throws SynchronizationException if the entry cannot be logged
     */
    void logReconEndFailure(ReconciliationContext reconContext, Context context) throws SynchronizationException {
        logReconEnd(reconContext, context, Status.FAILURE, "Reconciliation failed.");
    }

    /**
     * Logs reconciliation summary.
     *
     * @param reconContext the reconciliation context
     * @param rootContext the request context
     * @param status the final status
     * @param loggerMessage the message prefix for the log output
     * @throws SynchronizationException if the entry cannot be logged
     */
    private void logReconEnd(ReconciliationContext reconContext, Context rootContext, Status status,
                             String loggerMessage) throws SynchronizationException {
        // Built fresh for each call, so success and failure summaries share no state with the
        // start entry.
        ReconAuditEventLogger reconAuditEvent = new ReconAuditEventLogger(null,
                reconContext.getObjectMapping().getName(), rootContext);

        reconAuditEvent.setEntryType("summary");
        reconAuditEvent.setReconciliationServiceReconAction(reconContext.getReconAction());
        reconAuditEvent.setStatus(status);
        reconAuditEvent.setReconId(reconContext.getReconId());

        // Computed once and used both as the audit message and in the info log line, so the two
        // always show the same summary text.
        String simpleSummary = reconContext.getStatistics().simpleSummary();
        reconAuditEvent.setMessage(simpleSummary);
        reconAuditEvent.setMessageDetail(JsonValue.json(reconContext.getSummary()));
        // On success the context's failure cause is passed as it stands, which may be null.
        reconAuditEvent.setException(reconContext.getFailureCause());

        // The audit entry is written before the info log; if logEntry throws, the info line is
        // never emitted.
        reconAuditEvent.logEntry(connectionFactory, reconContext);

        logger.info(loggerMessage + " " + simpleSummary);
    }
}
