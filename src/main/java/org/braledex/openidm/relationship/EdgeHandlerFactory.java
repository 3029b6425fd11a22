/*
 * OSGi component that, for each relationship field of a managed object type, builds the edge
 * handling objects and publishes a REST provider for them. newEdgeHandler picks the collection or
 * the singleton variant according to whether the field is an array. It gives that variant a new
 * notifier, validator and temporal-constraints handler. It then registers the provider in the
 * bundle context under a router prefix built from the object type and the field name. All
 * collaborators are injected once through the activation constructor and are shared by every
 * handler the factory creates.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.braledex.openidm.relationship.impl.notify.EdgeToVertexNotifierFactory;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.util.DateUtil;
import org.braledex.util.Pair;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Creates the appropriate EdgeHandler for the given object type and relationship field according to
 * the arrayness & reverse-relationship-ness of the relationship field.
 */
@Component(name = EdgeHandlerFactory.NAME, service = EdgeHandlerFactory.class)
public class EdgeHandlerFactory {

    /**
     * Used as the component name in the annotation above.
     */
    final static String NAME = "org.braledex.openidm.relationship.edgehandlerfactory";

    private final IDMConnectionFactory connectionFactory;
    private final EdgeToVertexNotifierFactory edgeToVertexNotifierFactory;
    private final SchemaService schemaService;
    private final RelationshipModificationAudit relationshipModificationAudit;
    private final TemporalConstraintSchedulerUtils schedulerUtils;
    private final ContentFilteringSupport contentFilteringSupport;
    private final MetricsCollector metricsCollector;
    private final ConditionalGrantorContextPopulation grantorContextPopulation;
    private final BundleContext bundleContext;

    /**
     * Example: object type managed/user and field roles give the prefix
     * managed/user/{originResourceId}/roles, with the braced segment kept as a placeholder named
     * originResourceId.
     */
    private static String edgeUrlTemplate(ResourcePath objectType, SchemaField relationshipField) {
        return String.format("%s/{%s}/%s", objectType.toString(), "originResourceId", relationshipField.getName());
    }

    /**
     * The target filter selects the connection factory whose component.name is
     * org.braledex.openidm.relationship.proxy; the other references bind any matching service. The
     * bundle context is kept for registering providers.
     */
    @Activate
    public EdgeHandlerFactory(@Reference(
            target = "(component.name=org.braledex.openidm.relationship.proxy)") IDMConnectionFactory connectionFactory,
            @Reference EdgeToVertexNotifierFactory edgeToVertexNotifierFactory,
            @Reference SchemaService schemaService,
            @Reference RelationshipModificationAudit relationshipModificationAudit,
            @Reference TemporalConstraintSchedulerUtils schedulerUtils,
            @Reference ContentFilteringSupport contentFilteringSupport,
            @Reference MetricsCollector metricsCollector,
            @Reference ConditionalGrantorContextPopulation grantorContextPopulation,
            BundleContext bundleContext) {
        this.connectionFactory = connectionFactory;
        this.edgeToVertexNotifierFactory = edgeToVertexNotifierFactory;
        this.schemaService = schemaService;
        this.relationshipModificationAudit = relationshipModificationAudit;
        this.schedulerUtils = schedulerUtils;
        this.contentFilteringSupport = contentFilteringSupport;
        this.metricsCollector = metricsCollector;
        this.bundleContext = bundleContext;
        this.grantorContextPopulation = grantorContextPopulation;
    }
    /**
     * Create an EdgeHandler for the {@code objectType} and {@code relationshipField} and
     * register a {@code CollectionResourceProvider} or {@code RequestHandler} for it on the appropriate endpoint.
     *
     * @param objectPath the {@code objectType} that owns the {@code relationshipField}
     * @param relationshipField  the {@code relationshipField} that describes the relationship.
     *      May or may not define a reverse relationship.
     * @return a Pair containing the EdgeHandler that was created and the registration of the
     * {@code CollectionResourceProvider} or {@code RequestHandler} that provides REST access to it.
     */
    public Pair<EdgeHandler, ServiceRegistration<?>> newEdgeHandler(ResourcePath objectPath,
            SchemaField relationshipField) {
        // Array fields get the collection internals and a CollectionResourceProvider. Every other
        // field falls through to the singleton internals and a RequestHandler.
        if (relationshipField.isArray()) {
            // The notifier, validator and temporal-constraints handler are created new on each
            // call, while the connection factory, audit, metrics, schema and filtering services
            // are the shared injected ones.
            EdgeCollectionInternals edgeInternals = new EdgeCollectionInternals(
                    connectionFactory,
                    objectPath,
                    relationshipField,
                    edgeToVertexNotifierFactory.newEdgeToVertexNotifier(relationshipField, objectPath,
                            grantorContextPopulation),
                    newRelationshipValidator(relationshipField),
                    newEdgeTemporalConstraintsHandler(relationshipField),
                    relationshipModificationAudit,
                    metricsCollector,
                    schemaService,
                    contentFilteringSupport);
            // The REST provider and the returned handler wrap the same internals instance.
            CollectionRelationshipProvider provider = new CollectionRelationshipProvider(edgeInternals);
            // The returned registration is the handle needed to unregister the provider later.
            ServiceRegistration<CollectionResourceProvider> registration = bundleContext.registerService(
                    CollectionResourceProvider.class,
                    provider,
                    ComponentContextUtil.componentProperties("openidm.router.prefix",
                            edgeUrlTemplate(objectPath, relationshipField)));
            return Pair.of(newEdgeCollectionHandler(edgeInternals), registration);
        }

        // Uses the same collaborators as the array branch, wrapped as singleton internals.
        EdgeSingletonInternals edgeInternals = new EdgeSingletonInternals(
                connectionFactory,
                objectPath,
                relationshipField,
                edgeToVertexNotifierFactory.newEdgeToVertexNotifier(relationshipField, objectPath,
                        grantorContextPopulation),
                newRelationshipValidator(relationshipField),
                newEdgeTemporalConstraintsHandler(relationshipField),
                relationshipModificationAudit,
                metricsCollector, schemaService, contentFilteringSupport);
        SingletonRelationshipProvider provider = new SingletonRelationshipProvider(edgeInternals);
        ServiceRegistration<RequestHandler> registration = bundleContext.registerService(
                RequestHandler.class, provider,
                ComponentContextUtil.componentProperties("openidm.router.prefix",
                        edgeUrlTemplate(objectPath, relationshipField)));
        return Pair.of(newEdgeSingletonHandler(edgeInternals), registration);
    }

