/*
 * Turns one required configuration into an ObjectMapping component instance. The constructor reads
 * the configuration as JSON and, when it is enabled, stores the factory pid under "name" and asks
 * the injected component factory for an instance carrying that name and the serialized JSON. A
 * disabled configuration creates no instance. Deactivation disposes the instance if one exists.
 * mappingTargetFilter builds an OSGi filter that matches the "name" property set here.
 */
package org.braledex.openidm.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Dictionary;
import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A container for a single {@link ObjectMapping}'s configuration.
 * <p>
 * When the configuration is enabled, an {@link ObjectMapping} component instance is created from it
 * and disposed again on deactivation.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Object Mapping Config")
@Component(
        name = ObjectMappingConfig.NAME,
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class ObjectMappingConfig {

    public static final String NAME = "org.braledex.openidm.mapping";
    /**
     * Component property, and JSON config key, that carries the mapping name.
     */
    static final String NAME_PROPERTY = "name";

    /**
     * Shared Jackson mapper used only to serialize the config back to a JSON string.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * One shared instance, thrown whenever activation finds no factory pid.
     */
    private static final ComponentException MISSING_FACTORY_PID_EXCEPTION =
            new ComponentException("Can't activate mapping config without factory pid");

    private final ComponentInstance<ObjectMapping> objectMappingComponentInstance;

    @Activate
    public ObjectMappingConfig(
            @Reference EnhancedConfig enhancedConfig,
            @Reference(target = "(component.factory=org.braledex.openidm.sync.objectmapping)")
                    ComponentFactory<ObjectMapping> objectMappingComponentFactory,
            ComponentContext componentContext) {
        final JsonValue config = enhancedConfig.getConfigurationAsJson(componentContext);
        // A missing "enabled" value counts as true.
        final boolean enabled = config.get("enabled").defaultTo(true).asBoolean();

        if (enabled) {
            // The factory pid becomes the mapping name. When none is available, activation fails
            // with the shared ComponentException.
            final String mappingName = Optional.ofNullable(enhancedConfig.getConfigurationFactoryPid(componentContext))
                    .orElseThrow(() -> MISSING_FACTORY_PID_EXCEPTION);

            // Store the factory pid as the mapping name in the config.
            config.put(NAME_PROPERTY, mappingName);
            // Kept so that deactivation can dispose this exact instance.
            objectMappingComponentInstance =
                    objectMappingComponentFactory.newInstance(mappingComponentProperties(mappingName, config));
        } else {
            // Null marks a disabled config, which the deactivate method skips.
            objectMappingComponentInstance = null;
        }
    }

    /**
     * Builds two properties: "name", and "jsonconfig" holding the whole config as a JSON string. A
     * serialization failure becomes a ComponentException that names the mapping.
     */
    static Dictionary<String, Object> mappingComponentProperties(String mappingName, JsonValue config) {
        try {
            return ComponentContextUtil.componentProperties(new Object[] { NAME_PROPERTY, mappingName,
                    "jsonconfig", mapper.writeValueAsString(config.getObject()) });
        } catch (JsonProcessingException e) {
            throw new ComponentException("Mapping config for '" + mappingName + "' is not valid JSON", e);
        }
    }

    @Deactivate
    void deactivate() {
        // Does nothing for a disabled config.
        Optional.ofNullable(objectMappingComponentInstance).ifPresent(ComponentInstance::dispose);
    }

    public static String mappingTargetFilter(String mappingName) {
        // No escaping is applied, so "accounts" gives "(name=accounts)".
        return "(" + NAME_PROPERTY + "=" + mappingName + ")";
    }

}
