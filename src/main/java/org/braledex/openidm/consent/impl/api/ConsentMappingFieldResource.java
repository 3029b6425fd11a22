/*
 * Plain data holder for one shared attribute in a consent mapping; its annotations supply the API
 * schema title and descriptions.
 */
package org.braledex.openidm.consent.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("Consent Mapping Fields")
public class ConsentMappingFieldResource {

    @Description("Mapped attribute name")
    public String attribute;
    @Description("Attribute title")
    public String title;
}
