package org.braledex.openidm.sync;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Reads the connector configuration of a system object set ({@code system/<name>/<objecttype>}: the
 * configuration {@code config/provisioner.openicf/<name>}, {@code objectTypes.<objecttype>.properties}) and tells
 * which of its properties carry the given flags (e.g. {@code NOT_READABLE}, {@code NOT_UPDATEABLE}).
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Provisioner configuration provider")
@Component(name = "org.braledex.openidm.sync.provisionerconfigprovider", service = ProvisionerConfigProvider.class)
public class ProvisionerConfigProvider {
    private final ConnectionFactory connectionFactory;

    @Activate
    public ProvisionerConfigProvider(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * @param objectSet a system object set, {@code system/<name>/<objecttype>}
     * @param object an object of it (not read)
     * @param flags the flags looked for
     * @return the top-level properties of the object type that carry one of the flags
     */
    public Set<JsonPointer> provisionerPropertiesToIgnore(Context context, String objectSet, JsonValue object,
            List<String> flags) throws SynchronizationException {
        // A LinkedHashSet keeps the properties in configuration order and adds a property once
        // even when several of its flags match.
        Set<JsonPointer> ignored = new LinkedHashSet<>();
        String[] path = objectSet.split("/");
        // For example "system/ldap/account" gives ["system", "ldap", "account"], so
        // config/provisioner.openicf/ldap is read for object type account. A leading slash makes
        // path[0] empty, and anything beyond the third segment is ignored. Other object sets get
        // an empty set and nothing is read.
        if (path.length < 3 || !"system".equals(path[0])) {
            return ignored;
        }
        JsonValue properties;
        try {
            properties = connectionFactory.getConnection()
                    .read(context, Requests.newReadRequest("config/provisioner.openicf/" + path[1])).getContent()
                    .get("objectTypes").get(path[2]).get("properties");
        } catch (ResourceException e) {
            // Any read failure, not-found included, is reported as a SynchronizationException.
            throw new SynchronizationException("No connector configuration for " + objectSet, e);
        }
        for (String property : properties.keys()) {
            // A property without flags defaults to an empty list, so it is skipped.
            for (JsonValue flag : properties.get(property).get("flags").defaultTo(List.of())) {
                if (flags.contains(flag.asString())) {
                    // Each property name becomes a one-level pointer.
                    ignored.add(new JsonPointer(property));
                }
            }
        }
        return ignored;
    }

    public Promise<Set<JsonPointer>, ResourceException> provisionerPropertiesToIgnoreAsync(Context context,
            String objectSet, JsonValue object, List<String> flags) {
        try {
            // The configuration is read before the promise is returned, so the caller's thread
            // waits for it.
            return org.braledex.util.promise.Promises.newResultPromise(
                    provisionerPropertiesToIgnore(context, objectSet, object, flags));
        } catch (SynchronizationException e) {
            // A failure comes back as a rejected promise rather than being thrown.
            return e.asPromise();
        }
    }
}
