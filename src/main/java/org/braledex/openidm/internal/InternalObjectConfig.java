/*
 * Declarative-services component that activates only once configuration exists for its PID. On
 * activation and on each modification it asks the dynamically bound EnhancedConfig service to turn
 * the component context into JSON, and it serves that JSON through getConfig. The
 * config.holder.type property lets consumers pick out this holder.
 */
package org.braledex.openidm.internal;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Holder for enhanced internal objects configuration, modelled as a {@link JsonValue}.
 */
@Component(name = InternalObjectConfig.PID, configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = ConfigurationHolder.class, property = {
    Constants.SERVICE_VENDOR + "=BraleDex AS.",
    Constants.SERVICE_DESCRIPTION + "=OpenIDM internal objects configuration",
    "config.holder.type=" + InternalObjectConfig.INTERNAL_CONFIG
})
public class InternalObjectConfig implements ConfigurationHolder {

    // Component name, which declarative services also uses as the configuration PID that the
    // REQUIRE policy waits for.
    static final String PID = "org.braledex.openidm.internal";
    // Value of the config.holder.type service property advertised on registration.
    static final String INTERNAL_CONFIG = "internal.config";

    // The dynamic policy lets the bound service change while the component stays active, and
    // volatile makes each new binding visible to other threads.
    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile EnhancedConfig enhancedConfig;

    /** The parsed configuration. */
    private JsonValue config;

    @Activate
    @Modified
    void activate(ComponentContext context) {
        // Runs on both activation and modification, so config is replaced whenever the
        // configuration changes; enhancedConfig must already be bound here.
        this.config = enhancedConfig.getConfigurationAsJson(context);
    }

    @Override
    public JsonValue getConfig() {
        // Returns null until activate has run.
        return this.config;
    }

    /**
     * Binds the {@link EnhancedConfig} service.
     *
     * @param enhancedConfig {@link EnhancedConfig} service instance.
     */
    protected void bindEnhancedConfig(EnhancedConfig enhancedConfig) {
        this.enhancedConfig = enhancedConfig;
    }

    /**
     * Unbinds the {@link EnhancedConfig} service.
     *
     * @param config {@link EnhancedConfig} service instance to unbind.
     */
    protected void unbindEnhancedConfig(EnhancedConfig config) {
        // The identity check keeps a newer binding when an older service instance is unbound after
        // its replacement.
        if (this.enhancedConfig == config) {
            this.enhancedConfig = null;
        }
    }

}
