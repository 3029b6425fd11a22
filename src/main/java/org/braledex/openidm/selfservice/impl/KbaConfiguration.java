package org.braledex.openidm.selfservice.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

/**
 * Holds the KBA configuration ({@code conf/selfservice.kba.json}) as a {@link KbaConfig}, for the KBA hashing filter
 * and the security answer lockout manager.
 */
@Component(name = KbaConfiguration.PID, configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = KbaConfiguration.class)
public class KbaConfiguration {

    /**
     * Component name and configuration PID. Because of ConfigurationPolicy.REQUIRE, the component
     * is not activated until this configuration exists.
     */
    static final String PID = "org.braledex.openidm.selfservice.kba";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final KbaConfig kbaConfig;

    /**
     * Reads the configuration.
     *
     * @param enhancedConfig reads the component's JSON configuration
     * @param context the component context
     */
    @Activate
    public KbaConfiguration(@Reference EnhancedConfig enhancedConfig, ComponentContext context) {
        // A missing required field or an attempts limit without an attempts property fails in the
        // KbaConfig constructor. Jackson reports that as an exception, so activation fails.
        this.kbaConfig = OBJECT_MAPPER.convertValue(enhancedConfig.getConfigurationAsJson(context).getObject(),
                KbaConfig.class);
    }

    public KbaConfig getKbaConfig() {
        return kbaConfig;
    }
}
