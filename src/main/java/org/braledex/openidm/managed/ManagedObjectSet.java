package org.braledex.openidm.managed;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.relationship.ConditionalGrantorContext;
import org.braledex.openidm.relationship.ConditionalRelationshipGranteeProcessor;
import org.braledex.openidm.relationship.ConditionalRelationshipGranteeProcessorImpl;
import org.braledex.openidm.relationship.ConditionalRelationshipGrantorProcessor;
import org.braledex.openidm.relationship.ConditionalRelationshipUtil;
import org.braledex.openidm.relationship.EdgeHandler;
import org.braledex.openidm.relationship.RelationshipDerivedVirtualPropertyConstitution;
import org.braledex.openidm.relationship.VertexToEdgeSignaller;
import org.braledex.openidm.repo.util.RelationshipSchemaContextDecoration;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * One managed object type, {@code managed/<name>}: its objects are stored at {@code repo/managed/<name>}. Create
 * fills the schema's defaults; the object's {@code onCreate}, {@code onRead}, {@code onUpdate} and {@code onDelete}
 * scripts run with {@code object} (and {@code oldObject} on update), {@code request}, {@code context} and
 * {@code resourceName}, and may change {@code object}; each property's {@code onStore} script runs before the
 * object is stored; its meta behaviour (through the {@link MetaService}) keeps the object's meta data; answers
 * are filtered by the schema ({@link ContentFilteringSupport}). Relationship properties are kept as edges
 * ({@link VertexToEdgeSignaller}) and read back joined, through the relationship-aware connections, which are told
 * the relationship fields asked for ({@link RelationshipSchemaContextDecoration}); the relationship-derived
 * virtual properties are computed when the object is read.
 */
class ManagedObjectSet implements CollectionResourceProvider {

    private static final List<String> SCRIPT_HOOKS = List.of("onCreate", "onRead", "onUpdate", "onDelete");

    private final ConnectionFactory connectionFactory;
    private final ContentFilteringSupport contentFilteringSupport;
    private final MetaService metaService;
    private final Schema schema;
    private final ResourcePath path;
    private final String repoPath;
    private final Map<String, ScriptEntry> scripts = new HashMap<>();
    private final IDMConnectionFactory relationshipConnections;
    private final VertexToEdgeSignaller edgeSignaller;
    private final RelationshipDerivedVirtualPropertyConstitution virtualProperties;
    private final ConditionalRelationshipGrantorProcessor grantorProcessor;
    private final ConditionalRelationshipGranteeProcessor granteeProcessor;

