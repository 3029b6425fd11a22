package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync Config Service
 *
 * Creates a mapping component instance for each mapping listed in the sync
 * configuration and disposes of them on deactivation.
 */
@Component(
        name = SyncConfig.NAME,
        immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
@ServiceVendor( "BraleDex AS." )
@ServiceDescription( "Sync Mapping Config" )
public class SyncConfig {
    static final String NAME = "org.braledex.openidm.sync";
    private static final Logger logger = LoggerFactory.getLogger(SyncConfig.class);

    // The mapping component instances created from the mappings in this sync configuration
    private final List<ComponentInstance<ObjectMapping>> objectMappingInstances = new ArrayList<>();

    /**
     * Runs once on activation: mapping instances are created here and disposed in deactivate.
     */
    @Activate
    public SyncConfig(@Reference EnhancedConfig enhancedConfig,
                      @Reference( target = "(component.factory=org.braledex.openidm.sync.objectmapping)")
                      ComponentFactory<ObjectMapping> objectMappingComponentFactory,
                      ComponentContext context) {
        String factoryPid = enhancedConfig.getConfigurationFactoryPid(context);
        JsonValue config = enhancedConfig.getConfigurationAsJson(context);

        // A factory configuration is rejected by throwing, so activation fails and no mappings are
        // created.
        if (factoryPid != null) {
            logger.error("Unable to process sync config with factoryPid - use mapping-pid.json instead");
            throw new ComponentException("Can't activate sync config with factory pid - use mapping-pid.json instead");
        }

        // Iterate through the set of mappings in the sync configuration and
        // create component instances.
        List<String> syncAfter = new ArrayList<>();
        // Mappings are created in list order, which fixes the syncAfter order.
        for (JsonValue mappingConfig : config.get("mappings").expect(List.class)) {
            try {
                String mappingName = mappingConfig.get("name").required().asString();

                // Each mapping gets the names of the mappings successfully
                // created before it as its syncAfter list.
                mappingConfig.put("syncAfter", Collections.unmodifiableList(syncAfter));

                objectMappingInstances.add(objectMappingComponentFactory.newInstance(ObjectMappingConfig.mappingComponentProperties(mappingName, mappingConfig)));
                // Added only after the instance was created, so a failed mapping never appears in
                // a later mapping's syncAfter.
                syncAfter.add(mappingName);
            } catch (Exception ex) {
                // A bad mapping is logged and skipped; the remaining mappings still load.
                logger.error("Failed to initialize mapping {}, {}",
                        mappingConfig.get("name").defaultTo(" with missing mapping name").asString(), ex.getMessage());
            }
        }
    }

    @Deactivate
    void deactivate() {
        // Disposes only the instances that were created successfully.
        objectMappingInstances.forEach(ComponentInstance::dispose);
    }
}
