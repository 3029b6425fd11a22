/*
 * Chooses and builds the EdgeToVertexNotifier for one relationship field from two schema flags:
 * whether the origin side is self-notified, and whether the referenced side has any notified
 * resource collection paths. The referenced side is considered only when the field has a reverse
 * relationship; without one, the result is either an origin-only notifier or a no-op. Each
 * notifier built here gets its own EdgeToVertexActionDispatch, wrapping the single connection
 * factory injected when the component is activated. The chosen type is logged at debug level so
 * the wiring can be checked per field.
 */
package org.braledex.openidm.relationship.impl.notify;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.EdgeToVertexActionDispatch;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances of {@link EdgeToVertexNotifier}.
 */
@Component(
        name = EdgeToVertexNotifierFactory.NAME,
        service = EdgeToVertexNotifierFactory.class)
public class EdgeToVertexNotifierFactory {

    static final String NAME =
            "org.braledex.openidm.relationship.edgevertexnotifierfactory";

    private static final Logger logger = LoggerFactory.getLogger(EdgeToVertexNotifierFactory.class);

    private final IDMConnectionFactory connectionFactory;

    /**
     * Constructs an instance.
     *
     * @param connectionFactory Used to dispatch actions to vertexes.
     */
    @Activate
    public EdgeToVertexNotifierFactory(
            @Reference(target = "(component.name=org.braledex.openidm.relationship.proxy)")
                    IDMConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Constructs the implementation of {@link EdgeToVertexNotifier} based on properties of the given
     * {@link SchemaField}.
     *
     * @param relationshipField The relationship field from where to extract the information required for constructing
     *                          the implementation of {@link EdgeToVertexNotifier}.
     * @param managedObjectType The type of managed object.
     * @param grantorContextPopulation Populates the context with the information necessary to determine if a
     *                                 dispatch call will succeed, or get blocked by authorization.
     * @return An implementation of {@link EdgeToVertexNotifier}.
     */
    public EdgeToVertexNotifier newEdgeToVertexNotifier(
            SchemaField relationshipField,
            ResourcePath managedObjectType,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        // Both flags are computed up front. Origin notification comes straight from
        // isSelfNotified, and referenced notification is true whenever the field lists at least
        // one notified collection path.
        boolean isOriginVertexNotified = isOriginVertexNotified(relationshipField);
        boolean isReferencedVertexNotified = isReferencedVertexNotified(relationshipField);

        // The referenced notifiers write to getReversePropertyName, so a referenced vertex is only
        // a candidate when the field has a reverse relationship.
        if (relationshipField.hasReverseRelationship()) {
            if (isOriginVertexNotified && isReferencedVertexNotified) {
                logVertexSignallerType(OriginAndReferencedVertexNotifier.class.getName(),
                        relationshipField.getName(), managedObjectType);
                // Notified collection paths decide whether to build this notifier. The paths
                // it filters dispatches by come from getNotifiedResourceCollectionPaths.
                return new OriginAndReferencedVertexNotifier(
                        edgeToVertexActionDispatch(connectionFactory),
                        relationshipField,
                        relationshipField.getNotifiedResourceCollectionPaths(),
                        grantorContextPopulation);
            } else if (!isOriginVertexNotified && isReferencedVertexNotified) {
                // Referenced-only case, for example isSelfNotified false with notified paths
                // listed. The same paths become the filter that the base class checks with
                // startsWith on each referenced vertex path.
                logVertexSignallerType(ReferencedVertexNotifier.class.getName(),
                        relationshipField.getName(), managedObjectType);
                return new ReferencedVertexNotifier(
                        edgeToVertexActionDispatch(connectionFactory),
                        relationshipField,
                        relationshipField.getNotifiedResourceCollectionPaths(),
                        grantorContextPopulation);
            } else if (isOriginVertexNotified && !isReferencedVertexNotified) {
                logVertexSignallerType(OriginVertexNotifier.class.getName(),
                        relationshipField.getName(), managedObjectType);
                // This notifier uses the base constructor that supplies an empty path list, which
                // it does not need because it only ever targets the origin vertex.
                return new OriginVertexNotifier(
                        edgeToVertexActionDispatch(connectionFactory),
                        relationshipField,
                        grantorContextPopulation);
            } else {
                // Reached when the field is not self-notified and lists no notified paths, so
                // neither vertex has anything to receive.
                logVertexSignallerType(NoOpVertexNotifier.class.getName(),
                        relationshipField.getName(),
                        managedObjectType);
                return new NoOpVertexNotifier();
            }
        } else {
            // Without a reverse relationship the notified collection paths are ignored. For
            // example, isSelfNotified false with a non-empty path list still yields a
            // NoOpVertexNotifier.
            if (isOriginVertexNotified) {
                logVertexSignallerType(OriginVertexNotifier.class.getName(),
                        relationshipField.getName(), managedObjectType);
                return new OriginVertexNotifier(
                        edgeToVertexActionDispatch(connectionFactory),
                        relationshipField,
                        grantorContextPopulation);
            } else {
                logVertexSignallerType(NoOpVertexNotifier.class.getName(),
                        relationshipField.getName(),
                        managedObjectType);
                return new NoOpVertexNotifier();
            }
        }
    }

    private void logVertexSignallerType(
            String signallerType,
            String relationshipFieldName,
            ResourcePath managedObjectType) {
        // The three values are passed as an Object array so that they fill the three {}
        // placeholders in order.
        logger.debug(
                "Created EdgeToVertexNotifier of type {} for relationship field {} of managed object {}.",
                new Object[]{
                        signallerType,
                        relationshipFieldName,
                        managedObjectType.toString()
                }
        );
    }

    private boolean isReferencedVertexNotified(SchemaField schemaField) {
        // An empty path collection means no referenced vertex could pass the base class's prefix
        // filter, so referenced notification is treated as off.
        return !schemaField.getNotifiedResourceCollectionPaths().isEmpty();
    }

    private boolean isOriginVertexNotified(SchemaField schemaField) {
        return schemaField.isSelfNotified();
    }

    private EdgeToVertexActionDispatch edgeToVertexActionDispatch(ConnectionFactory connectionFactory) {
        // A new dispatch object is made for each notifier, and none is shared between the
        // notifiers built here.
        return new EdgeToVertexActionDispatch(connectionFactory);
    }

}
