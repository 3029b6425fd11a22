package org.braledex.openidm.internal;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonException;
import org.braledex.json.JsonPatch;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestType;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.audit.util.ActivityLogger;
import org.braledex.openidm.audit.util.Status;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.MetricsCollectorService;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.metrics.Timer;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.ConditionalRelationshipGrantorProcessor;
import org.braledex.openidm.relationship.ConditionalRelationshipUtil;
import org.braledex.openidm.relationship.DuplicateRelationshipException;
import org.braledex.openidm.relationship.EdgeHandler;
import org.braledex.openidm.relationship.EdgeHandlerFactory;
import org.braledex.openidm.relationship.EdgeToVertexActionHandler;
import org.braledex.openidm.relationship.RelationshipEqualityHash;
import org.braledex.openidm.relationship.RelationshipNotificationAction;
import org.braledex.openidm.relationship.SignalPropagationCalculatorFactory;
import org.braledex.openidm.relationship.VertexStatePropagator;
import org.braledex.openidm.relationship.VertexToEdgeSignaller;
import org.braledex.openidm.repo.util.NoRetryPreconditionFailedException;
import org.braledex.openidm.repo.util.RelationshipSchemaContextDecoration;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.openidm.schema.SchemaValidationFilter;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.util.RequestUtil;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.ExceptionHandler;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection resource provider for a single configured internal object type.
 */
@Component(
        name = InternalObjectSet.NAME,
        factory = InternalObjectSet.NAME,
        service = CollectionResourceProvider.class)
public class InternalObjectSet implements CollectionResourceProvider, Describable<ApiDescription, Request> {

    static final String NAME = "org.braledex.openidm.internal.set";

    /** The pointer to the crypto key */
    private static final JsonPointer CRYPTO_KEY_PTR =
            new JsonPointer(new String[] {"$crypto", "value", "key" });

    /** The pointer to the crypto key purpose token */
    private static final JsonPointer CRYPTO_PURPOSE_PTR =
            new JsonPointer(new String[] {"$crypto", "value", "purpose" });

    /** The pointer to the crypto key stable ID token */
    private static final JsonPointer CRYPTO_STABLEID_PTR =
            new JsonPointer(new String[] {"$crypto", "value", "stableId" });

    /** The pointer to the crypto cipher */
    private static final JsonPointer CRYPTO_CIPHER_PTR =
            new JsonPointer(new String[] {"$crypto", "value", "cipher" });

    /** The policy resource path. */
    private static final ResourcePath POLICY_RESOURCE_PATH = ResourcePath.valueOf("policy");

    /**
     * Set of supported actions.
     */
    public enum Action {
        /**
         * Perform the actions as described by a RFC 6902 style list of JSON Patch operations in an action request,
         * patching the single resource.
         */
        patch
    }

    /**
     * Setup logging for the {@link InternalObjectSet}.
     */
    private final static Logger logger = LoggerFactory.getLogger(InternalObjectSet.class);

    private static final Function<JsonPointer, String> head = ( ptr ) -> ptr.get(0);
    private static final Function<JsonPointer, JsonPointer> headPtr = head.andThen(JsonPointer::ptr);

    private final IDMConnectionFactory connectionFactory;
    private final CryptoService cryptoService;
    private final MetricsCollector metricsCollector;
    private final ActivityLogger activityLogger;
    private final SecretsProvider secretsProvider;
    private final ContentFilteringSupport contentFilteringSupport;

    private final String name;
    private final ResourcePath internalObjectPath;
    private final ComponentInstance<Schema> schemaComponentInstance;
    private final Schema schema;
    private final Map<JsonPointer, EdgeHandler> edgeContainerHandlers = new HashMap<>();
    private final List<ServiceRegistration<?>> edgeHandlersRegistrations = new ArrayList<>();
    private final boolean enforcePolicies;

    // Configuration is in Json
    @SuppressWarnings("unused")
    private final JsonValue config;

    private final EdgeToVertexActionHandler edgeToVertexActionHandler;
    private final VertexToEdgeSignaller vertexToEdgeSignaller;
    private final VertexStatePropagator vertexStatePropagator;

    /** The configured conditional relationship processing mechanism, if configured. */
    private final ConditionalRelationshipGrantorProcessor conditionalRelationshipGrantorProcessor;

    private final ServiceRegistration<Filter> schemaValidationRegistration;
    private final ApiDescription apiDescription;

    /**
     * Creates an instance of the internal object set; intended to be constructed using Declarative Services.
     *
     * @throws JsonProcessingException if the schema configuration cannot be serialized
     */
    @Activate
    public InternalObjectSet(@Reference(target = "(component.name=org.braledex.openidm.relationship.proxy)")
            final IDMConnectionFactory connectionFactory,
            @Reference(target = "(component.factory=org.braledex.openidm.internal.schema)")
            final ComponentFactory<Schema> schemaFactory,
            @Reference final EdgeHandlerFactory edgeHandlerFactory,
            @Reference final CryptoService cryptoService,
            @Reference final MetricsCollector metricsCollector,
            @Reference final ActivityLogger activityLogger,
            @Reference final SecretsProvider secretsProvider,
            @Reference final ContentFilteringSupport contentFilteringSupport,
            @Reference final EnhancedConfig enhancedConfig,
            @Reference final SignalPropagationCalculatorFactory signalPropagationCalculatorFactory,
            @Reference final ConditionalGrantorContextPopulation grantorContextPopulation,
            final ComponentContext componentContext) throws JsonProcessingException {
        this.config = enhancedConfig.getConfigurationAsJson(componentContext);
        this.connectionFactory = connectionFactory;
        this.cryptoService = cryptoService;
        // Policy enforcement is on unless the system property is set to a value other than true.
        this.enforcePolicies = Boolean.parseBoolean(IdentityServer.getInstance().getProperty(
                "openidm.policy.enforcement.enabled", "true"));
        this.metricsCollector = metricsCollector;
        this.activityLogger = activityLogger;
        this.name = config.get("name").required().asString().trim();
        // The name becomes a path segment, so it is limited to letters, digits and underscore
        // after trimming.
        if (!this.name.matches("[a-zA-Z0-9_]+")) {
            throw new JsonValueException(
                    config.get("name"),
                    "Internal object name must contain at least one of, but limited to, the characters a-zA-Z0-9_");
        }

        this.internalObjectPath = InternalObjectService.INTERNAL_RESOURCE_PATH.child(this.name);

        this.schemaComponentInstance = schemaFactory.newInstance(ComponentContextUtil.componentProperties(
                "resourceCollection", internalObjectPath.toString(),
                "jsonconfig", JsonUtil.writeValueAsString(config.get("schema"))));
        this.schema = schemaComponentInstance.getInstance();

        // The filter checks schema for every request under this collection's path.
        this.schemaValidationRegistration = componentContext.getBundleContext().registerService(Filter.class,
                new SchemaValidationFilter(this.schema),
                ComponentContextUtil.componentProperties("openidm.router.prefix",
                        internalObjectPath + "/*"));

        for (final Map.Entry<JsonPointer, SchemaField> entry : schema.getRelationshipSchemaFields().entrySet()) {
            final Pair<EdgeHandler, ServiceRegistration<?>> pair = edgeHandlerFactory.newEdgeHandler(internalObjectPath,
                    entry.getValue());
            edgeContainerHandlers.put(entry.getKey(), pair.getFirst());
            edgeHandlersRegistrations.add(pair.getSecond());
        }

        this.vertexStatePropagator = new VertexStatePropagator(
                connectionFactory,
                internalObjectPath,
                SchemaUtil.getNotifiedRelationshipsState(schema),
                signalPropagationCalculatorFactory.getSignalPropagationCalculator(),
                grantorContextPopulation,
                MetricsCollectorService.getNoOpMetricsCollector());

        this.edgeToVertexActionHandler = new EdgeToVertexActionHandler(
                this::handleSignalVertexUpdateFromEdge, internalObjectPath, connectionFactory, vertexStatePropagator,
                metricsCollector);
        this.vertexToEdgeSignaller = new VertexToEdgeSignaller(edgeContainerHandlers);

        this.secretsProvider = secretsProvider;

        // If conditionally-granting-relationship processing is configured then obtain a processor
        this.conditionalRelationshipGrantorProcessor = this.conditionalRelationshipGrantorProcessor();

        this.contentFilteringSupport = contentFilteringSupport;

        this.apiDescription = InternalObjectApiDescription.build(name, schema);

        logger.debug("Instantiated internal object set: {}", name);
    }

