package org.braledex.openidm.quartz;

import java.util.Map;

import org.braledex.audit.events.AuditEvent;
import org.braledex.services.context.Context;

/**
 * A service that schedules run: registered with the {@code openidm.scheduler.invoke.service} property
 * ({@code @SchedulerInvokeService}) that a schedule's {@code invokeService} names.
 */
public interface ScheduledService {

    /** The key of the scheduled context that holds the schedule's {@code invokeContext}. */
    String INVOKE_CONTEXT = "scheduler.invokeContext";

    /**
     * Runs the service for a schedule that fired.
     *
     * @param context the context to run in
     * @param scheduledContext the scheduled context, holding {@link #INVOKE_CONTEXT}
     * @throws ExecutionException if the service failed
     */
    void execute(Context context, Map<String, Object> scheduledContext) throws ExecutionException;

    /**
     * Records the audit event of a run.
     *
     * @param context the context of the run
     * @param auditEvent the event
     * @throws ExecutionException if it could not be recorded
     */
    void auditScheduledService(Context context, AuditEvent auditEvent) throws ExecutionException;
}
