/*
 * Describes the version details the server reports as a read-only API bean of three public
 * strings, with no logic of its own.
 */
package org.braledex.openidm.info.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * The software version of this server (API description bean).
 */
@Title("Version Information")
public class VersionInfoResource {

    @Description("The product version")
    @ReadOnly
    public String productVersion;

    @Description("The date the product was built")
    @ReadOnly
    public String productBuildDate;

    @Description("The source revision the product was built from")
    @ReadOnly
    public String productRevision;
}
