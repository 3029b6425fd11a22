package org.braledex.openidm.config.enhanced;

import java.util.Dictionary;

import org.braledex.json.JsonValue;
import org.osgi.service.component.ComponentContext;

/**
 * Reads a component's configuration as JSON. The configuration service stores each configuration as a JSON string
 * in the property {@value #JSON_CONFIG_PROPERTY}; a factory configuration also carries its alias in
 * {@value #FACTORY_PID_PROPERTY}.
 */
public interface EnhancedConfig {

    /** The configuration property holding the configuration as a JSON string. */
    String JSON_CONFIG_PROPERTY = "jsonconfig";

    /** The configuration property holding the alias of a factory configuration, such as {@code mydb}. */
    String FACTORY_PID_PROPERTY = "config.factory-pid";

    /**
     * Returns the component's configuration, with its secrets revealed.
     *
     * @param context the component context
     * @return the configuration, an empty object when the component has none
     * @throws InvalidException if the configuration is not valid JSON
     */
    JsonValue getConfigurationAsJson(ComponentContext context);

    /**
     * Returns the configuration held in the properties of a configuration or a service.
     *
     * @param properties the properties
     * @param pid the persistent identifier, used in messages
     * @param decrypt whether to reveal encrypted values
     * @return the configuration, an empty object when the properties hold none
     * @throws InvalidException if the configuration is not valid JSON
     */
    JsonValue getConfiguration(Dictionary<String, Object> properties, String pid, boolean decrypt);

    /**
     * Returns the alias of the component's factory configuration.
     *
     * @param context the component context
     * @return the alias, or null when the configuration is not a factory configuration
     */
    String getConfigurationFactoryPid(ComponentContext context);
}
