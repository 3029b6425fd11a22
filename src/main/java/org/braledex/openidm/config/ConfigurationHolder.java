package org.braledex.openidm.config;

import org.braledex.json.JsonValue;

/**
 * A service holding a piece of configuration for others to read. Each holder says what it holds with its
 * {@code openidm.configuration.type} property (see
 * {@link org.braledex.openidm.osgi.component.propertytypes.ConfigurationType}).
 */
public interface ConfigurationHolder {

    /**
     * Returns the configuration held.
     *
     * @return the configuration
     */
    JsonValue getConfig();
}
