/*
 * Expands relationship references inside a resource's JSON by reading each referenced resource
 * through a privileged router connection and merging its content into the reference object.
 * process uses the relationship schema context to decide whether the field holds one reference or
 * an array of them. processSingleton or processCollection then writes the result into
 * augmentedResourceContent under the field name. Both rely on readFieldDataViaReference, which
 * builds repo/<collection>/<id> from _refResourceCollection and _refResourceId, decorates the
 * context with the target's schema when one exists, and times each read. A missing target yields
 * null, while other read failures are thrown as ResourceRuntimeException.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.openidm.relationship.impl.augmentation.FieldAugmentationFilter.AUGMENTATION_READ_VERTEX_ORIGIN_METRIC_NAME;
import static org.braledex.openidm.repo.util.RelationshipSchemaContextDecoration.addRelationshipSchemaContext;

import java.util.Map;
import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component implementation of the {@link AugmentationResponsibility} interface which fills in relationship
 * reference fields by reading the referenced resources from the repository.
 */
@Component(service = ReferenceReadingAugmentationResponsibility.class)
public class ReferenceReadingAugmentationResponsibility implements AugmentationResponsibility {

    private static final Logger logger = LoggerFactory.getLogger(ReferenceReadingAugmentationResponsibility.class);
    /**
     * This prefix is applied to every reference read, so reads go to the repository path of the
     * referenced collection.
     */
    private static final ResourcePath REPO_RESOURCE_PATH = resourcePath("repo");

    /**
     * The target filter binds this to the internal router's connection factory, and it is used
     * only to obtain privileged connections for reads.
     */
    private final IDMConnectionFactory connectionFactory;
    private final SchemaService schemaService;
    private final MetricsCollector metricsCollector;

    @Activate
    public ReferenceReadingAugmentationResponsibility(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory connectionFactory,
            @Reference SchemaService schemaService,
            @Reference MetricsCollector metricsCollector) {
            this.connectionFactory = connectionFactory;
            this.schemaService = schemaService;
            this.metricsCollector = metricsCollector;
    }

    /**
     * Augments the JSON provided with referenced data.
     * @param container The container with the reference
     * @param fieldName The name of the reference field
     * @param context A basic context with not information about the request or the schema field.
     * @param relationshipSchemaContext The relationship schema context; its parent is used to read the references
     * @param augmentedResourceContent The resource content to be augmented
     */
    @Override
    public void process(JsonValue container, String fieldName, Context context,
                        RelationshipSchemaContext relationshipSchemaContext, JsonValue augmentedResourceContent) {

        // A null context is rejected up front because both branches need its parent context for
        // the reads.
        Reject.ifNull(relationshipSchemaContext);

        if (relationshipSchemaContext.isSingleton(fieldName)) {
            processSingleton(container, fieldName, relationshipSchemaContext.getParent(), augmentedResourceContent);
        } else {
            processCollection(container, fieldName, relationshipSchemaContext.getParent(), augmentedResourceContent);
        }
    }

    private void processSingleton(JsonValue container, String fieldName, Context readReferenceContext, JsonValue augmentedResourceContent) {
        // A reference that already carries _id is taken as already expanded and is left unchanged,
        // with no read.
        if (!container.get("_id").isNull()) {
            logger.debug("Augmentation: Skipping field \"{}\" - \"{}\" found", fieldName, "_id");
            return;
        }

        JsonValue newFieldValue = readFieldDataViaReference(container, readReferenceContext);

        // This value is read only for the log messages.
        String refIdToRemove = container.get("_refResourceId").asString();

        if (null == newFieldValue) {
            // refId filtered from response, remove field
            logger.debug("Augmentation: Removing reference to filtered data for field \"{}\", ref=\"{}\"",
                    fieldName, refIdToRemove);
            // When the target could not be read, the field is set to null rather than keeping an
            // unresolved reference.
            augmentedResourceContent.put(fieldName, null);
        } else {
            // Add properties of this element
            logger.debug("Augmentation: Adding missing data for field \"{}\", ref=\"{}\"", fieldName, refIdToRemove);
            // The merged container itself becomes the field value, so any keys the read content
            // does not overwrite, such as the _ref keys, remain alongside the read properties.
            updateFieldWithNewValue(container, newFieldValue);
            augmentedResourceContent.put(fieldName, container);
        }
    }

