/*
 * Turns the jsonconfig property of a component's or configuration's properties into a JsonValue
 * object. getConfigurationAsJson takes the properties from the component context and builds a name
 * for error messages with pidOf. It then hands both to getConfiguration. That method returns an
 * empty object when the content is absent or JSON null, wraps a map that is already in place,
 * parses JSON text, and rejects anything else with InvalidException.
 */
package org.braledex.openidm.config.enhanced;

import java.util.Collection;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.openidm.util.JsonUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;

/**
 * Reads configurations stored as JSON text in the property {@value #JSON_CONFIG_PROPERTY}, as the launcher and
 * the {@code config/*} service write them into ConfigAdmin.
 * <p>
 * No value of the configurations is encrypted by this server, so {@code decrypt} has nothing to reveal.
 */
@Component(name = JSONEnhancedConfig.NAME, configurationPolicy = ConfigurationPolicy.IGNORE, immediate = true)
public class JSONEnhancedConfig implements EnhancedConfig {

    /** The component name. */
    static final String NAME = "org.braledex.openidm.config.enhanced";

    @Override
    public JsonValue getConfigurationAsJson(ComponentContext context) {
        Dictionary<String, Object> properties = context.getProperties();
        // Encrypted values are always requested here; pidOf only supplies the name shown in error
        // messages.
        return getConfiguration(properties, pidOf(properties), true);
    }

    @Override
    public JsonValue getConfiguration(Dictionary<String, Object> properties, String pid, boolean decrypt) {
        // Null properties count as a missing property, so both give an empty object instead of an
        // exception.
        Object jsonConfig = properties != null ? properties.get(JSON_CONFIG_PROPERTY) : null;
        if (jsonConfig == null) {
            return new JsonValue(new LinkedHashMap<String, Object>());
        }
        // A map that is already stored is wrapped and copied rather than parsed.
        if (jsonConfig instanceof Map) {
            return new JsonValue(jsonConfig).copy();
        }
        if (!(jsonConfig instanceof String)) {
            throw new InvalidException("Configuration " + pid + " has a " + JSON_CONFIG_PROPERTY
                    + " property that is not JSON text but " + jsonConfig.getClass().getName());
        }
        JsonValue config;
        try {
            config = JsonUtil.parseStringified((String) jsonConfig);
        } catch (JsonException e) {
            throw new InvalidException("Configuration " + pid + " is not valid JSON: " + e.getMessage(), e);
        }
        // The text "null" parses to a null value, which counts as no configuration and gives an
        // empty object.
        if (config.isNull()) {
            return new JsonValue(new LinkedHashMap<String, Object>());
        }
        // Valid JSON that is not an object, such as [1,2] or 42, is rejected, and the message
        // quotes the raw text.
        if (!config.isMap()) {
            throw new InvalidException("Configuration " + pid + " must be a JSON object, not " + jsonConfig);
        }
        return config;
    }

    @Override
    public String getConfigurationFactoryPid(ComponentContext context) {
        // A missing property or a non-string value yields null.
        Object alias = context.getProperties().get(FACTORY_PID_PROPERTY);
        return alias instanceof String ? (String) alias : null;
    }

    /** The pid(s) of the component's configuration, for messages; its name when it has none. */
    private static String pidOf(Dictionary<String, Object> properties) {
        Object pid = properties.get("service.pid");
        if (pid instanceof String[]) {
            // An array or collection of pids is joined, so {a, b} becomes "a, b".
            pid = String.join(", ", (String[]) pid);
        } else if (pid instanceof Collection) {
            pid = String.join(", ", ((Collection<?>) pid).stream().map(String::valueOf).toArray(String[]::new));
        }
        // Without a service.pid the component name is used; String.valueOf turns a missing name
        // into "null".
        return pid != null ? pid.toString() : String.valueOf(properties.get("component.name"));
    }
}
