/*
 * Defines the JSON shape of the terms-accepted response: _id and _rev for identity, plus a nested
 * required object that holds the acceptance details.
 */
package org.braledex.openidm.profile.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Representation for Profile Terms Accepted resource from swagger.
 *
 */
@Title("Terms and Conditions Accepted")
public class TermsAcceptedResource {
    @NotNull
    @Description("The full resource path of the object in question")
    @JsonProperty("_id")
    public String id;

    @NotNull
    @Description("The revision of the object in question")
    @JsonProperty("_rev")
    public String revision;

    /**
     * Serialized as a nested object whose schema comes from the inner TermsAccepted class.
     */
    @NotNull
    @Description("The terms and conditions acceptance details of the object in question")
    public TermsAccepted termsAccepted;

    /**
     * A non-static inner class used only as the nested schema type; its two required string fields
     * hold the acceptance date and the accepted terms version.
     */
    @Title("Terms Accepted")
    class TermsAccepted {
        @NotNull
        @Description("The date of acceptance")
        public String acceptDate;

        @NotNull
        @Description("The version accepted")
        public String termsVersion;
    }
}
