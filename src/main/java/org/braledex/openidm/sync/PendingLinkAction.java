package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create and work with PendingLinkActionContexts.
 */
final class PendingLinkAction {

    private static final Logger logger = LoggerFactory.getLogger(PendingLinkAction.class);

    private PendingLinkAction() {
    }

    static PendingLinkActionContext createPendingActionContext(final Context context,
                                                               final ReconAction action,
                                                               final String mappingName,
                                                               final JsonValue sourceObject,
                                                               final String linkQualifier,
                                                               final String reconId,
                                                               final Situation situation
                                                               ) {
        return new PendingLinkActionContext(context, mappingName, sourceObject, reconId, situation, linkQualifier, action);
    }

    /**
     * If no PendingLinkActionContext is in the chain, nothing is cleared and only a debug message
     * is logged.
     */
    public static void clearPendingActionState(Context context) {
        context
                .as(PendingLinkActionContext.class)
                .ifPresentOrElse(
                        PendingLinkActionContext::clearPendingActionState,
                        () -> logger.debug("No PendingLinkActionContext in context chain!"));
    }

    /**
     * Indicate if an action has been performed; if an action was performed, it is not in a "pending" state,
     * otherwise the action was not performed and is in the "pending" state.
     * @param context the request context
     * @param action the command
     * @return true if the action has been performed
     */
    static boolean wasPerformed(Context context, ReconAction action) {
        // Only the nearest context in the chain whose pending action matches this action is
        // checked. A missing match counts as not performed.
        PendingLinkActionContext pendingLinkActionContext = getPendingActionContext(context, action);
        if (pendingLinkActionContext == null) {
            logger.debug("No PendingLinkActionContext found");
            return false;
        } else {
            // This re-check can only be true here, because the lookup already matched on the
            // action name.
            if (pendingLinkActionContext.getPendingAction().equals(action.toString())) {
                return !pendingLinkActionContext.isPending();
            } else {
                return false;
            }
        }
    }

    /**
     * Retrieve the PendingLinkActionContext with the provided action, or null
     *
     * @param context the request context
     * @param action the recon action of the target context
     * @return a pending action context, otherwise null
     */
    static PendingLinkActionContext getPendingActionContext(Context context, ReconAction action) {
        Context currentContext = context;
        // Walks up the chain past pending contexts created for other actions. It stops once no
        // PendingLinkActionContext remains above the current context, and then returns null.
        while (currentContext != null && currentContext.containsContext(PendingLinkActionContext.class)) {
            final PendingLinkActionContext pendingLinkActionContext = currentContext.asContext(PendingLinkActionContext.class);
            if (pendingLinkActionContext.getPendingAction().equals(action.toString())) {
                return pendingLinkActionContext;
            } else {
                currentContext = pendingLinkActionContext.getParent();
            }
        }
        return null;
    }
}
