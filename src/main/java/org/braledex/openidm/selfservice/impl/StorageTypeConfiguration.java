/*
 * Registers an OSGi component under the "selfservice.config.amendment" configuration type whose
 * getConfig supplies the single JSON string "stateless" as the default token storage setting.
 */
package org.braledex.openidm.selfservice.impl;

import static org.braledex.json.JsonValue.json;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.osgi.component.propertytypes.ConfigurationType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Storagetype configuration component and service class.
 */
@ServiceVendor("Example Vendor")
@ServiceDescription("StorageType Configuration")
@ConfigurationType("selfservice.config.amendment")
@Component(name = StorageTypeConfiguration.PID)
public class StorageTypeConfiguration implements ConfigurationHolder {

    static final String PID = "org.braledex.openidm.selfservice.storagetype";
    /**
     * Key name "storage", package-private so it can be used within this package.
     */
    static final String TOKEN_STORAGE = "storage";
    private static final JsonValue DEFAULT_TOKEN_STORAGE = json("stateless");

    @Override
    public JsonValue getConfig() {
        // Returns the same shared JsonValue, built once at class load.
        return DEFAULT_TOKEN_STORAGE;
    }
}
