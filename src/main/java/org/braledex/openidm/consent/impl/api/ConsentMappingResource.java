/*
 * Plain data holder for a mapping that needs user consent; only id and name carry @NotNull, so
 * bean validation rejects a resource lacking either.
 */
package org.braledex.openidm.consent.impl.api;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("Mapping Requiring Consent")
public class ConsentMappingResource {

    @NotNull
    @Description("Mapping Id")
    public String id;
    @NotNull
    @Description("Mapping name")
    public String name;
    @Description("Mapping display name")
    public String displayName;
    @Description("Mapping icon")
    public String icon;
    @Description("Access level")
    public String accessLevel;
    /**
     * Each entry names one mapped attribute and its display title.
     */
    @Description("Fields being shared")
    public List<ConsentMappingFieldResource> fields;
}
