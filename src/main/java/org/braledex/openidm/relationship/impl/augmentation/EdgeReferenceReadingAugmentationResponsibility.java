package org.braledex.openidm.relationship.impl.augmentation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.repo.util.RelationshipSchemaContextDecoration;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements augmentation of JSON edge content with field data read from the referenced resource in the repository.
 * The edge is expected in process format; the collection and id of the referenced resource are entered in
 * _refResourceCollection and _refResourceId, and the augmentation is done in place on the actual edge state.
 *
 * @see OriginResourceContext
 */
@Component(service = EdgeReferenceReadingAugmentationResponsibility.class)
public class EdgeReferenceReadingAugmentationResponsibility
        implements EdgeAugmentationResponsibility {
    private static final Logger logger =
            LoggerFactory.getLogger(EdgeReferenceReadingAugmentationResponsibility.class);
    private static final ResourcePath REPO_RESOURCE_PATH = ResourcePath.resourcePath("repo");
    
    private final IDMConnectionFactory connectionFactory;
    private final SchemaService schemaService;
    
    @Activate
    public EdgeReferenceReadingAugmentationResponsibility(@Reference(
            target = "(component.name=org.braledex.openidm.router.internal)") final IDMConnectionFactory connectionFactory,
            @Reference final SchemaService schemaService) {
        this.connectionFactory = connectionFactory;
        this.schemaService = schemaService;
    }
    
    /**
     * Populate the supplied edge state with the requested relationship fields.
     *
     * @see EdgeFieldAugmentationFilter for the checks that need to be made first
     */
    @Override
    public void process(JsonValue repoEdgeState, Context context,
            OriginResourceContext originResourceContext) {
        // The filter's context check guarantees a value; a direct caller passing null fails here.
        Reject.ifNull(originResourceContext);
        final List<JsonPointer> fields =
                originResourceContext.getRequestFields();
        
        logger.debug("Augmentation: Adding missing data for fields \"{}\"", fields);
        
        // assess the edge, make a read request of the target resource with the requested fields, and update the edge with the result.
        Optional.of(repoEdgeState)
                .map(edge -> addRefCollectionProperties(edge,
                        originResourceContext.getOriginResourceCollection(),
                        originResourceContext.getOriginResourceId()))
                .map(edge -> readFieldDataViaReference(edge, context, fields))
                .ifPresent(result -> updateEdgeWithResult(repoEdgeState, result));
    }
    
    /**
     * Read the resource referenced by the edge with the requested fields.
     *
     * @param repoEdgeState the edge to base the read on within process format
     * @param context       the context of the request
     * @param fields        the fields requested
     * @return the content of the referenced resource, or null if the edge has no complete reference
     */
    @VisibleForTesting
    JsonValue readFieldDataViaReference(final JsonValue repoEdgeState,
            final Context context,
            final List<JsonPointer> fields) {
        // Null when the reference is incomplete, which leaves the edge unchanged.
        return Optional.ofNullable(determineResourcePath(repoEdgeState)).map(Requests::newReadRequest)
                .map(readRequest -> readWithExceptionHandling(readRequest, context, fields))
                .map(ResourceResponse::getContent)
                .orElse(null);
    }
    
    private ResourcePath determineResourcePath(final JsonValue repoEdgeState) {
        final String path = repoEdgeState.get("_refResourceCollection")
                .asString();
        final String id = repoEdgeState.get("_refResourceId").asString();
        // Both parts are needed; e.g. "managed/user" and "abc" give path managed/user/abc.
        return null != path && null != id ? ResourcePath.resourcePath(path).child(id) : null;
    }
    
    /**
     * Perform a privileged read of the resource below the repo path, with the context decorated by the
     * relationship schema of the resource if one exists.
     *
     * @param readRequest the read request for the referenced resource
     * @param context     the context of the request
     * @param fields      the fields to entail on the notional request
     * @return the read result
     * @throws ResourceRuntimeException wrapping any failure of the read
     */
    @VisibleForTesting
    ResourceResponse readWithExceptionHandling(final ReadRequest readRequest, final Context context,
            final List<JsonPointer> fields) {
        try {
            // The read goes straight to the repo, e.g. managed/user/abc becomes
            // repo/managed/user/abc, bypassing the managed object layer.
            final ReadRequest request = Requests.newReadRequest(
                    REPO_RESOURCE_PATH.concat(readRequest.getResourcePathObject()));
            // The schema is looked up by the path without the repo prefix.
            final Optional<Schema> optSchema = this.schemaService.getSchema(
                    readRequest.getResourcePathObject());
            final Context decoratedContext = optSchema.map(
                            schema -> RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                    context, schema,
                                    fields))
                    .orElse(context);
            // The connection is privileged against the undecorated context, but the read carries
            // the decorated one so the relationship schema and requested fields apply.
            return this.connectionFactory.getPrivilegedConnection(context)
                    .read(decoratedContext, request);
        } catch (ResourceException rex) {
            // Wrapped unchecked so it can pass through Optional.map; filter methods unwrap it
            // again.
            throw new ResourceRuntimeException(rex);
        }
    }
    
    @VisibleForTesting
    void updateEdgeWithResult(final JsonValue repoEdgeState, final JsonValue result) {
        // Writes into this map change repoEdgeState itself.
        final Map<String, Object> fieldMap = repoEdgeState.asMap();
        
        // The revision is kept as _refResourceRev before _rev is removed, so it does not overwrite
        // the edge's own _id and _rev.
        fieldMap.put("_refResourceRev", result.get("_rev").asString());
        result.remove("_id");
        result.remove("_rev");
        // Remaining fields of the referenced resource overwrite edge fields with the same name.
        fieldMap.putAll(result.asMap());
    }
    
    private JsonValue addRefCollectionProperties(final JsonValue repoEdgeState,
            final String originResourceCollection,
            final String originResourceId) {
        String resourceCollection = repoEdgeState.get(
                "firstResourceCollection").asString();
        String resourceId = repoEdgeState.get("firstResourceId")
                .asString();
        // If the origin resource is the first side of the edge, the reference is the second side;
        // otherwise the first side is used. Throws if the origin collection is null.
        if (originResourceCollection.equals(resourceCollection) && originResourceId.equals(
                resourceId)) {
            resourceCollection = repoEdgeState.get(
                    "secondResourceCollection").asString();
            resourceId = repoEdgeState.get("secondResourceId").asString();
        }
        
        repoEdgeState.put("_refResourceCollection", resourceCollection);
        repoEdgeState.put("_refResourceId", resourceId);
        return repoEdgeState;
    }
    
}
