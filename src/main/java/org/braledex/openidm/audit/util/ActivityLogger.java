package org.braledex.openidm.audit.util;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.Instant;
import java.util.UUID;

import org.braledex.json.JsonPatch;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an activity audit event ({@code audit/activity}) for an operation on an object: who did it, the
 * request, the object, its state before and after, the changed fields and the outcome. A failure to write is
 * logged and never reaches the caller.
 */
@Component(name = "org.braledex.openidm.audit.util.ActivityLogger", service = ActivityLogger.class)
public class ActivityLogger {
    private static final Logger logger = LoggerFactory.getLogger(ActivityLogger.class);

    private final ConnectionFactory connectionFactory;

    @Activate
    public ActivityLogger(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Logs the activity.
     *
     * @param context the context of the request
     * @param request the request
     * @param message a description of the operation
     * @param objectId the path of the object
     * @param before the object before the operation, or null
     * @param after the object after the operation, or null
     * @param status the outcome
     */
    public void log(Context context, Request request, String message, String objectId, JsonValue before,
            JsonValue after, Status status) {
        // userId is null when the context has no SecurityContext. changedFields needs both states,
        // so an event without a before or an after state records null there. Each event gets a new
        // random transactionId, so two events are never linked by it.
        JsonValue event = json(object(
                field("eventName", "activity"),
                field("timestamp", Instant.now().toString()),
                field("transactionId", UUID.randomUUID().toString()),
                field("userId", context.as(SecurityContext.class)
                        .map(SecurityContext::getAuthenticationId).orElse(null)),
                field("operation", request.getRequestType().toString()),
                field("message", message),
                field("objectId", objectId),
                field("before", before == null ? null : before.getObject()),
                field("after", after == null ? null : after.getObject()),
                field("changedFields", before == null || after == null ? null
                        : JsonPatch.diff(before, after).asList()),
                field("status", status.name())));
        // The write is synchronous, so the caller waits for the repository. audit/activity is a
        // single-topic path, which AuditService accepts, and the timestamp is already set, so
        // AuditService does not add one.
        try {
            connectionFactory.getConnection().create(context, Requests.newCreateRequest("audit/activity", event));
        } catch (ResourceException | RuntimeException e) {
            // The trailing exception is logged with its stack trace, and the method then returns
            // normally.
            logger.warn("Failed to write the activity audit event of {} {}", message, objectId, e);
        }
    }
}
