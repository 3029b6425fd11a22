package org.braledex.openidm.internal;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.braledex.json.JsonValue;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * Holder for enhanced internal objects configuration, modelled as a {@link JsonValue}.
 */
@Component(name = InternalObjectConfig.PID, policy = ConfigurationPolicy.REQUIRE)
@Service
@Properties({
    @Property(name = Constants.SERVICE_VENDOR, value = "BraleDex AS."),
    @Property(name = Constants.SERVICE_DESCRIPTION, value = "OpenIDM internal objects configuration"),
    @Property(name = "config.holder.type", value = InternalObjectConfig.INTERNAL_CONFIG)
})
public class InternalObjectConfig implements ConfigurationHolder {

    // Component name under which configuration is required; with the REQUIRE policy the component
    // is not activated until configuration for this PID exists.
    static final String PID = "org.braledex.openidm.internal";
    static final String INTERNAL_CONFIG = "internal.config";

    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile EnhancedConfig enhancedConfig;

    /** The parsed configuration. */
    private JsonValue config;

    @Activate
    @Modified
    void activate(ComponentContext context) {
        // Runs on both activation and modification, so a configuration change replaces the whole
        // parsed value rather than merging into it. Relies on enhancedConfig being bound before
        // activation.
        this.config = enhancedConfig.getConfigurationAsJson(context);
    }

    @Override
    public JsonValue getConfig() {
        return this.config;
    }

    /**
     * Binds the {@link EnhancedConfig} service.
     *
     * @param enhancedConfig {@link EnhancedConfig} service instance.
     */
    protected void bindEnhancedConfig(EnhancedConfig enhancedConfig) {
        // The field is volatile because the reference is dynamic and may be rebound on another
        // thread while the component stays active.
        this.enhancedConfig = enhancedConfig;
    }

    /**
     * Unbinds the {@link EnhancedConfig} service.
     *
     * @param config {@link EnhancedConfig} service instance to unbind.
     */
    protected void unbindEnhancedConfig(EnhancedConfig config) {
        // Only clears the field when the departing service is the one currently held, so an unbind
        // arriving after a replacement bind does not drop the new service.
        if (this.enhancedConfig == config) {
            this.enhancedConfig = null;
        }
    }

}
