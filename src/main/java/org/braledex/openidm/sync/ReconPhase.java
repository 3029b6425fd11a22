/*
 * Feeds the entries of a query iterator to a Recon on a fixed thread pool, in batches as large as
 * the pool. Each batch is awaited before the next is submitted, so at most feedSize entries are in
 * flight, and the first failure in a batch ends the phase. Cancellation is checked before each
 * entry is submitted. A shared counter drives the periodic progress-state update.
 */
package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.services.context.Context;

/**
 * Runs one phase of a reconciliation over the entries of a query: each entry goes to the phase's {@link Recon},
 * on {@code feedSize} threads. The run's progress state is updated every {@code progressStateUpdateInterval}
 * entries; a canceled run stops with an {@link InterruptedException}.
 */
class ReconPhase {
    private final Iterator<ResultEntry> entries;
    private final ReconciliationContext reconContext;
    private final Context context;
    private final Map<String, Map<String, Link>> allLinks;
    private final LocalSourcePhaseTargetIdRegistry targetIdRegistry;
    private final Recon recon;
    /**
     * Sets both the thread count and the batch size.
     */
    private int feedSize = 1;
    private int progressStateUpdateInterval = 100;

    ReconPhase(Iterator<ResultEntry> entries, ReconciliationContext reconContext, Context context,
            Map<String, Map<String, Link>> allLinks, LocalSourcePhaseTargetIdRegistry targetIdRegistry, Recon recon) {
        this.entries = entries;
        this.reconContext = reconContext;
        this.context = context;
        this.allLinks = allLinks;
        this.targetIdRegistry = targetIdRegistry;
        this.recon = recon;
    }

    void setFeedSize(int feedSize) {
        // Clamped to at least one because a fixed pool cannot have zero threads: 0 or -3 becomes
        // 1.
        this.feedSize = Math.max(1, feedSize);
    }

    void setProgressStateUpdateInterval(int progressStateUpdateInterval) {
        // Clamped to at least one because it is used as a modulus, and x % 0 throws
        // ArithmeticException.
        this.progressStateUpdateInterval = Math.max(1, progressStateUpdateInterval);
    }

    void execute() throws SynchronizationException, InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(feedSize);
        AtomicInteger processed = new AtomicInteger();
        try {
            List<Future<?>> batch = new ArrayList<>();
            while (entries.hasNext()) {
                // Checked only between submissions; tasks already submitted are not awaited but
                // left to the pool shutdown in the finally block.
                if (reconContext.isCanceled()) {
                    throw new InterruptedException("Reconciliation canceled: " + reconContext.getReconId());
                }
                ResultEntry entry = entries.next();
                batch.add(executor.submit(() -> {
                    // Pushed on the worker thread that runs the task, and popped in finally so it
                    // is removed even when recon throws.
                    ObjectSetContext.push(context);
                    try {
                        recon.recon(entry.getId(), entry.getValue(), reconContext, context, allLinks,
                                targetIdRegistry);
                    } finally {
                        ObjectSetContext.pop();
                    }
                    // Counts only entries whose recon returned normally. With an interval of 100
                    // the state is written after the 100th, 200th and so on, by whichever worker
                    // reaches that count.
                    if (processed.incrementAndGet() % progressStateUpdateInterval == 0) {
                        reconContext.updateReconProgressState();
                    }
                    return null;
                }));
                // Blocks until the whole batch is done: with feedSize 4, the fifth entry is not
                // taken from the iterator until the first four have finished.
                if (batch.size() >= feedSize) {
                    await(batch);
                }
            }
            // Waits for the last, partial batch, which may be empty.
            await(batch);
        } finally {
            // Interrupts anything still running when a failure or cancellation leaves early.
            executor.shutdownNow();
        }
    }

    /**
     * Waits in submission order and rethrows the first failure found: a SynchronizationException
     * as it is, any other cause wrapped in one. Later futures of the batch are not waited for. The
     * batch is cleared even then.
     */
    private static void await(List<Future<?>> batch) throws SynchronizationException, InterruptedException {
        try {
            for (Future<?> future : batch) {
                future.get();
            }
        } catch (ExecutionException e) {
            throw e.getCause() instanceof SynchronizationException ? (SynchronizationException) e.getCause()
                    : new SynchronizationException(e.getCause());
        } finally {
            batch.clear();
        }
    }
}