    private void processCollection(JsonValue collection, String fieldName, Context readReferenceContext, JsonValue augmentedResourceContent) {
        // This fresh array replaces the field. Items are appended from several threads, so every
        // add holds its lock.
        final JsonValue updatedCollection = json(array());

        // Optimization, use the streams parallel option to try to distribute the read processing
        collection.stream().parallel().forEach(item -> {
            if (!item.get("_id").isNull()) {
                logger.debug("Augmentation: Skipping field \"{}\" - \"{}\" found", fieldName, "_id");
                synchronized (updatedCollection) {
                    updatedCollection.add(item);
                }
            } else {
                final String refIdToRead = item.get("_refResourceId").asString();
                JsonValue newFieldValue = readFieldDataViaReference(item, readReferenceContext);

                // Unreadable references are not added, so the array shrinks by one for each
                // missing target.
                if (null == newFieldValue) {
                    // refId filtered, remove field
                    logger.debug("Augmentation: Removing reference to filtered data for field \"{}\", ref=\"{}\"",
                            fieldName, refIdToRead);
                } else {
                    updateFieldWithNewValue(item, newFieldValue);
                    synchronized (updatedCollection) {
                        logger.debug("Augmentation: Adding missing data for field \"{}\", ref=\"{}\"",
                                fieldName, refIdToRead);
                        updatedCollection.add(item);
                    }
                }
            }
        });

        augmentedResourceContent.put(fieldName, updatedCollection);
    }

    private JsonValue readFieldDataViaReference(JsonValue container, Context context) {
        // Each lookup is timed separately. A null path short-circuits the Optional chain, so a
        // reference lacking a collection or an id is treated like a missing target.
        return metricsCollector.time(AUGMENTATION_READ_VERTEX_ORIGIN_METRIC_NAME, () ->
                Optional.ofNullable(determineResourcePath(container))
                        .map(Requests::newReadRequest)
                        .map(readRequest -> readWithExceptionHandling(readRequest, context))
                        .map(ResourceResponse::getContent)
                        .orElse(null));
    }

    private ResourcePath determineResourcePath(JsonValue container) {
        String path = container.get("_refResourceCollection").asString();
        String id = container.get("_refResourceId").asString();
        // Both parts are needed; for example, collection managed/user with id 42 gives
        // managed/user/42. If either value comes back null, there is nothing to read.
        return (null != path && null != id)
                ? resourcePath(path).child(id)
                : null;
    }

    private ResourceResponse readWithExceptionHandling(ReadRequest readRequest, Context context) {
        try {
            // The repo prefix is added only for the actual read, while the schema lookup below
            // uses the unprefixed path.
            final ReadRequest request = newReadRequest(REPO_RESOURCE_PATH.concat(readRequest.getResourcePathObject()));
            // When a schema exists for the target path, the context is decorated with it and with
            // the fields of the given read request. Otherwise the plain context is used.
            final Context decoratedContext = schemaService.getSchema(readRequest.getResourcePathObject()).map(schemaFragment ->
                    addRelationshipSchemaContext(context, schemaFragment, readRequest.getFields()))
                    .orElse(context);
            // The connection is obtained with the undecorated context, but the read itself runs
            // with the decorated one.
            return connectionFactory.getPrivilegedConnection(context).read(decoratedContext, request);
        } catch (NotFoundException nfe) {
            // Just return null when an object is not found.
        } catch (ResourceException e) {
            // Wrapping lets other failures propagate out of the Optional and stream lambdas as an
            // unchecked exception, ending the whole process call.
            throw new ResourceRuntimeException(e);
        }

        // This is reached only after a NotFoundException, and callers treat null as a filtered or
        // missing target.
        return null;
    }

    private void updateFieldWithNewValue(JsonValue field, JsonValue newFieldValue) {
        // Entries from the read content overwrite same-named keys in the reference's map, and keys
        // absent from the read content are kept.
        Map<String, Object> fieldMap = field.asMap();
        fieldMap.putAll(newFieldValue.asMap());
    }
}
