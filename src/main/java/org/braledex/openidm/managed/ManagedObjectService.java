/*
 * Builds and tears down the routed services for every entry in the managed configuration's objects
 * list. The constructor stores its references and then calls start. Modified calls stop and then
 * start, and deactivation calls stop. start keeps the configuration and passes each object to
 * startObject. startObject creates that object's schema instance, edge handlers, optional
 * virtual-property component, collection provider and router filters. Everything startObject
 * creates goes into one of three lists, and stop releases those lists; anything new created there
 * must also be added to a list, or it will outlive a reconfiguration.
 */
package org.braledex.openidm.managed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.meta.MetaBehavior;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.meta.impl.ObjectMetaBehavior;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.notification.NotificationSchemaAugmentor;
import org.braledex.openidm.osgi.component.propertytypes.ConfigurationType;
import org.braledex.openidm.relationship.EdgeHandler;
import org.braledex.openidm.relationship.EdgeHandlerFactory;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.ListBasedRelationshipDerivedVirtualPropertyConstitution;
import org.braledex.openidm.relationship.RelationshipDerivedVirtualPropertyConstitution;
import org.braledex.openidm.relationship.SignalPropagationCalculatorFactory;
import org.braledex.openidm.relationship.VertexStatePropagator;
import org.braledex.openidm.relationship.VertexTemporalConstraintsEnforcementScheduler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaValidationFilter;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.openidm.schema.StrictSchemaFilter;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.Pair;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;

import static org.braledex.openidm.osgi.ComponentContextUtil.componentProperties;

/**
 * The managed objects, from {@code conf/managed.json} ({@code config/managed}). For each of its {@code objects[]}
 * ({@code name}, JSON {@code schema}, scripts, {@code meta}, {@code notifications}) it registers:
 * <ul>
 * <li>a {@link ManagedObjectSet} routed at {@code managed/<name>};</li>
 * <li>its {@link Schema} with {@code resourceCollection}, augmented by the meta behaviour and, when the object asks
 * for notifications, by the {@link NotificationSchemaAugmentor};</li>
 * <li>its meta behaviour when it asks for meta;</li>
 * <li>the {@link SchemaValidationFilter} of its relationship values, and a {@link StrictSchemaFilter} when its
 * schema admits no other properties ({@code "additionalProperties": false}).</li>
 * </ul>
 * A change of the configuration registers them anew. The service holds the configuration for those who read it
 * ({@code openidm.configuration.type=managed.config}).
 */
@Component(name = ManagedObjectService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true,
        service = ConfigurationHolder.class)
@ConfigurationType("managed.config")
public class ManagedObjectService implements ConfigurationHolder {

    /**
     * Component name; with the REQUIRE configuration policy, the component activates only after
     * configuration exists for it.
     */
    static final String PID = "org.braledex.openidm.managed";
    /**
     * Root that each object's name is appended to; for example, the name user gives the route
     * managed/user.
     */
    private static final ResourcePath MANAGED = ResourcePath.valueOf("managed");
    private static final Logger logger = LoggerFactory.getLogger(ManagedObjectService.class);

    private final ConnectionFactory connectionFactory;
    private final ComponentFactory<Schema> schemaFactory;
    private final ScriptRegistry scriptRegistry;
    private final ContentFilteringSupport contentFilteringSupport;
    private final MetaService metaService;
    private final EnhancedConfig enhancedConfig;
    private final NotificationSchemaAugmentor notificationSchemaAugmentor;
    private final BundleContext bundleContext;
    /**
     * Services registered by startObject for every object: meta behaviours, edge handler services,
     * providers and filters. stop unregisters all of them together.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Schema component instances, one per started object. stop disposes them.
     */
    private final List<ComponentInstance<Schema>> schemas = new ArrayList<>();
    private final IDMConnectionFactory relationshipConnections;
    private final EdgeHandlerFactory edgeHandlerFactory;
    /**
     * Filled only for objects whose schema defines at least one virtual-property query config.
     * stop disposes them.
     */
    private final ComponentFactory<RelationshipDerivedVirtualPropertyConstitution> virtualPropertiesFactory;
    private final List<ComponentInstance<RelationshipDerivedVirtualPropertyConstitution>> virtualProperties =
            new ArrayList<>();
    private final SignalPropagationCalculatorFactory signalPropagationCalculatorFactory;
    private final ConditionalGrantorContextPopulation grantorContextPopulation;
    private final MetricsCollector metricsCollector;
    private final VertexTemporalConstraintsEnforcementScheduler temporalConstraintsScheduler;
    /**
     * Volatile because getConfig reads it without taking the lock that start holds when it
     * replaces the configuration.
     */
    private volatile JsonValue config;

