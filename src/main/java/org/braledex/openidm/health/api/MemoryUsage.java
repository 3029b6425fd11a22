/*
 * Holds the four byte counts of one memory pool snapshot, exposed only through annotated getters
 * with no setters, so the schema presents every value as read-only.
 */
package org.braledex.openidm.health.api;

import org.braledex.api.annotations.Default;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Health Module Status Resource
 */
@Title("JVM Memory Usage")
public class MemoryUsage {

    private long init;
    private long used;
    private long committed;
    private long max;

    @Description("The initial size of memory in bytes")
    @ReadOnly
    public long getInit() {
        return init;
    }

    @Description("The amount of used memory in bytes")
    @ReadOnly
    public long getUsed() {
        return used;
    }

    @Description("The amount of committed memory in bytes")
    @ReadOnly
    public long getCommitted() {
        return committed;
    }

    /**
     * The annotation only advertises -1 as the schema default for this value; the Java field
     * itself starts at zero until it is set.
     */
    @Description("The maximum amount of memory in bytes")
    @Default("-1")
    @ReadOnly
    public long getMax() {
        return max;
    }
}
