/*
 * Reports recon thread pool figures as a read-only schema type: active threads, core, largest,
 * maximum and current pool sizes. The values sit in private fields read through annotated getters,
 * and no setter appears here. The largest pool size is a high-water mark, so it can exceed the
 * current pool size after the pool shrinks.
 */
package org.braledex.openidm.health.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Health Module Status Resource
 */
@Title("Recon Thread Pool Statistics")
public class ReconInfoResource {

    private int activeThreads;
    private int corePoolSize;
    private int largestPoolSize;
    private int maximumPoolSize;
    private int currentPoolSize;

    @Description("Count of active threads")
    @ReadOnly
    public int getActiveThreads() {
        return activeThreads;
    }

    @Description("Size of core thread pool")
    @ReadOnly
    public int getCorePoolSize() {
        return corePoolSize;
    }

    @Description("The largest pool size that has been reached")
    @ReadOnly
    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    @Description("The maximum configured pool size")
    @ReadOnly
    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    @Description("The current pool size")
    @ReadOnly
    public int getCurrentPoolSize() {
        return currentPoolSize;
    }
}