    /**
     * Activation constructor. The notification augmentor is optional, so it may be null;
     * startObject checks for that. start must run last because startObject reads every field
     * assigned here.
     */
    @Activate
    public ManagedObjectService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory,
            @Reference(target = "(component.factory=org.braledex.openidm.internal.schema)")
            ComponentFactory<Schema> schemaFactory,
            @Reference ScriptRegistry scriptRegistry,
            @Reference ContentFilteringSupport contentFilteringSupport,
            @Reference MetaService metaService,
            @Reference EnhancedConfig enhancedConfig,
            @Reference(cardinality = ReferenceCardinality.OPTIONAL, policyOption = ReferencePolicyOption.GREEDY)
            NotificationSchemaAugmentor notificationSchemaAugmentor,
            @Reference(target = "(component.name=org.braledex.openidm.relationship.proxy)")
            IDMConnectionFactory relationshipConnections,
            @Reference EdgeHandlerFactory edgeHandlerFactory,
            @Reference(target = "(component.factory=" + ListBasedRelationshipDerivedVirtualPropertyConstitution.NAME + ")")
            ComponentFactory<RelationshipDerivedVirtualPropertyConstitution> virtualPropertiesFactory,
            @Reference SignalPropagationCalculatorFactory signalPropagationCalculatorFactory,
            @Reference ConditionalGrantorContextPopulation grantorContextPopulation,
            @Reference MetricsCollector metricsCollector,
            @Reference VertexTemporalConstraintsEnforcementScheduler temporalConstraintsScheduler,
            ComponentContext context) {
        this.temporalConstraintsScheduler = temporalConstraintsScheduler;
        this.signalPropagationCalculatorFactory = signalPropagationCalculatorFactory;
        this.grantorContextPopulation = grantorContextPopulation;
        this.metricsCollector = metricsCollector;
        this.relationshipConnections = relationshipConnections;
        this.edgeHandlerFactory = edgeHandlerFactory;
        this.virtualPropertiesFactory = virtualPropertiesFactory;
        this.connectionFactory = connectionFactory;
        this.schemaFactory = schemaFactory;
        this.scriptRegistry = scriptRegistry;
        this.contentFilteringSupport = contentFilteringSupport;
        this.metaService = metaService;
        this.enhancedConfig = enhancedConfig;
        this.notificationSchemaAugmentor = notificationSchemaAugmentor;
        this.bundleContext = context.getBundleContext();
        start(enhancedConfig.getConfigurationAsJson(context));
    }

    /**
     * Stop runs before start, so the previous registrations for the same router prefixes are gone
     * before new ones are made. Both methods are synchronized, so a reconfiguration cannot
     * interleave with another one.
     */
    @Modified
    synchronized void modified(ComponentContext context) {
        stop();
        start(enhancedConfig.getConfigurationAsJson(context));
    }

    /**
     * Also serves as deactivation. Providers and filters are unregistered before the schema
     * instances they hold are disposed. Clearing each list means a second call finds nothing to
     * release.
     */
    @Deactivate
    synchronized void stop() {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
        schemas.forEach(ComponentInstance::dispose);
        schemas.clear();
        virtualProperties.forEach(ComponentInstance::dispose);
        virtualProperties.clear();
    }

    @Override
    public JsonValue getConfig() {
        // Returns a copy, so callers cannot change the configuration this service holds.
        return config.copy();
    }

    private synchronized void start(JsonValue config) {
        this.config = config;
        // A missing objects key gives an empty list and no registrations. Each object starts
        // independently. A failure is logged and the loop moves on, but anything that object had
        // already registered stays in the lists until the next stop.
        for (JsonValue object : config.get("objects").defaultTo(List.of())) {
            try {
                startObject(object);
            } catch (JsonValueException | JsonProcessingException | ScriptException e) {
                logger.error("Managed object {} not started", object.get("name").asString(), e);
            }
        }
    }

    private void startObject(JsonValue object) throws JsonProcessingException, ScriptException {
        // required() throws JsonValueException when the name is missing; start catches it and no
        // part of the object is registered.
        final String name = object.get("name").required().asString();
        final ResourcePath path = MANAGED.child(name);
        // A meta behaviour is registered only when meta is a JSON object. Its resourceCollection
        // property is the object's route, such as managed/user.
        if (object.get("meta").isMap()) {
            registrations.add(bundleContext.registerService(MetaBehavior.class,
                    new ObjectMetaBehavior(connectionFactory, path, object.get("meta")),
                    componentProperties("resourceCollection", path.toString())));
        }
        // Works on a copy, so the augmentations below do not alter the schema inside the held
        // configuration that getConfig returns. A missing schema starts as an empty object.
        final JsonValue schemaConfig = object.get("schema").defaultTo(JsonValue.object()).copy();
        // The meta augmentation always runs, and it runs before any notification augmentation.
        metaService.getManagedObjectSchemaAugmentationBehaviorFor(path).augmentSchema(schemaConfig);
        // Notification properties are added only when an augmentor is bound and the object defines
        // the notification key.
        if (notificationSchemaAugmentor != null && object.isDefined(NotificationSchemaAugmentor.NOTIFICATION_CONFIG)) {
            notificationSchemaAugmentor.augmentSchema(object.get(NotificationSchemaAugmentor.NOTIFICATION_CONFIG),
                    schemaConfig);
        }
        // The augmented schema goes to the factory as a JSON string, so a serialization failure
        // throws JsonProcessingException before any instance exists.
        final ComponentInstance<Schema> instance = schemaFactory.newInstance(componentProperties(
                "resourceCollection", path.toString(),
                EnhancedConfig.JSON_CONFIG_PROPERTY, JsonUtil.writeValueAsString(schemaConfig),
                "allowsRelationshipCreation", true));
        // Recorded before anything below can fail, so stop disposes it even if a later step
        // throws.
        schemas.add(instance);
        final Schema schema = instance.getInstance();
        final Map<JsonPointer, EdgeHandler> edgeHandlers = new HashMap<>();
        // One edge handler for each relationship field, keyed by that field's pointer;
        // ManagedObjectSet uses the map to signal edges. Each handler's service registration is
        // kept so that stop can unregister it.
        for (Map.Entry<JsonPointer, SchemaField> field : schema.getRelationshipSchemaFields().entrySet()) {
            final Pair<EdgeHandler, ServiceRegistration<?>> edges = edgeHandlerFactory.newEdgeHandler(path,
                    field.getValue());
            edgeHandlers.put(field.getKey(), edges.getFirst());
            registrations.add(edges.getSecond());
        }
        // Maps the name of every field that defines a virtual-property query config to that
        // config, for example {"effectiveRoles": {...}}.
        final JsonValue queryConfig = JsonValue.json(JsonValue.object());
        schema.getFields().values().stream().filter(SchemaField::definesVirtualPropertyQueryConfig)
                .forEach(field -> queryConfig.put(field.getName(), field.getVirtualPropertyQueryConfig().getObject()));
        RelationshipDerivedVirtualPropertyConstitution derived = null;
        // With no such field, derived stays null, and ManagedObjectSet then skips computing
        // virtual properties.
        if (queryConfig.size() > 0) {
            final ComponentInstance<RelationshipDerivedVirtualPropertyConstitution> constitution =
                    virtualPropertiesFactory.newInstance(componentProperties("resourceCollection", path.toString(),
                            "relationshipDerivedVirtualPropertyQueryConfig", JsonUtil.writeValueAsString(queryConfig)));
            virtualProperties.add(constitution);
            derived = constitution.getInstance();
        }
        // The provider is routed at the object's own path. Its constructor loads the hook scripts
        // and can throw ScriptException. In that case start catches the exception and the object
        // gets no provider, but the edge handlers registered above remain.
        registrations.add(bundleContext.registerService(CollectionResourceProvider.class,
                new ManagedObjectSet(connectionFactory, contentFilteringSupport, metaService, scriptRegistry,
                        schema, object, relationshipConnections, edgeHandlers, derived,
                        new VertexStatePropagator(relationshipConnections, path,
                                SchemaUtil.getNotifiedRelationshipsState(schema),
                                signalPropagationCalculatorFactory.getSignalPropagationCalculator(),
                                grantorContextPopulation, metricsCollector), metricsCollector,
                        temporalConstraintsScheduler),
                componentProperties("openidm.router.prefix", path.toString())));
        registrations.add(bundleContext.registerService(Filter.class, new SchemaValidationFilter(schema),
                componentProperties("openidm.router.prefix", path + "/*")));
        // Only a literal false in the augmented schema adds the strict filter. A missing value,
        // true, or a schema value there adds nothing.
        if (Boolean.FALSE.equals(schemaConfig.get("additionalProperties").getObject())) {
            registrations.add(bundleContext.registerService(Filter.class, new StrictSchemaFilter(schema),
                    componentProperties("openidm.router.prefix", path + "/*")));
        }
    }
}
