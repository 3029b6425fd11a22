package org.braledex.openidm.sync.failure;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.openidm.sync.SynchronizationException;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a mapping's failure handler from its {@code queuedSync} configuration: an event is retried
 * {@code maxRetries} times (default 0), then its {@code postRetryAction} runs: {@code "logged-ignore"} (the default)
 * logs the failure, {@code {"script": {...}}} runs the script with the bindings {@code failureCause} (the
 * failure's details) and {@code failureMessage}. A failing script leaves the event to be retried.
 */
@Component(service = SyncFailureHandlerFactory.class)
public class SyncFailureHandlerFactoryImpl implements SyncFailureHandlerFactory {
    private static final Logger logger = LoggerFactory.getLogger(SyncFailureHandlerFactoryImpl.class);

    @Override
    public SyncFailureHandler create(JsonValue queuedSyncConfig) {
        // With maxRetries 2, the first two failures of an event throw so it is retried, and the
        // third runs postRetryAction. With 0, the first failure runs it.
        final int maxRetries = queuedSyncConfig.get("maxRetries").defaultTo(0).asInteger();
        final JsonValue postRetryAction = queuedSyncConfig.get("postRetryAction").defaultTo("logged-ignore");
        // The tries made so far, per event id.
        final Map<String, Integer> retries = new ConcurrentHashMap<>();
        return (context, failure, cause) -> {
            // Atomic per event id: the first failure gives 1, and each later one adds 1.
            int tries = retries.merge(failure.getEventId(), 1, Integer::sum);
            if (tries <= maxRetries) {
                throw new SyncHandlerException("Retry " + tries + " of " + maxRetries + " for " + failure, cause);
            }
            postRetry(postRetryAction, context, failure, cause);
            // This is reached only when postRetry returns. After a failing script the count stays
            // above maxRetries, so the next failure runs postRetry again at once.
            retries.remove(failure.getEventId());
        };
    }

    private static void postRetry(JsonValue postRetryAction, Context context, SyncFailure failure,
            SynchronizationException cause) throws SyncHandlerException {
        // Any value without a script field, including the default string, is handled as
        // logged-ignore.
        if (!postRetryAction.isDefined("script")) {
            logger.warn("Queued synchronization failed, event dropped: {}", failure, cause);
            return;
        }
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("failureCause", failure.toMap());
        // This is null when the cause has no message.
        bindings.put("failureMessage", cause.getMessage());
        try {
            Scripts.newScript(postRetryAction.get("script"), "sync:postRetryAction").exec(bindings, context);
        } catch (ScriptException | RuntimeException e) {
            throw new SyncHandlerException("The postRetryAction script failed for " + failure, e);
        }
    }
}
