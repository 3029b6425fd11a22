/*
 * Looks up the lastSync settings of a managed object type by reading the managed objects
 * configuration through the internal router on each call, with no caching. Object sets outside the
 * managed/ prefix return empty without a read. A failed read, or no matching object type with a
 * lastSync map, also returns empty.
 */
package org.braledex.openidm.sync;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.util.ContextUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Finds the {@link LastSyncConfig} of a managed object set: the {@code lastSync} of its object type in the managed
 * objects' configuration ({@code config/managed}, {@code objects[].lastSync} with {@code lastSyncField} and
 * {@code effectiveAssignmentsField}). An object type without one has none.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM LastSync config service")
@Component(name = "org.braledex.openidm.sync.lastsyncconfig", service = LastSyncConfigService.class)
public class LastSyncConfigService {
    /**
     * Only object sets starting with this prefix are looked up, and the text after it is the
     * object type name.
     */
    private static final String MANAGED = "managed/";

    private final ConnectionFactory connectionFactory;

    @Activate
    public LastSyncConfigService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Optional<LastSyncConfig> getLastSyncConfig(String managedObjectSet) {
        // Example: "managed/user" goes on with type "user", while null or "system/ldap/account"
        // returns empty before any read.
        if (managedObjectSet == null || !managedObjectSet.startsWith(MANAGED)) {
            return Optional.empty();
        }
        JsonValue managed;
        try {
            // The configuration is read again on every call, so edits to it show on the next call;
            // any ResourceException, a missing configuration included, counts as no lastSync
            // config.
            managed = connectionFactory.getConnection().read(ContextUtil.createInternalContext(),
                    Requests.newReadRequest("config/managed")).getContent();
        } catch (ResourceException e) {
            return Optional.empty();
        }
        String type = managedObjectSet.substring(MANAGED.length());
        // A missing objects list counts as empty. The first object whose name matches and whose
        // lastSync is a map wins; a lastSync that is absent or not a map is skipped and the search
        // goes on.
        for (JsonValue object : managed.get("objects").defaultTo(java.util.List.of())) {
            JsonValue lastSync = object.get("lastSync");
            if (type.equals(object.get("name").asString()) && lastSync.isMap()) {
                // Each missing field name falls back to its default, "lastSync" or
                // "effectiveAssignments".
                return Optional.of(new LastSyncConfig(managedObjectSet,
                        lastSync.get("lastSyncField").defaultTo("lastSync").asString(),
                        lastSync.get("effectiveAssignmentsField").defaultTo("effectiveAssignments").asString()));
            }
        }
        return Optional.empty();
    }
}
