/*
 * Describes the JVM memory snapshot for a single node as a read-only schema type: the count of
 * objects awaiting finalization, plus one MemoryUsage block each for heap and non-heap memory.
 */
package org.braledex.openidm.health.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Health Module Status Resource
 */
@Title("JVM Memory Information")
public class MemoryInfoResource {

    @Description("Count of objects pending finalization")
    @ReadOnly
    public int objectPendingFinalization;

    @Description("Stats of heap memory usage of this single node")
    @ReadOnly
    public MemoryUsage heapMemoryUsage;

    @Description("Stats of non-heap memory usage of this single node")
    @ReadOnly
    public MemoryUsage nonHeapMemoryUsage;
}
