/*
 * Describes one mapping entry of the mapping list for the API description, with every field
 * read-only: the mapping's name, its source and target object sets, and whether each set's route
 * is available.
 */
package org.braledex.openidm.sync.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * A sync mapping, as {@code sync/mappings} answers it (API description bean).
 */
@Title("Sync Mapping")
public class SyncMappingResource {

    @Description("The mapping's name")
    @ReadOnly
    public String name;

    @Description("The source object set, e.g. system/hr/account")
    @ReadOnly
    public String source;

    @Description("The target object set, e.g. managed/user")
    @ReadOnly
    public String target;

    /**
     * Source and target readiness are separate flags, so one side's route can be available while
     * the other's is not.
     */
    @Description("Whether the source object set's route is available")
    @ReadOnly
    public boolean sourceRouteReady;

    @Description("Whether the target object set's route is available")
    @ReadOnly
    public boolean targetRouteReady;
}
