/*
 * Runs one firing of a Quartz schedule. It reads the schedule from the job data and finds the OSGi
 * ScheduledService whose invoke-service property matches. It runs that service under an internal
 * context with the schedule's invoke context, then gives it an audit event marked SUCCESSFUL or
 * FAILED. A failed run is logged and audited but not rethrown, while lookup and audit failures
 * become JobExecutionException. The service reference is released in every case. The NonConcurrent
 * subclass differs only by its Quartz annotation, which keeps runs of one job from overlapping.
 */
package org.braledex.openidm.scheduler;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.braledex.audit.events.AuditEvent;
import org.braledex.openidm.quartz.ExecutionException;
import org.braledex.openidm.quartz.ScheduledService;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Quartz job of a schedule: when it fires, the {@link ScheduledService} registered under the schedule's
 * {@code invokeService} name runs as the server, with the schedule's {@code invokeContext}, and then records the
 * run's audit event.
 */
public class SchedulerServiceJob implements Job {

    /** The job data key holding the schedule. */
    static final String CONFIG = "schedule.config";

    private static final Logger logger = LoggerFactory.getLogger(SchedulerServiceJob.class);

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        // The merged map holds the job's data overlaid by the trigger's data, so a schedule stored
        // on the trigger wins.
        final ScheduleConfig schedule = new ScheduleConfig(json(jobContext.getMergedJobDataMap().get(CONFIG)));
        final String jobName = jobContext.getJobDetail().getKey().getName();
        final BundleContext bundleContext = FrameworkUtil.getBundle(SchedulerServiceJob.class).getBundleContext();
        final Collection<ServiceReference<ScheduledService>> references;
        try {
            // Matches services by their openidm.scheduler.invoke.service property; a name that
            // breaks the filter syntax ends the run with a JobExecutionException.
            references = bundleContext.getServiceReferences(ScheduledService.class,
                    "(openidm.scheduler.invoke.service=" + schedule.getInvokeService() + ")");
        } catch (InvalidSyntaxException e) {
            throw new JobExecutionException("Schedule " + jobName + " names no valid service", e);
        }
        if (references.isEmpty()) {
            throw new JobExecutionException("Schedule " + jobName + ": no scheduled service "
                    + schedule.getInvokeService());
        }
        // When several services share the name, the one the framework lists first is the one that
        // runs.
        final ServiceReference<ScheduledService> reference = references.iterator().next();
        final ScheduledService service = bundleContext.getService(reference);
        try {
            final Context context = ContextUtil.createInternalContext();
            final Map<String, Object> scheduledContext = new HashMap<>();
            scheduledContext.put(ScheduledService.INVOKE_CONTEXT, schedule.getInvokeContext().getObject());
            logger.debug("Schedule {} runs {}", jobName, schedule.getInvokeService());
            String status = "SUCCESSFUL";
            try {
                // Only ExecutionException is caught here, so the audit below still runs after the
                // service fails.
                service.execute(context, scheduledContext);
            } catch (ExecutionException e) {
                status = "FAILED";
                logger.warn("Schedule {}: {} failed", jobName, schedule.getInvokeService(), e);
            }
            // The timestamp is the trigger's fire time in UTC, not the time the run finished.
            service.auditScheduledService(context, new AuditEvent(json(object(
                    field("eventName", "scheduler"),
                    field("timestamp", DateUtil.getDateUtil().formatDateTimeUTC(jobContext.getFireTime())),
                    field("userId", ContextUtil.INTERNAL_AUTHENTICATION_ID),
                    field("jobName", jobName),
                    field("invokeService", schedule.getInvokeService()),
                    field("status", status)))));
        } catch (ExecutionException e) {
            // Reached only by an ExecutionException thrown from the audit call.
            throw new JobExecutionException(e);
        } finally {
            // Releases the use taken by getService, even when the run or the audit throws.
            bundleContext.ungetService(reference);
        }
    }

    /** The job of a schedule whose runs may not overlap ({@code concurrentExecution} false). */
    @DisallowConcurrentExecution
    public static class NonConcurrent extends SchedulerServiceJob {
    }
}