    /**
     * Deactivates the service and unregisters all members from the registry.
     */
    @Deactivate
    void deactivate() {
        // Registrations made in the constructor are released here; a new instance registers them
        // again.
        this.schemaValidationRegistration.unregister();
        this.schemaComponentInstance.dispose();

        for (final ServiceRegistration<?> registration : edgeHandlersRegistrations) {
            registration.unregister();
        }
        edgeHandlersRegistrations.clear();
    }

    @VisibleForTesting
    ConditionalRelationshipGrantorProcessor conditionalRelationshipGrantorProcessor() {
        return ConditionalRelationshipUtil.conditionalRelationshipGrantorProcessor(schema, connectionFactory, internalObjectPath);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        JsonValue content = request.getContent();
        // A client-supplied _id takes priority over the id from the request path.
        final String resourceId = content.get("_id").isNull() ? request.getNewResourceId() : content.get("_id").asString();
        logger.debug("Create name={} id={}", name, resourceId);

        try (Timer timer = metricsCollector.getTimer(getEventName("create")).start()) {
            timer.silenceCompilerWarnings();
            JsonValue value = decrypt(content);
            //Will throw if unable to create the relationship
            value = conditionalRelationshipGrantorProcessor
                    .conditionalRelationshipGrantorCreated(context).apply(value);
            // Create validates against an empty old object, so every relationship field that is
            // given is treated as new.
            validateRelationshipFields(context, json(object()), value, schema.getRelationshipFields(),
                    internalId(resourceId), requestRequiresDuplicateAssignmentCheck(request));

            // Store the relationship states to apply to the edges once the vertex is created.
            final JsonValue newObjectEdgeContainers = stripRelationshipFields(value);
            onStore(context, request, resourceId, value);

            //Creating the vertex
            CreateRequest createRequest = Requests.newCreateRequest(repoId(null), resourceId, value);
            ResourceResponse createResponse = connectionFactory.getConnection().create(context, createRequest);
            final JsonValue newContent = createResponse.getContent();
            final String newResourceId = createResponse.getId();
            activityLogger.log(context, request, "create", internalId(newResourceId).toString(), null, newContent, Status.SUCCESS);

            // Updating the vertex needs to populate related edges (containers)
            newContent.asMap().putAll(vertexToEdgeSignaller.createAssociatedEdges(context, newResourceId,
                    newObjectEdgeContainers).asMap());

            // Propagate state change if necessary
            propagateVertexStateChange(context, newResourceId, json(object()), content);

            return connectionFactory.getPrivilegedConnectionAsync(context)
                    .thenAsync(connection -> connection.readAsync(
                            RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                    context, schema, request.getFields()),
                            Requests.newReadRequest(repoId(newResourceId))))
                    .thenAsync(prepareResponse(context, request.getFields()));
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (Exception e) {
            return new InternalServerErrorException(e.getMessage(), e).asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(
            Context context, String resourceId, ReadRequest request) {
        logger.debug("Read name={} id={}", name, resourceId);
        return metricsCollector.time(getEventName("read"),
                (Supplier<Promise<ResourceResponse, ResourceException>>) () ->
                        connectionFactory.getPrivilegedConnectionAsync(context)
                                .thenAsync(connection -> connection.readAsync(
                                        RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                context, schema, request.getFields()),
                                        Requests.newReadRequest(repoId(resourceId))))
                                .thenOnResult(
                                        readResponse -> activityLogger.log(context, request, "read",
                                                internalId(readResponse.getId()).toString(),
                                                null, readResponse.getContent(), Status.SUCCESS))
                                .thenAsync(prepareResponse(context, request.getFields())));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(
            final Context context, final String resourceId, final UpdateRequest request) {
        logger.debug("update {} ", "name=" + name + " id=" + resourceId + " rev=" + request.getRevision());

        return metricsCollector.time(getEventName("update"),
                (Supplier<Promise<ResourceResponse, ResourceException>>) () -> {

                    // If the PUT changes a relationship we need to perform additional operations.
                    final Set<JsonPointer> fieldsToRetrieve = request.getContent().stream()
                            .map(JsonValue::getPointer)
                            .collect(Collectors.toSet());
                    final Set<JsonPointer> relationshipFields = schema.getRelationshipFields();
                    final Set<JsonPointer> updatedRelationshipFields = fieldsToRetrieve.stream()
                            .filter(relationshipFields::contains)
                            .collect(Collectors.toSet());

                    return connectionFactory.getConnectionAsync()
                            .thenAsync(connection ->
                                    connection.readAsync(
                                            RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                    context, schema, fieldsToRetrieve),
                                            Requests.newReadRequest(repoId(resourceId))))
                            .thenAsync(readResponse -> {
                                final Optional<ResourceResponse> wrapper =
                                        update(context, request, resourceId,
                                        request.getRevision(), readResponse.getContent(), request.getContent(),
                                        updatedRelationshipFields);
                                return wrapper.map(response -> {
                                        activityLogger.log(context, request, "update",
                                                internalId(readResponse.getId()).toString(),
                                                readResponse.getContent(), response.getContent(), Status.SUCCESS);
                                        return Promises.<ResourceResponse, ResourceException>newResultPromise(response);
                                }).orElseGet(() ->
                                        connectionFactory.getPrivilegedConnectionAsync(context)
                                                .thenAsync(connection -> connection.readAsync(
                                                        RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                                context, schema, request.getFields()),
                                                        Requests.newReadRequest(repoId(resourceId)))))
                                        .thenAsync(prepareResponse(context, request.getFields()));
                            });
                });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(
            final Context context, final String resourceId, final DeleteRequest request) {
        logger.debug("Delete {} ", "name=" + name + " id=" + resourceId + " rev=" + request.getRevision());
        // Delete reads twice: once filtered for the response to the caller, once with all
        // relationship fields so that every edge of the deleted vertex can be signalled.
        return metricsCollector.time(getEventName("delete"),
                (Supplier<Promise<ResourceResponse, ResourceException>>) () -> // We first read the managed object and all relationships
                        connectionFactory.getPrivilegedConnectionAsync(context)
                                .thenAsync(connection -> connection.readAsync(
                                        RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                context, schema, request.getFields()),
                                        Requests.newReadRequest(repoId(resourceId))))
                                .thenAsync(prepareResponse(context, request.getFields()))
                                .thenAsync(filteredResponse ->
                                        connectionFactory.getConnectionAsync()
                                                .thenAsync(connection ->
                                                        connection.readAsync( // Add context field for this schema's managed object. Read
                                                                // all relationship fields in from this object.
                                                                RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                                        context, schema, json(array(SchemaField.FIELD_ALL_RELATIONSHIPS))
                                                                                .asList(JsonPointer.class)),
                                                                Requests.newReadRequest(repoId(resourceId)))
                                                                .thenAsync(resource ->
                                                                        connection.deleteAsync( // Then we delete the managed object
                                                                                context, Requests.newDeleteRequest(repoId(resourceId))
                                                                                        .setRevision(request.getRevision()))
                                                                                .thenOnResult(result ->
                                                                                        deleteEdges(context, resource, resourceId)) // We then delete all related edges from this now-deleted vertex
                                                                                .thenOnResult(result ->
                                                                                        activityLogger.log(context, request, "delete",
                                                                                                internalId(resourceId).toString(),
                                                                                                resource.getContent(), null, Status.SUCCESS)) // Log the deletion request.
                                                                                .then(ignored -> filteredResponse) // In the following lines, we return this object to caller.
                                                                ))));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> patchInstance(
            Context context, String resourceId, PatchRequest request) {
        return metricsCollector.time(getEventName("patch"),
                (Supplier<Promise<ResourceResponse, ResourceException>>) () -> patchResourceById(context, request, resourceId,
                request.getRevision(), request.getPatchOperations()).thenAsync(actionResponse ->
                Responses.newResourceResponse(resourceId, request.getRevision(),
                        actionResponse.getJsonContent()).asPromise()));
    }

    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context,
                                                                     QueryRequest request, QueryResourceHandler handler) {
        logger.debug("query name={} id={}", name, request.getResourcePath());

        final List<Map<String, Object>> results = new ArrayList<>();
        // A one-element array so the query callback can record a failure for the check below.
        final ResourceException[] ex = new ResourceException[] {null };

        try (Timer timer = metricsCollector.getTimer(getEventName("queryCollection")).start()) {
            timer.silenceCompilerWarnings();
            final QueryRequest repoRequest = Requests.newQueryRequest(repoId(null));

            // We suppose that filters can be kept without modification
            repoRequest.setQueryId(request.getQueryId());
            repoRequest.setQueryFilter(request.getQueryFilter());
            repoRequest.setPageSize(request.getPageSize());
            repoRequest.setPagedResultsOffset(request.getPagedResultsOffset());
            repoRequest.setPagedResultsCookie(request.getPagedResultsCookie());
            repoRequest.setTotalPagedResultsPolicy(request.getTotalPagedResultsPolicy());
            repoRequest.addSortKey(request.getSortKeys().toArray(new SortKey[request.getSortKeys().size()]));
            for (String key : request.getAdditionalParameters().keySet()) {
                // Additional parameters are cast to String; a value of any other type throws
                // ClassCastException, which becomes a 500.
                repoRequest.setAdditionalParameter(key, (String) request.getAdditionalParameter(key));
            }

            final Context queryContext = RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                    context, schema, request.getFields());
            final QueryResponse queryResponse = connectionFactory.getPrivilegedConnection(context)
                    .query(queryContext, repoRequest,
                            resource -> {
                                try {
                                    return handleQueryResult(context, resource, request, handler, results);
                                } catch (ResourceRuntimeException e) {
                                    ex[0] = e.getCause();
                                    return false;
                                }
                            });
            if (ex[0] != null) {
                return ex[0].asPromise();
            }

            String queryMessage;
            if (request.getQueryFilter() != null) {
                queryMessage = "query: " + request.getQueryFilter();
            } else if (request.getQueryId() != null) {
                queryMessage = "query: " + request.getQueryId();
            } else {
                queryMessage = "query: " + request.getQueryExpression();
            }
            activityLogger
                    .log(context, request, queryMessage + ", parameters: " + request.getAdditionalParameters(), null,
                            null, new JsonValue(results), Status.SUCCESS);

            return queryResponse.asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (Exception e) {
            return new InternalServerErrorException(e.getMessage(), e).asPromise();
        }
    }

    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(
            Context context, String resourceId, ActionRequest request) {
        return metricsCollector.time(getEventName("action"),
                (Supplier<Promise<ActionResponse, ResourceException>>) () -> {
                    activityLogger.log(context, request, "Action: " + request.getAction(),
                            internalId(resourceId).toString(), null, null, Status.SUCCESS);
                    if (Action.patch.name().equals(request.getAction())) {
                        return getPatchOperations(request)
                                .thenAsync(operations -> patchResourceById(context, request, resourceId, null, operations));
                    } else if (RelationshipNotificationAction.isRelationshipNotificationAction(request.getAction())) {
                        return handleEdgeToVertexActionRequest(context, request, resourceId);
                    }

                    return new BadRequestException("Action " + request.getAction() + " is not supported.").asPromise();
                });
    }

    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(Context context,
            ActionRequest request) {
        logger.debug("action name={} id={}", name, request.getResourcePath());
        return metricsCollector.time(getEventName("actionCollection"),
            (Supplier<Promise<ActionResponse, ResourceException>>) () -> {
                activityLogger.log(context, request, "Action: " + request.getAction(),
                        internalId(request.getResourcePath()).toString(), null, null,
                        Status.SUCCESS);

                // getActionAsEnum throws for unknown action names, so unsupported collection
                // actions may fail before the BadRequest line is reached.
                if (request.getActionAsEnum(Action.class).equals(Action.patch)) {
                    return patchAction(context, request);
                }
                return new BadRequestException("Action " + request.getAction() + " is not supported.").asPromise();
            });
    }

    /**
     * Handles the result of a query.
     *
     * @param context
     *            The context to be used.
     * @param resource
     *            The resource handled by the query.
     * @param request
     *            The request that initiated the query.
     * @param handler
     *            The handler of the resources being queried.
     * @param results
     *            The list through which to provide the results of the query.
     * @return True should the query be continued, false if it should be terminated.
     */
    private boolean handleQueryResult(Context context, ResourceResponse resource, QueryRequest request,
                                      QueryResourceHandler handler, List<Map<String, Object>> results) {
        try {
            return Responses.newResourceResponse(resource.getId(), resource.getRevision(), resource.getContent())
                    .asPromise()
                    .thenAsync(prepareResponse(context, request.getFields()))
                    .thenAsync(response -> {
                        results.add(response.getContent().asMap());
                        return newResultPromise(handler.handleResource(response));
                    })
                    .getOrThrow();
        } catch (Exception e) {
            // Any failure while preparing or handling a result is passed on so that the query
            // fails.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceRuntimeException(e instanceof ResourceException
                    ? (ResourceException) e : new InternalServerErrorException(e.getMessage(), e));
        }
    }

    private Promise<List<PatchOperation>, ResourceException> getPatchOperations(ActionRequest request) {
        try {
            return newResultPromise(PatchOperation.valueOfList(request.getContent()));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Handles a request for an action on this resource broadcast by an associated edge.
     */
    private Promise<ActionResponse, ResourceException> handleEdgeToVertexActionRequest(
            final Context context, final ActionRequest request, final String resourceId) {
        return edgeToVertexActionHandler.handleActionRequest(context, request, resourceId);
    }

    /**
     * Deletes the edges associated with the supplied vertex.
     *
     * @param context
     *            The request context.
     * @param resource
     *            The vertex for which edges are being deleted.
     * @param resourceId
     *            The resource ID for the vertex for labelling.
     * @return A promise for the signalling of the edges of the vertex.
     */
    private Promise<ResourceResponse, ResourceException> deleteEdges(
            final Context context, final ResourceResponse resource, final String resourceId) {
        try {
            vertexToEdgeSignaller.deleteAssociatedEdges(
                    context, resourceId, getEdgeContainers(resource.getContent()));
            return newResultPromise(resource);
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * @param context current context
     * @param request the update request, for example, a patch or a replace request
     * @param resourceId ID of the resource being updated
     * @param rev the current revision as provided with the request
     * @param oldValue previous target object
     * @param newValue desired updated target object
     * @param relationshipFields list of relationship fields that are modified in this update request
     * @return the updated resource, or empty if there was nothing to update
     */
    private Optional<ResourceResponse> update(Context context, Request request, String resourceId, String rev, JsonValue oldValue,
                                    JsonValue newValue, Set<JsonPointer> relationshipFields) throws ResourceException {
        // Both sides are compared decrypted, because the same clear text encrypts to different
        // stored values.
        JsonValue decryptedNew = decrypt(newValue);
        JsonValue decryptedOld = decrypt(oldValue);

        // Don't update if there are no changes
        if (!encryptionValueChanged(oldValue) && ResourceUtil.isEqual(decryptedOld, decryptedNew)) {
            return Optional.empty();
        }

        // Will throw if no valid conditionally-granting relationship exists
        decryptedNew = conditionalRelationshipGrantorProcessor
                .conditionalRelationshipGrantorUpdated(context, resourceId, decryptedOld).apply(decryptedNew);

        // Must run before validation so that relationship fields changed by onUpdate scripts are
        // validated and signalled too.
        updateRelationshipFields(context, resourceId, relationshipFields, decryptedOld, decryptedNew);
        validateRelationshipFields(context, decryptedOld, decryptedNew, relationshipFields, internalId(resourceId),
                requestRequiresDuplicateAssignmentCheck(request));

        // Relationship fields are removed from the vertex before storing; their state lives on the
        // edges and is applied after the write.
        final JsonValue newVertexEdgeContainers = stripRelationshipFields(decryptedNew);

        // Keep private fields that are absent from the new value
        decryptedNew.asMap().putAll(getUnmodifiedPrivateFields(oldValue, decryptedNew));

        onStore(context, request, resourceId, decryptedNew);
        // If encrypted fields were not modified in PUT, process still passed clear-text back.
        decryptedNew.asMap().putAll(getUnmodifiedEncryptedFields(oldValue, decryptedOld, decryptedNew));

        connectionFactory.getConnection().update(context,
                Requests.newUpdateRequest(repoId(resourceId), decryptedNew)
                        .setRevision(rev));

        // Edge mutations run only after the vertex write has succeeded, so a failed write leaves
        // the edges untouched.
        final JsonValue oldVertexEdgeContainers = stripRelationshipFields(decryptedOld);
        // Update the edge relationship states to represent the state of the vertex.
        vertexToEdgeSignaller.performEdgeMutations(context, resourceId, oldVertexEdgeContainers, newVertexEdgeContainers);

        // Propagate state change if necessary
        propagateVertexStateChange(context, resourceId, oldValue, newValue);

        ResourceResponse readResponse = null;
        try {
            // everything was updated and validated as above,
            // now produce put response for caller
            List<JsonPointer> fields = new ArrayList<>(request.getFields()); // need a modifiable list
            // Relationship fields present in the new value are added to the response fields, so
            // the reply shows the edges as they now are.
            fields.addAll(newVertexEdgeContainers.keys().stream().map(JsonPointer::ptr).collect(Collectors.toList()));
            ReadRequest readRequest = Requests.newReadRequest(repoId(resourceId));
            readResponse = connectionFactory.getPrivilegedConnection(context)
                    .read(RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                            context, schema, fields),readRequest);
        } catch (Exception e) {
            // Any read-back failure becomes a 500, even though the update itself has already been
            // stored.
            throw new InternalServerErrorException(e.getMessage(), e);
        }

        return Optional.of(readResponse);
    }

    /**
     * Update the relationships parameter with runtime relationship updates as computed by the onUpdate script defined
     * for policies with custom scripts for the relationship fields.
     *
     * @param context context to use
     * @param relationshipFields the relationship fields processed by the update
     * @param oldObject   the old managed object content
     * @param newObject   the new managed object content, this may have been modified by onUpdate scripts
     * @throws ResourceException   errors
     */
    @VisibleForTesting
    void updateRelationshipFields(Context context, String resourceId, Set<JsonPointer> relationshipFields,
            JsonValue oldObject, JsonValue newObject) throws ResourceException {

        final Set<JsonPointer> systemRelationships = schema.getRelationshipFields();

        // no need to do that if all relationship fields will be updated anyway
        if (!relationshipFields.containsAll(systemRelationships)) {
            if (ResourceUtil.isEqual(oldObject, newObject)) {
                return;
            }
            final JsonValue diff = JsonPatch.diff(oldObject, newObject);
            // relationship fields in the diff must be added to the relationshipFields set
            for (JsonValue diffElement : diff) {
                // locate the relationship fields modified by onUpdate scripts (ie, the difference between relationship fields defined in the schema
                // and those defined in the processedRelationships)
                final Map<String, Object> diffOp = diffElement.asMap();
                // Each diff element holds its path as a string under "path"; only paths that are
                // exactly a schema relationship field take part.
                final JsonPointer pathPointer = JsonPointer.ptr(
                        (String) diffOp.get(JsonPatch.PATH_PTR.leaf()));

                // consider only those modified paths that start with a system relationship field, but are not in the
                // processed relationshipFields AND are actually modified in the newObject
                if (systemRelationships.contains(pathPointer) && !relationshipFields.contains(pathPointer)
                        && !RelationshipEqualityHash.relationshipFieldStateEqual(
                                oldObject.get(pathPointer), newObject.get(pathPointer))) {
                    relationshipFields.add(pathPointer);
                    logger.debug("In updateRelationshipFields, adding onUpdate-script-modified relationship to processed"
                            + " relationship set: {}", pathPointer);
                    // Add values to oldObject for new relationships fields to ensure correct revision
                    if ("add".equals(diffOp.get(JsonPatch.OP_PTR.leaf()))) {
                        try {
                            final JsonValue relationships = fetchRelationshipFields(
                                    context, resourceId, Collections.singletonList(pathPointer));
                            oldObject.asMap().putAll(relationships.asMap());
                            logger.debug("In updateRelationshipFields, adding relationships {} to managed object {}.",
                                    relationships.toString(), resourceId);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InternalServerErrorException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves the current state of the relationship fields from all associated edges.
     */
    private JsonValue fetchRelationshipFields(
            final Context context, final String resourceId, final List<JsonPointer> requestFields)
            throws InterruptedException, ResourceException {

        try (final Timer ignored = metricsCollector.getTimer(Name.name(Tag.of("internal-object", getName()),
                "internal", getName(), "relationship", "fetch-relationship-fields")).start()) {
            ignored.silenceCompilerWarnings();
            final JsonValue joined = json(object());
            final Set<JsonPointer> fieldHeads = getFieldHeads(requestFields);
            for (final Map.Entry<JsonPointer, EdgeHandler> entry : edgeContainerHandlers.entrySet()) {
                final JsonPointer field = entry.getKey();
                final EdgeHandler handler = entry.getValue();

                // A field is fetched if all relationships were asked for, if the schema returns it
                // by default, or if a requested path starts with it, for example /roles/0 selects
                // /roles.
                if (requestFields.contains(SchemaField.FIELD_ALL_RELATIONSHIPS)
                        || schema.getField(field).map(SchemaField::isReturnedByDefault).orElse(false)
                        || fieldHeads.contains(field)) {
                    try {
                        joined.put(field, handler.readEdgeContainerState(
                                context, resourceId).getOrThrow().getObject());
                    } catch (NotFoundException e) {
                        // No relationships exist for this edge
                        logger.debug("No {} relationships found for {}", field, resourceId);
                        // A missing edge container is recorded as null rather than left out, so
                        // the caller sees the field as empty.
                        joined.put(field, null);
                    }
                } else {
                    logger.debug("Relationship field {} skipped", field);
                }
            }

            return joined;
        }
    }

    /**
     * Converts {@code List<JsonPointer>} fields to single depth {@code Set<JsonPointer>}. Includes only the head of
     * the passed JsonPointer.
     * @param requestFields List of JsonPointer (paths) from request
     */
    private Set<JsonPointer> getFieldHeads(final List<JsonPointer> requestFields) {
        // Empty pointers are dropped because they have no head segment.
        return requestFields.stream().filter(field -> !field.isEmpty()).map(headPtr).collect(Collectors.toSet());
    }

    /**
     * Validates the given relationship fields of the to-be-saved value against the previous value, for each field
     * whose schema requires validation.
     */
    private void validateRelationshipFields(Context context, JsonValue oldValue, JsonValue newValue,
            Set<JsonPointer> toBeValidatedRelationshipFields, ResourcePath referrerId, boolean performDuplicateAssignmentCheck)
            throws ResourceException {

        metricsCollector.time(Name.name(Tag.of("internal-object", getName()),
                "internal", getName(), "relationship", "validate-relationship-fields"),
                (org.braledex.util.Action) () -> {
            for (final JsonPointer field : toBeValidatedRelationshipFields) {
                if (schema.getField(field).map(SchemaField::isValidationRequired).orElse(false)) {
                    // Missing old or new values are passed as a JSON null value, never as Java
                    // null, so handlers always get a value.
                    edgeContainerHandlers.get(field).validateRelationshipField(context,
                            oldValue.get(field) == null ? json(null) : oldValue.get(field),
                                    newValue.get(field) == null ? json(null) : newValue.get(field),
                                            referrerId, performDuplicateAssignmentCheck);
                }
            }
        });
    }

    /**
     * Returns the name of this internal object set instance.
     *
     * @return The name of this internal object set instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a resource.
     *
     * @param context the context provided.
     * @param resourceId The id of the item to read.
     * @return A promise for the value that was read.
     */
    private Promise<ResourceResponse, ResourceException> readResource(
            final Context context, final String resourceId) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, Requests.newReadRequest(resourceId)));
    }

    @VisibleForTesting
    private AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> prepareResponse(
            final Context context, final List<JsonPointer> requestFields) {

        return resource -> {
            JsonValue filteredJson = contentFilteringSupport.filter(
                    context, internalObjectPath, resource.getContent(), requestFields);

            // Wrap the result up ready to send to caller. Make sure _id and _rev are included.
            final ResourceResponse response = Responses.newResourceResponse(
                    resource.getId(), resource.getRevision(), filteredJson);
            // The root field "/" makes sure the response carries the whole filtered content, _id
            // and _rev included.
            response.addField(JsonPointer.ptr("/"));

            return response.asPromise();
        };
    }

    /**
     * Removes all relationship fields from the value and returns them as a separate object.
     */
    private JsonValue stripRelationshipFields(final JsonValue value) {
        value.expect(Map.class);

        final JsonValue stripped = json(object());
        for (final JsonPointer field : schema.getRelationshipFields()) {
            // Presence is checked by leaf name, so relationship fields are assumed to be at the
            // top level.
            if (value.isDefined(field.leaf())) {
                stripped.put(field, value.get(field).getObject());
                value.remove(field);
            }
        }
        return stripped;
    }

    private void propagateVertexStateChange(Context context, String vertexId, JsonValue oldValue, JsonValue newValue)
            throws ResourceException {
        Set<JsonPointer> changedFields = JsonUtil.getChangedFields(oldValue, newValue);
        try {
            vertexStatePropagator.propagateVertexStateChange(context, vertexId, changedFields).getOrThrow();
        } catch (InterruptedException e) {
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * Edge to notify local vertex to update itself.  Update this vertex's managed object to reflect
     * any changes since the last time it was updated.
     *
     * @param context  The security context for this request.
     * @param request  The edge's signal notification request.
     * @param oldVertexState  The state of the old vertex.
     * @param newVertexState The new vertex state.  This is always the latest
     */
    public Promise<JsonValue, ResourceException> handleSignalVertexUpdateFromEdge(
            final Context context,
            final Request request,
            final String vertexId,
            final String rev,
            final JsonValue oldVertexState,
            final JsonValue newVertexState) {
        try {
            final JsonValue decryptedOldVertexState = decrypt(oldVertexState);
            final JsonValue decryptedNewVertexState = decrypt(newVertexState);

            // Remove the edge containers before comparing and storing the vertex state.
            final JsonValue newVertexEdgeContainers = stripRelationshipFields(decryptedNewVertexState);
            final JsonValue oldVertexEdgeContainers = stripRelationshipFields(decryptedOldVertexState);
            if (ResourceUtil.isEqual(decryptedOldVertexState, decryptedNewVertexState)) {
                return newResultPromise(newVertexState);
            }

            // Update the vertex (other related edges should not be updated as a result of this update)
            onStore(context, request, vertexId, decryptedNewVertexState);
            final UpdateRequest updateRequest = Requests.newUpdateRequest(repoId(vertexId), decryptedNewVertexState);
            updateRequest.setRevision(rev);

            final ResourceResponse response = connectionFactory.getConnection().update(context, updateRequest);
            final JsonValue persistedState = response.getContent();

            // Store the edge relationship state for further modifications to the Vertex state
            persistedState.asMap().putAll(newVertexEdgeContainers.asMap());
            // Edge containers are put back into the old state too, since the caller's stripped
            // object is reused for later changes.
            decryptedOldVertexState.asMap().putAll(oldVertexEdgeContainers.asMap());

            // Return updated vertex
            return newResultPromise(persistedState);
        } catch (ResourceException e) {
            return newExceptionPromise(e);
        }
    }

    /**
     * Handles onStore behavior for all fields in this internal-object.
     *
     * @param request Request corresponding to a state-changing event
     *      (create, update, patch, delete) on an internal-object instance
     * @param resourceId ID of the internal-object instance that is mutated
     * @param value Current state of the internal-object instance being mutated
     */
    private void onStore(Context context, Request request, String resourceId, JsonValue value)
            throws ResourceException {
        // Each schema field's onStore hook is given the mutable value and may change it before it
        // is stored.
        for (final SchemaField field : Collections.unmodifiableCollection(schema.getFields().values())) {
            field.onStore(context, request, internalId(resourceId), value);
        }
    }

    private Name getEventName(final String requestType) {
        return Name.name(Tags.of("operation", requestType).and("internal-object", getName()), "internal",
                getName(), requestType);
    }

    private ResourcePath internalId(final String resourceId) {
        // A null id gives the collection path itself, for example internal/<name>.
        return resourceId != null ? internalObjectPath.child(resourceId) : internalObjectPath;
    }

    private String repoId(final String resourceId) {
        // Example: id "abc" in set "role" gives repo/internal/role/abc, given
        // INTERNAL_RESOURCE_PATH is internal.
        return ResourcePath.valueOf("repo").concat(internalId(resourceId)).toString();
    }

    private Map<String, Object> getUnmodifiedPrivateFields(JsonValue oldValue, JsonValue newValue) {
        return schema.getFields().values().stream()
                .filter(unmodifiedPrivateField(oldValue, newValue))
                .collect(Collectors.toMap(SchemaField::getName, f -> oldValue.get(f.getName())));
    }

    private Map<String, Object> getUnmodifiedEncryptedFields(JsonValue oldValue, JsonValue decryptedOld,
                                                              JsonValue decryptedNew) throws ResourceException {
        if (encryptionValueChanged(oldValue)) {
            return Collections.emptyMap();
        }
        // A field is restored only if it was present before, is encrypted in the new value, and
        // decrypts to the same old clear text.
        return decryptedNew.stream()
                .filter(entry -> decryptedOld.get(entry.getPointer().leaf()).isNotNull())
                .filter(cryptoService::isEncrypted)
                .filter(entry -> ResourceUtil.isEqual(decryptedOld.get(entry.getPointer().leaf()), cryptoService.decrypt(entry)))
                .collect(Collectors.toMap(
                        entry -> entry.getPointer().leaf(),
                        entry -> oldValue.get(entry.getPointer().leaf())
                ));
    }

    /**
     * Determines whether the value of an encrypted attribute has changed.
     *
     * @param presentedValue The managed object being evaluated
     * @return true if the value has changed
     */
    private boolean encryptionValueChanged(final JsonValue presentedValue) throws ResourceException {
        final Map<JsonPointer, SchemaField> fields = schema.getFields();
        for (final JsonPointer schemaPointer : fields.keySet()) {
            final SchemaField schemaField = fields.get(schemaPointer);
            final JsonValue encryptedValue = presentedValue.get(schemaPointer);
            if (schemaField.isEncrypted()) {
                // Only check values present on the provided object
                if (null != encryptedValue && encryptedValue.isNotNull()) {

                    if (!cryptoService.isEncrypted(encryptedValue)) {
                        // field should be encrypted but is not
                        return true;
                    }

                    // A key alias in the stored value means encryption by alias; otherwise the
                    // value is checked by stable id and purpose.
                    final JsonValue presentedKey = encryptedValue.get(CRYPTO_KEY_PTR);
                    if (presentedKey != null) {
                        // The alias has changed
                        if (isAliasChanged(encryptedValue, schemaField)) {
                            return true;
                        }
                    } else {
                        // The stableId has changed
                        // If the encryption purpose has changed, we consider this as secret rotation and therefore
                        // changed encrypted value.
                        if (isStableIdChanged(encryptedValue, schemaField, secretsProvider)
                                || isPurposeChanged(encryptedValue, schemaField)) {
                            return true;
                        }
                    }

                    final String presentedCipher = encryptedValue.get(CRYPTO_CIPHER_PTR).asString();
                    final String configuredCipher =
                            schemaField.getEncryptionConfiguration().get("cipher")
                                    .defaultTo("AES/CBC/PKCS5Padding").asString();
                    // The cipher has changed
                    if (!presentedCipher.equals(configuredCipher)) {
                        return true;
                    }
                }
            } else if (null != encryptedValue && encryptedValue.isNotNull() && cryptoService.isEncrypted(encryptedValue)) {
                // field should not be encrypted (due to isEncrypted=false in schema configuration) but is
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the value of an encrypted attribute has a different crypto key alias.
     *
     * @param encryptedValue The encrypted value
     * @param schemaField The schema field
     * @return true if the alias has changed
     */
    @VisibleForTesting
    static boolean isAliasChanged(final JsonValue encryptedValue, final SchemaField schemaField) {
        final String presentedAlias = encryptedValue.get(CRYPTO_KEY_PTR).asString();
        final String configuredKey = schemaField.getEncryptionConfiguration().get("key").asString();
        return !presentedAlias.equals(configuredKey);
    }

    /**
     * Determines whether the purpose label has changed on an encrypted attribute.
     *
     * @param encryptedValue The encrypted attribute value.
     * @param schemaField The schema field
     * @return true if the purpose has changed
     */
    @VisibleForTesting
    static boolean isPurposeChanged(final JsonValue encryptedValue, final SchemaField schemaField) {
        final String presentedPurpose = encryptedValue.get(CRYPTO_PURPOSE_PTR).asString();
        final String configuredPurposeLabel = schemaField.getEncryptionConfiguration().get("purpose").asString();
        return !presentedPurpose.equals(configuredPurposeLabel);
    }

    /**
     * Determines whether the purpose of an encrypted attribute has a different stable ID.
     *
     * @param encryptedValue The encrypted attribute value.
     * @param schemaField The schema field
     * @return true if the stable ID has changed
     */
    @VisibleForTesting
    static boolean isStableIdChanged(final JsonValue encryptedValue, final SchemaField schemaField,
            final SecretsProvider secretsProvider) throws ResourceException {
        final String presentedStableId = encryptedValue.get(CRYPTO_STABLEID_PTR).asString();
        final String configuredPurposeLabel = schemaField.getEncryptionConfiguration().get("purpose").asString();

        if (configuredPurposeLabel == null) {
            // The key alias is configured instead of the purpose
            // Stable IDs are not case-sensitive
            return !schemaField.getEncryptionConfiguration().get("key").asString().toLowerCase(Locale.ROOT)
                    .equals(presentedStableId.toLowerCase(Locale.ROOT));
        } else {
            // The purpose is configured
            final Purpose<? extends CryptoKey> configuredPurpose =
                    Purpose.purpose(configuredPurposeLabel, DataEncryptionKey.class);
            // Looks up the active secret for the purpose; true when its stable id differs from the
            // presented one. A missing secret is logged and turned into a 500.
            return secretsProvider.getActiveSecret(configuredPurpose)
                    .then(Secret::getStableId)
                    .then(presentedStableId::equals)
                    .then(Boolean.FALSE::equals)
                    .thenOnException(logMissingPurposeLabel(configuredPurposeLabel))
                    .thenCatch(exception -> {
                        throw new InternalServerErrorException(
                                "Unable to find the purpose for configured purpose: " + configuredPurposeLabel,
                                (NoSuchSecretException) exception);
                    }).getOrThrowIfInterrupted();
        }
    }

    private static ExceptionHandler<NoSuchSecretException> logMissingPurposeLabel(final String configuredPurposeLabel) {
        return ignored -> logger.error("Unable to find the purpose for configured purpose: {}", configuredPurposeLabel);
    }

    private JsonValue decrypt(JsonValue value) throws InternalServerErrorException {
        try {
            return cryptoService.decrypt(value.copy());
        } catch (JsonException je) {
            throw new InternalServerErrorException(je);
        }
    }

    /**
     * Checks if there is no "/" in the ID string. ID can be null.
     * @param id String ID to check or null
     * @throws ForbiddenException (403) if sub-objects are being accessed.
     */
    private void noSubObjects(String id) throws ForbiddenException {
        if ((id != null) && (id.indexOf('/') >= 0)) {
            throw new ForbiddenException("Sub-objects are not supported");
        }
    }

    /**
     * Checks that an ID string is not <code>null</code>
     * @param id String ID to check.
     * @throws ForbiddenException (403) if id is null.
     */
    private void idRequired(String id) throws ForbiddenException {
        if (id == null) {
            throw new ForbiddenException("Operation not allowed on entire object set");
        }
    }

    /**
     * Only requests other than update and create, such as patch and action, check for duplicate
     * assignment.
     */
    private boolean requestRequiresDuplicateAssignmentCheck(final Request request) {
        return !(RequestType.UPDATE.equals(request.getRequestType())
                || RequestType.CREATE.equals(request.getRequestType()));
    }

    private Promise<ActionResponse, ResourceException> patchAction(
            final Context context, final ActionRequest request) {
        if (!request.getContent().required().isList()) {
            return new BadRequestException(
                    "The request could not be processed because the provided " + "content is not a JSON array")
                    .asPromise();
        }
        try {
            final QueryRequest queryRequest = RequestUtil.buildQueryRequestFromParameterMap(
                    repoId(null), new JsonValue(request.getAdditionalParameters()).asMap());
            // A page size of 2 is enough to tell zero, one and many matches apart; anything but
            // exactly one is an error.
            queryRequest.setPageSize(2);  // to detect case of multiple matches
            final List<PatchOperation> operations = PatchOperation.valueOfList(request.getContent());

            final Set<JsonPointer> allFields = new HashSet<>(queryRequest.getFields());
            allFields.addAll(getPatchedRelationshipFields(operations));

            final List<ResourceResponse> resources = new ArrayList<>();
            connectionFactory.getConnection().query(
                    RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                            context, schema, allFields),
                    queryRequest, (QueryResourceHandler) resource -> {
                        logger.debug("Patch by query found resource {}", resource.getId());
                        resources.add(resource);
                        return true;
                    });

            if (resources.size() != 1) {
                if (resources.size() > 1) {
                    throw new ConflictException("Query result must yield one matching object");
                } else {
                    throw new NotFoundException("Query returned no results");
                }
            }
            return Responses.newActionResponse(
                    patchResource(context, request, resources.get(0), null, operations).get().getContent()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (Exception e) {
            return new InternalServerErrorException(e.getMessage(), e).asPromise();
        }
    }

    /**
     * Gets field names pertaining only to relationship fields patched by a {@link PatchOperation}.
     * @param operations RFC 6902 style list of JSON Patch operations
     * @return relationship fields patched by the operations
     */
    private Set<JsonPointer> getPatchedRelationshipFields(final List<PatchOperation> operations) {
        Set<JsonPointer> relationshipFields = schema.getRelationshipFields();
        return operations.stream()
                .map(PatchOperation::getField)
                .map(headPtr)
                .filter(relationshipFields::contains)
                .collect(Collectors.toSet());
    }

    private Predicate<SchemaField> unmodifiedPrivateField(JsonValue oldValue, JsonValue newValue) {
        return entry -> !newValue.isDefined(entry.getName())
                && oldValue.isDefined(entry.getName())
                && entry.isPrivate();
    }

    /**
     * Extracts from an internal-object instance all its populated edge container fields and values.
     * Note - a defined key with no value e.g. { "key" : null } is considered an unpopulated field,
     * as well as a defined key representing an empty collection e.g. { "key" : [] }
     * @param value internal-object instance, typically a vertex
     * @return object whose keys are the edge-containing fields of the instance and whose values
     * represent the mapped json values from the instance, if they are populated. e.g. something like:
     * {
     *     "field1" : { value1 },
     *     "field2" : [ value2a, value2b ]
     * }
     */
    @VisibleForTesting
    JsonValue getEdgeContainers(JsonValue value) {
        value.expect(Map.class);

        final Set<JsonPointer> relationshipFields = schema.getRelationshipFields();
        return json(relationshipFields.stream()
                .filter(fieldPtr -> {
                    final JsonValue fieldValue = value.get(fieldPtr);
                    // Null values and empty collections are left out, so no edges are signalled
                    // for them.
                    return null != fieldValue && fieldValue.isNotNull() // value exists
                            && (!fieldValue.isCollection() || (fieldValue.isCollection() && fieldValue.size() > 0)); // value is not empty
                })
                .collect(Collectors.toMap(
                        JsonPointer::toString,
                        field -> value.get(field).getObject())));
    }

    private Promise<ActionResponse, ResourceException> patchResourceById(
            final Context context, final Request request, final String resourceId, final String revision, final List<PatchOperation> patchOperations) {
        try {
            // Both checks use the request path, not resourceId: an empty path gives 403 and a
            // nested path gives 403.
            idRequired(request.getResourcePath());
            noSubObjects(request.getResourcePath());

            // Ensure all relevant relationship fields are included in the initial read.
            final Set<JsonPointer> fields = getPatchedRelationshipFields(patchOperations);
            fields.addAll(request.getFields().stream()
                            .filter(fieldIsNotAPreCollectedPatchField(fields))
                            .collect(Collectors.toSet()));

            // Read the original object
            return readResource(RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                    context, schema, fields), repoId(resourceId))
                    // Patch the retrieved resource with all the patch operations and store changes.
                    .thenAsync(resource -> patchResource(context, request, resource, revision, patchOperations))
                    // Convert the ResourceResponse to ActionResponse
                    .then(patchedResource -> Responses.newActionResponse(patchedResource.getContent()));
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (Exception e) {
            return new InternalServerErrorException(e).asPromise();
        }
    }

    private Predicate<JsonPointer> fieldIsNotAPreCollectedPatchField(final Set<JsonPointer> patchedRelationshipFields) {
        // Requested fields under an already-included relationship are dropped; the empty pointer
        // is always kept.
        return fieldPtr -> fieldPtr.size() == 0
                || !patchedRelationshipFields.contains(JsonPointer.ptr(fieldPtr.get(0))); // Avoid duplicating relationship value
    }

    /**
     * Patch the {@link ResourceResponse}
     *
     * @param context the request context
     * @param request the patch request
     * @param resource the resource to patch
     * @param revision supplied revision, may be {@code null}
     * @param patchOperations the operations that specify what to update
     * @return promise for the updated resource
     */
    private Promise<ResourceResponse, ResourceException> patchResource(
            Context context, Request request, ResourceResponse resource, String revision,
            List<PatchOperation> patchOperations) {

        // Patch loop: with no caller revision, a revision conflict rereads the resource and tries
        // again; with a caller revision, a conflict is returned as is.
        String resourceId = resource.getId();
        // force a retry in case of precondition failed when no rev was supplied with the request
        boolean forceUpdate = revision == null;
        // retry starts equal to forceUpdate and is cleared only on the path that has already
        // returned, so a conflict with no caller revision loops until the update succeeds or
        // another exception ends it.
        boolean retry = forceUpdate;
        String rev = revision;
        while (true) {
            logger.debug("patch name={} id={}", name, request.getResourcePath());
            try {

                // Work on a copy so that, if this attempt fails, the next pass starts again from
                // the reread resource and not from a half-patched value.
                final JsonValue oldValue = resource.getContent().copy();
                if (revision == null) {
                    // if no rev has been provided as query parameter, use the rev of the
                    // resource that was read to avoid unconditional updates
                    rev = oldValue.get("_rev").asString();
                }
                List<PatchOperation> decryptedPatchOperations = new ArrayList<>();
                for (PatchOperation operation : patchOperations) {
                    // Patch operation values may arrive encrypted; they are decrypted so that they
                    // compare and merge against the decrypted stored object.
                    decryptedPatchOperations.add(PatchOperation.valueOf(
                            cryptoService.decryptIfNecessary(operation.toJsonValue())));
                }
                JsonValue newValue = decrypt(oldValue);

                // JsonValuePatch.apply changes newValue in place and reports whether anything
                // changed; an unchanged object skips the write and is simply reread.
                final boolean modified = JsonValuePatch.apply(newValue, decryptedPatchOperations);

                // Policies are checked against the patched value before storing, whether or not
                // the patch changed anything, so a patch that fails policy is refused with 403.
                if (enforcePolicies) {
                    validatePolicies(context, decryptedPatchOperations, newValue, resourceId);
                }

                if (!modified) {
                    return connectionFactory.getPrivilegedConnectionAsync(context)
                            .thenAsync(connection ->
                                    connection.readAsync(
                                            RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                    context, schema, request.getFields()),
                                            Requests.newReadRequest(repoId(resourceId))))
                            .thenAsync(prepareResponse(context, request.getFields()));
                } else {
                    if (forceUpdate) {
                        // Pins the revision that was read into the stored value, so the repository
                        // update stays conditional on it and a concurrent write raises
                        // PreconditionFailedException, which starts another pass.
                        newValue.put("_rev", rev);
                    }
                    final Optional<ResourceResponse> responseWrapper =
                            update(context, request, resourceId, rev, oldValue, newValue,
                                    getPatchedRelationshipFields(decryptedPatchOperations));

                    final Promise<ResourceResponse, ResourceException> resourceResponse = responseWrapper.map(response -> {
                        activityLogger.log(context, request, "", internalId(response.getId()).toString(),
                                oldValue, response.getContent(), Status.SUCCESS);

                        return Promises.<ResourceResponse, ResourceException>newResultPromise(response);
                    }).orElseGet(() ->
                            connectionFactory.getPrivilegedConnectionAsync(context)
                                    .thenAsync(connection -> connection.readAsync(
                                            RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                                    context, schema, request.getFields()),
                                            Requests.newReadRequest(repoId(resourceId)))))
                            .thenAsync(prepareResponse(context, request.getFields()));
                    retry = false;
                    return resourceResponse;
                }
            } catch (DuplicateRelationshipException | NoRetryPreconditionFailedException e) {
                // no retry
                return e.asPromise();
            } catch (PreconditionFailedException e) {
                // Only requests with no revision of their own are retried, after rereading with
                // the requested fields; a caller-given revision conflict is returned to the
                // caller.
                if (forceUpdate) {
                    logger.debug("Unable to update due to revision conflict. Retrying.");
                    try {
                        resource = readResource(
                                RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                                        context, schema, new HashSet<>(request.getFields())),
                                repoId(resource.getId()))
                                .getOrThrow();
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored and the patch fails.
                        Thread.currentThread().interrupt();
                        logger.debug("Unable to patch internal resource", ex);
                        return new InternalServerErrorException(ex.getMessage(), ex).asPromise();
                    } catch (ResourceException ex) {
                        return ex.asPromise();
                    }
                    if (!retry) {
                        return null;
                    }
                } else {
                    return e.asPromise();
                }
            } catch (ResourceException e) {
                return e.asPromise();
            } catch (Exception e) {
                return new InternalServerErrorException(e.getMessage(), e).asPromise();
            }
        }
    }

    /**
     * Perform patch policy enforcement checks.
     * @param context   The current context.
     * @param patchOperations   The patch operations to check.
     * @param newValue  The patched object value.
     * @param resourceId    The ID of the resource being patched.
     * @throws ResourceException    If the patch fails.
     */
    private void validatePolicies(Context context, List<PatchOperation> patchOperations,
            JsonValue newValue, String resourceId) throws ResourceException {

        JsonValue propertiesToValidate = json(object());
        for (PatchOperation operation : patchOperations) {
            // Only the top-level property of each operation is validated; removals are gathered
            // under _remove.
            String field = head.apply(operation.getField());
            if (operation.isRemove()) {
                if (propertiesToValidate.isDefined("_remove")) {
                    propertiesToValidate.get("_remove").asList(String.class).add(field);
                } else {
                    propertiesToValidate.put("_remove", array(field));
                }
            } else if (newValue.keys().contains(field)) {
                propertiesToValidate.put(field, newValue.get(field));
            }
        }

        ActionRequest policyAction = Requests.newActionRequest(POLICY_RESOURCE_PATH.concat(internalId(resourceId)).toString(),
                "validateProperty").setContent(propertiesToValidate);
        if (ContextUtil.isExternal(context)) {
            policyAction.setAdditionalParameter("external", "true");
        }
        JsonValue result = connectionFactory.getConnection().action(context, policyAction).getJsonContent();

        // A null policy result counts as success; otherwise "result" must be true, or the request
        // fails with 403 carrying the details.
        if (!result.isNull() && !result.get("result").asBoolean()) {
            logger.debug("Requested patch failed policy validation: {}", result);
            throw new ForbiddenException("Policy validation failed").setDetail(result);
        }
    }

    @Override
    public ApiDescription api(
            final ApiProducer<ApiDescription> apiProducer) {
        return apiDescription;
    }

    @Override
    public ApiDescription handleApiRequest(
            final Context context, final Request request) {
        return apiDescription;
    }

}
