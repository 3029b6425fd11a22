package org.braledex.openidm.sync;

import java.util.HashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.script.ExecutableScript;
import org.braledex.services.context.Context;

/**
 * The failure, if any, of one association of a reconciliation: its message and detail, and what the
 * configured {@code exceptionProcessor} script makes of it.
 */
final class ReconAssociationExceptionState {
    private final SynchronizationException exception;
    private final ExecutableScript exceptionProcessor;

    private ReconAssociationExceptionState(SynchronizationException exception, ExecutableScript exceptionProcessor) {
        this.exception = exception;
        this.exceptionProcessor = exceptionProcessor;
    }

    static ReconAssociationExceptionState associationExceptionState(SynchronizationException exception,
            ExecutableScript exceptionProcessor) {
        return new ReconAssociationExceptionState(exception, exceptionProcessor);
    }

    /**
     * @return what the exception processor answers for the exception; {@code null} without an exception
     */
    JsonValue getProcessedExceptionState(Context context) {
        // Without an exception the processor script is not run at all.
        if (exception == null) {
            return null;
        }
        Map<String, Object> bindings = new HashMap<>();
        // The script sees the exception in its JSON form under the binding name "exception".
        bindings.put("exception", exception.toJsonValue().getObject());
        try {
            return JsonValue.json(exceptionProcessor.exec(bindings, context));
        } catch (Exception e) {
            // A failing script does not fail the caller; its message becomes the stored exception
            // state.
            return JsonValue.json(e.getMessage());
        }
    }

    String getExceptionMessage() {
        return exception == null ? null : exception.getMessage();
    }

    JsonValue getExceptionDetail() {
        if (exception == null) {
            return null;
        }
        Throwable cause = exception.getCause();
        // A ResourceException cause gives its own JSON form; any other cause falls back to the
        // exception's detail.
        return cause instanceof ResourceException ? ((ResourceException) cause).toJsonValue()
                : exception.getDetail();
    }
}
