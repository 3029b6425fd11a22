/*
 * Registers an OSGi component under the "selfservice.config.amendment" configuration type whose
 * getConfig supplies a fixed JSON default for snapshot tokens: a JWT with encryption, signing and
 * expiry settings.
 */
package org.braledex.openidm.selfservice.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.osgi.component.propertytypes.ConfigurationType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Snapshot Token configuration component and service class.
 */
@ServiceVendor("Example Vendor")
@ServiceDescription("SnapshotToken Configuration")
@ConfigurationType("selfservice.config.amendment")
@Component(name = SnapshotTokenConfiguration.PID)
public class SnapshotTokenConfiguration implements ConfigurationHolder {

    static final String PID = "org.braledex.openidm.selfservice.snapshottoken";
    static final String SNAPSHOT_TOKEN = "snapshotToken";

    /**
     * Built once when the class loads; tokenExpiry is the plain number 1800, with no unit stated
     * here.
     */
    private static final JsonValue DEFAULT_SNAPSHOT_TOKEN =
            json(object(
                    field("type", "jwt"),
                    field("jweAlgorithm", "RSAES_PKCS1_V1_5"),
                    field("encryptionMethod", "A128CBC_HS256"),
                    field("jwsAlgorithm", "HS256"),
                    field("tokenExpiry", 1800)
            ));

    @Override
    public JsonValue getConfig() {
        // Returns the same static instance on every call rather than a new object.
        return DEFAULT_SNAPSHOT_TOKEN;
    }
}
