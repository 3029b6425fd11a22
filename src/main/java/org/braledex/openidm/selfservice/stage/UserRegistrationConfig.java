package org.braledex.openidm.selfservice.stage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Configuration of the {@link UserRegistrationStage}: where the registered users are created.
 */
public final class UserRegistrationConfig {

    private final String identityServiceUrl;

    /**
     * Creates the configuration.
     *
     * @param identityServiceUrl the collection of the users, such as {@code managed/user}
     */
    @JsonCreator
    public UserRegistrationConfig(@JsonProperty("identityServiceUrl") String identityServiceUrl) {
        // Not checked. A configuration without identityServiceUrl yields null here.
        this.identityServiceUrl = identityServiceUrl;
    }

    public String getIdentityServiceUrl() {
        return identityServiceUrl;
    }
}
