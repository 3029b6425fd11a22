/*
 * Decides whether a query that failed with a ServiceUnavailableException should be retried, and if
 * so blocks the calling thread for the delay before answering yes. The checks run in order: retry
 * settings present, cause is a connection-level connector failure, reconciliation not canceled.
 * Only then does it sleep and run the optional callback that lets the caller discard partial
 * results.
 */
package org.braledex.openidm.sync;

import java.util.Objects;

import org.braledex.json.resource.ServiceUnavailableException;
import org.identityconnectors.framework.common.exceptions.ConnectionBrokenException;
import org.identityconnectors.framework.common.exceptions.ConnectionFailedException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.impl.api.remote.RemoteWrappedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RetryHelper {

    private static final Logger logger = LoggerFactory.getLogger(RetryHelper.class);

    private RetryHelper() {}

    public static boolean canRetry(Integer retryDelaySeconds, int retryCount,
            ReconciliationContext reconContext, ServiceUnavailableException e, Callback clearResultsCallback)
            throws SynchronizationException {
        Objects.requireNonNull(e);

        // A null delay or a count of zero or less ends retrying; for example, retryCount 0 returns
        // false without sleeping.
        if (retryDelaySeconds == null || retryCount <= 0) {
            return false;
        }

        // only connection-related connector failures are retried
        final Throwable cause = e.getCause();
        if (!(cause instanceof ConnectorException)) {
            return false;
        } else if (cause instanceof RemoteWrappedException) {
            RemoteWrappedException wrapped = (RemoteWrappedException) cause;
            if (!wrapped.is(ConnectionBrokenException.class) && !wrapped.is(ConnectionFailedException.class)) {
                return false;
            }
        } else if (!(cause instanceof ConnectorIOException)) {
            return false;
        }

        if (reconContext != null) {
            // Checked before sleeping, so a canceled reconciliation does not wait out the delay
            // first.
            reconContext.checkCanceled();
        }

        try {
            logger.info("ICF service unavailable, so trying query again", cause);
            // Seconds become milliseconds; for example, a delay of 5 sleeps 5000 ms.
            Thread.sleep(retryDelaySeconds * 1000);
            // Runs after the sleep and before returning true, so the caller starts the retry
            // without results gathered by the failed attempt.
            if (clearResultsCallback != null) {
                clearResultsCallback.call();
            }
            return true;
        } catch (InterruptedException interruptedException) {
            // just stop
            Thread.currentThread().interrupt();
            // The interrupt flag is restored so code further up the stack still sees it, and the
            // retry is abandoned.
            return false;
        }
    }

    /**
     * Hook for the caller to clear what it collected before a retry.
     */
    interface Callback {
        void call();
    }

}