    /**
     * Fields whose grant temporal constraints are enforced get an active handler with a UTC date
     * utility and a scheduler chosen by whether the field has a reverse relationship. All other
     * fields get a no-op handler.
     */
    private TemporalConstraintsHandler newEdgeTemporalConstraintsHandler(SchemaField relationshipField) {
        return relationshipField.isRelationshipGrantTemporalConstraintsEnforced()
                ? new ActiveEdgeTemporalConstraintsHandler(relationshipField,
                        temporalConstraintsEnforcementScheduler(relationshipField),
                        DateUtil.withTimeZone("UTC"),
                        metricsCollector)
                : new NoOpTemporalConstraintsHandler();
    }

    private EdgeTemporalConstraintsEnforcementScheduler temporalConstraintsEnforcementScheduler(
            SchemaField relationshipField) {
        // Bidirectional fields use the bidirectional scheduler and one-way fields use the
        // unidirectional one. Both receive the injected scheduler utils.
        return relationshipField.hasReverseRelationship()
                ? new BidirectionalEdgeTemporalConstraintsEnforcementScheduler(schedulerUtils)
                : new UnidirectionalEdgeTemporalConstraintsEnforcementScheduler(schedulerUtils);
    }

    private EdgeHandler newEdgeCollectionHandler(
            EdgeCollectionInternals edgeInternals) {
        return new EdgeCollectionHandler(edgeInternals);
    }

    private EdgeHandler newEdgeSingletonHandler(
            EdgeSingletonInternals edgeInternals) {
        return new EdgeSingletonHandler(edgeInternals);
    }
    /**
     * Bidirectional fields get the reverse validator, which also receives the metrics collector
     * and schema service. One-way fields get the forward validator, which receives only the
     * connection factory and the field.
     */
    private RelationshipValidator newRelationshipValidator(SchemaField relationshipField) {
        if (relationshipField.hasReverseRelationship()) {
            return new ReverseRelationshipValidator(connectionFactory, relationshipField, metricsCollector,
                    schemaService);
        }
        return new ForwardRelationshipValidator(connectionFactory, relationshipField);
    }

}
