/*
 * Keeps a registry of Schema services and answers lookups over it. Each schema is keyed by the
 * resource collection path it declares in its service properties. The OSGi runtime adds and
 * removes schemas through bindSchema and unbindSchema. After each change, every registered
 * listener whose predicate accepts the changed schema receives the full current list of schemas
 * that its predicate accepts. The schema map and the listener map are concurrent maps, shared
 * between the binding callbacks and the query methods.
 */
package org.braledex.openidm.schema.impl;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaListener;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Schema Service")
@Component(name = SchemaServiceImpl.NAME, configurationPolicy = ConfigurationPolicy.IGNORE)
public class SchemaServiceImpl implements SchemaService {

    static final String NAME = "org.braledex.openidm.schema";

    private static final Logger logger = LoggerFactory.getLogger(SchemaServiceImpl.class);

    /**
     * The key comes from the resourceCollection service property, not from the schema itself; a
     * second schema bound under the same path replaces the first.
     */
    private final Map<ResourcePath, Schema> schemas = new ConcurrentHashMap<>();
    /**
     * Each listener maps to the predicate that chooses which schemas it hears about; registering
     * the same listener again replaces its predicate.
     */
    private final Map<SchemaListener, Predicate<Schema>> schemaListeners = new ConcurrentHashMap<>();

    /**
     * Dynamic, multiple cardinality lets schemas come and go while the service runs, so the map
     * keeps changing after activation.
     */
    @VisibleForTesting
    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MULTIPLE
    )
    public void bindSchema(Schema schema, Map<String, Object> properties) {
        // A schema whose properties lack a String resourceCollection is neither stored nor
        // announced.
        getResourceCollectionFromProperties(properties).ifPresent(resourceCollection -> {
            schemas.put(resourceCollection, schema);
            // Listeners are called after the put, so the list they receive already contains the
            // new schema.
            schemaListeners.forEach(notifySchemaListeners(schema));
        });
    }

    void unbindSchema(Schema schema, Map<String, Object> properties) {
        getResourceCollectionFromProperties(properties).ifPresent(resourceCollection -> {
            // The two-argument remove drops the entry only if it still maps to this schema.
            // Unbinding a schema that was already replaced under the same path therefore keeps the
            // newer one, though listeners are still notified.
            schemas.remove(resourceCollection, schema);
            schemaListeners.forEach(notifySchemaListeners(schema));
        });
    }

    private BiConsumer<SchemaListener, Predicate<Schema>> notifySchemaListeners(Schema schema) {
        return (schemaListener, listenerPredicate) -> {
            // A listener hears of a change only if its predicate accepts the changed schema. It
            // then receives every stored schema its predicate accepts, not just the changed one.
            if (listenerPredicate.test(schema)) {
              schemaListener.notifySchemaChange(
                      schemas.values()
                              .stream()
                              .filter(listenerPredicate)
                              .collect(Collectors.toList())
              );
            }
        };
    }

    private Optional<ResourcePath> getResourceCollectionFromProperties(Map<String, Object> properties) {
        // For example, a property value "managed/user" becomes that ResourcePath; a non-String
        // value, or a missing key read as null, gives an empty result.
        Object resourceCollection = properties.get("resourceCollection");
        if (resourceCollection instanceof String) {
            return Optional.of(ResourcePath.resourcePath((String) resourceCollection));
        }

        return Optional.empty();
    }

    @Activate
    void activate(ComponentContext context) {
        logger.info("OpenIDM Schema Service is activated.");
    }

    @Deactivate
    void deactivate(ComponentContext context) {
        logger.info("OpenIDM Schema Service is deactivated.");
    }

    @Override
    public Optional<Schema> getSchema(ResourcePath resourceUrl) {
        // Unlike hasSchema, which checks only the exact key, this lookup is delegated to
        // SchemaUtil, with the map's get as its source.
        return SchemaUtil.retrieveByReverseResourcePathTraversal(resourceUrl, schemas::get);
    }

    @Override
    public boolean hasSchema(ResourcePath resourceUrl) {
        return schemas.containsKey(resourceUrl);
    }

    @Override
    public Iterable<Schema> getSchemas(Predicate<Schema> predicate) {
        // Builds a new list at call time, so later binds and unbinds do not change what the caller
        // holds.
        return schemas.values()
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    @Override
    public void registerSchemaListener(SchemaListener schemaListener, Predicate<Schema> predicate) {
        schemaListeners.put(schemaListener, predicate);
    }

    @Override
    public void unregisterSchemaListener(SchemaListener schemaListener) {
        schemaListeners.remove(schemaListener);
    }

}