    ManagedObjectSet(ConnectionFactory connectionFactory, ContentFilteringSupport contentFilteringSupport,
            MetaService metaService, ScriptRegistry scriptRegistry, Schema schema, JsonValue config,
            IDMConnectionFactory relationshipConnections, Map<JsonPointer, EdgeHandler> edgeHandlers,
            RelationshipDerivedVirtualPropertyConstitution virtualProperties) throws ScriptException {
        this.connectionFactory = connectionFactory;
        this.relationshipConnections = relationshipConnections;
        this.edgeSignaller = new VertexToEdgeSignaller(edgeHandlers);
        this.virtualProperties = virtualProperties;
        this.grantorProcessor = ConditionalRelationshipUtil.conditionalRelationshipGrantorProcessor(schema,
                relationshipConnections, schema.getResourcePath());
        this.granteeProcessor = schema.granteeConditionalAssociationState().isEmpty() ? null
                : new ConditionalRelationshipGranteeProcessorImpl(schema.getResourcePath(),
                        schema.granteeConditionalAssociationState(), relationshipConnections,
                        new ConditionalRelationshipUtil());
        this.contentFilteringSupport = contentFilteringSupport;
        this.metaService = metaService;
        this.schema = schema;
        this.path = schema.getResourcePath();
        this.repoPath = "repo/" + path;
        for (String hook : SCRIPT_HOOKS) {
            if (config.get(hook).isMap()) {
                scripts.put(hook, scriptRegistry.takeScript(config.get(hook), path + "/" + hook));
            }
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        try {
            final JsonValue object = request.getContent().copy();
            final String id = request.getNewResourceId() != null ? request.getNewResourceId()
                    : object.get("_id").asString();
            object.remove("_id");
            object.remove("_rev");
            schema.setDefaultValues(object);
            execScript("onCreate", context, request, id, object, null);
            onStore(context, request, id, object);
            grantorProcessor.conditionalRelationshipGrantorCreated(context).apply(object);
            if (granteeProcessor != null) {
                granteeProcessor.conditionalRelationshipGranteeCreated(new ConditionalGrantorContext(context))
                        .apply(object);
            }
            final JsonValue edges = stripRelationshipFields(object);
            final JsonValue meta = metaService.getCreateObjectMetaBehaviorFor(path)
                    .createObjectMeta(context, object).getOrThrowIfInterrupted();
            metaField().filter(field -> meta.size() > 0).ifPresent(field -> object.put(field, meta.getObject()));
            final ResourceResponse created = connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest(repoPath, id, object));
            created.getContent().asMap().putAll(
                    edgeSignaller.createAssociatedEdges(context, created.getId(), edges).asMap());
            return answer(context, request, created).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        try {
            final ResourceResponse read = readObject(context, resourceId, request.getFields());
            if (virtualProperties != null) {
                read.getContent().asMap().putAll(virtualProperties.processVirtualProperties(context, resourceId,
                        JsonValue.json(JsonValue.object()), schema.getRelationshipFields(), read.getContent()));
            }
            execScript("onRead", context, request, resourceId, read.getContent(), null);
            return answer(context, request, read).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        try {
            return update(context, request, resourceId, request.getRevision(),
                    readObject(context, resourceId, List.of(SchemaField.FIELD_ALL_RELATIONSHIPS)),
                    request.getContent().copy());
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> patchInstance(Context context, String resourceId,
            PatchRequest request) {
        try {
            final ResourceResponse old = readObject(context, resourceId, List.of(SchemaField.FIELD_ALL_RELATIONSHIPS));
            final JsonValue object = old.getContent().copy();
            JsonValuePatch.apply(object, request.getPatchOperations());
            return update(context, request, resourceId, request.getRevision(), old, object);
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        try {
            final ResourceResponse old = readObject(context, resourceId, List.of(SchemaField.FIELD_ALL_RELATIONSHIPS));
            execScript("onDelete", context, request, resourceId, old.getContent(), null);
            final JsonValue edges = stripRelationshipFields(old.getContent());
            final ResourceResponse deleted = connectionFactory.getConnection().delete(context,
                    Requests.newDeleteRequest(repoPath + "/" + resourceId)
                            .setRevision(request.getRevision() != null ? request.getRevision() : old.getRevision()));
            edgeSignaller.deleteAssociatedEdges(context, resourceId, edges);
            return metaService.getDeleteObjectMetaBehaviorFor(path).deleteObjectMeta(context, deleted)
                    .apply(deleted)
                    .then(response -> answer(context, request, response));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        final QueryRequest repoRequest = Requests.copyOfQueryRequest(request).setResourcePath(repoPath);
        return relationshipConnections.getConnectionAsync().thenAsync(connection -> connection.queryAsync(
                RelationshipSchemaContextDecoration.addRelationshipSchemaContext(context, schema, request.getFields()),
                repoRequest, resource -> handler.handleResource(answer(context, request, resource))));
    }

    private Promise<ResourceResponse, ResourceException> update(Context context, Request request, String id,
            String revision, ResourceResponse old, JsonValue object) throws ResourceException {
        final JsonValue oldObject = old.getContent();
        object.remove("_id");
        object.remove("_rev");
        // what the caller cannot see, it cannot have sent: private fields and the meta data stay as they were
        for (SchemaField field : schema.getFields().values()) {
            if (field.isPrivate() && !object.isDefined(field.getName()) && oldObject.isDefined(field.getName())) {
                object.put(field.getName(), oldObject.get(field.getName()).getObject());
            }
        }
        metaField().ifPresent(field -> object.put(field, oldObject.get(field).getObject()));
        execScript("onUpdate", context, request, id, object, oldObject);
        onStore(context, request, id, object);
        grantorProcessor.conditionalRelationshipGrantorUpdated(context, id, oldObject).apply(object);
        if (granteeProcessor != null) {
            granteeProcessor.conditionalRelationshipGranteeUpdated(new ConditionalGrantorContext(context), id,
                    (field, state) -> oldObject.put(field, state)).apply(object);
        }
        final JsonValue newEdges = stripRelationshipFields(object);
        final JsonValue oldEdges = stripRelationshipFields(oldObject);
        final ResourceResponse updated = connectionFactory.getConnection().update(context,
                Requests.newUpdateRequest(repoPath + "/" + id, object).setRevision(revision));
        edgeSignaller.performEdgeMutations(context, id, oldEdges, newEdges);
        return metaService.getUpdateObjectMetaBehaviorFor(path).updateObjectMeta(context).apply(updated)
                .then(response -> answer(context, request, response));
    }

    /** Reads the stored object, with the relationship fields that the fields name. */
    private ResourceResponse readObject(Context context, String id, Collection<JsonPointer> fields)
            throws ResourceException {
        return relationshipConnections.getConnection().read(
                RelationshipSchemaContextDecoration.addRelationshipSchemaContext(context, schema, fields),
                Requests.newReadRequest(repoPath + "/" + id));
    }

    /** Removes the relationship fields from the object, and returns them. */
    private JsonValue stripRelationshipFields(JsonValue object) {
        final JsonValue stripped = JsonValue.json(JsonValue.object());
        for (JsonPointer field : schema.getRelationshipFields()) {
            if (object.isDefined(field.leaf())) {
                stripped.put(field.leaf(), object.get(field.leaf()).getObject());
                object.remove(field.leaf());
            }
        }
        return stripped;
    }

    private Optional<String> metaField() {
        return metaService.getRetrieveFieldForMetaBehaviorFor(path).getField().map(JsonPointer::leaf);
    }

    private void onStore(Context context, Request request, String id, JsonValue object) throws ResourceException {
        for (SchemaField field : schema.getFields().values()) {
            field.onStore(context, request, id != null ? path.child(id) : path, object);
        }
    }

    private void execScript(String hook, Context context, Request request, String id, JsonValue object,
            JsonValue oldObject) throws ResourceException {
        final ScriptEntry script = scripts.get(hook);
        if (script == null) {
            return;
        }
        final Map<String, Object> bindings = new HashMap<>();
        bindings.put("object", object);
        bindings.put("oldObject", oldObject);
        bindings.put("request", request);
        bindings.put("context", context);
        bindings.put("resourceName", (id != null ? path.child(id) : path).toString());
        try {
            script.exec(bindings, context);
        } catch (ScriptException e) {
            throw new InternalServerErrorException(script.getName() + " failed: " + e.getMessage(), e);
        }
    }

    /** The answer to the caller: the object as the schema lets it see it, with the fields it asked for. */
    private ResourceResponse answer(Context context, Request request, ResourceResponse response) {
        final JsonValue content = contentFilteringSupport.filter(context, path, response.getContent(),
                request.getFields());
        content.put("_id", response.getId());
        if (response.getRevision() != null) {
            content.put("_rev", response.getRevision());
        }
        return Responses.newResourceResponse(response.getId(), response.getRevision(), content);
    }
}
