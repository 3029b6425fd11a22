package org.braledex.openidm.secrets.impl;

import java.util.HashMap;
import java.util.Map;

import org.braledex.openidm.secrets.SecretsConfiguration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Default implementation of Secrets configuration.
 */
@Component( name = DefaultSecretsConfiguration.PID, service = { SecretsConfiguration.class, DefaultSecretsConfiguration.class })
public class DefaultSecretsConfiguration implements SecretsConfiguration {

    /** Component/service PID */
    static final String PID = "org.braledex.openidm.secrets.configuration";

    // Keyed by secret store name. Null until activate runs, so lookups or adds before activation
    // throw NullPointerException.
    private Map<String, SecretStoreConfiguration> configurations;

    /**
     * Activates the component.
     * @param context - The component context.
     */
    @Activate
    public void activate(ComponentContext context) {
        // Each activation starts with an empty map, dropping any configurations added before.
        configurations = new HashMap<>();
    }

    @Override
    public SecretStoreConfiguration getConfiguration(String secretStoreName) {
        // Returns null when no configuration was added for this name.
        return configurations.get(secretStoreName);
    }

    /**
     * Adds a configuration for the named secret store.<br>
     * @param keyStoreName - The name of the secret store.
     * @param configuration - The configuration for that secret store.
     */
    public void addConfiguration(String keyStoreName, SecretStoreConfiguration configuration) {
        // A second add under the same name replaces the earlier configuration.
        configurations.put(keyStoreName, configuration);
    }

}
