package org.braledex.openidm.authz;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.util.promise.Promises.newExceptionPromise;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.TagType;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.cache.NullTemplateCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.RequestVisitor;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.router.filter.ScriptedFilter;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Pair;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedAdminFilter extends ScriptedFilter {

    private static final Logger logger = LoggerFactory.getLogger(DelegatedAdminFilter.class);
    static final JsonPointer[] JSON_POINTER_ARRAY = new JsonPointer[0];
    /**
     * The key of the array in the FORBIDDEN error detail that lists unmet attribute requirements.
     */
    static final String FAILED_REQUIREMENTS = "failedPrivilegeRequirements";
    static final int EMPTY = 0;
    private static final String DELEGATED_ADMIN = "delegated-admin";

    private final Supplier<SchemaService> schemaService;
    private final Supplier<MetricsCollector> metricsCollector;
    private final ObjectSupplierVisitor objectSupplierVisitor;
    private final Supplier<ConnectionFactory> connectionFactory;


    /**
     * Creates a {@link DelegatedAdminFilter} with pairs of {@link JsonPointer} and {@link ScriptEntry}.
     * These script entries are added to their respective phases as in the superclass.
     *
     * <p>
     * Methods from Suppliers are called when the filter is invoked, not when it is created.
     *
     * @param onRequest       pair containing a JsonPointer and ScriptEntry of onRequest, or null if not supplied
     * @param onResponse      pair containing a JsonPointer and ScriptEntry of onResponse, or null if not supplied
     * @param onFailure       pair containing a JsonPointer and ScriptEntry of onFailure, or null if not supplied
     * @param metricsCollector {@link MetricsCollector} metrics collector
     */
    public DelegatedAdminFilter(final Pair<JsonPointer, ScriptEntry> onRequest,
                                final Pair<JsonPointer, ScriptEntry> onResponse,
                                final Pair<JsonPointer, ScriptEntry> onFailure,
                                final Supplier<ConnectionFactory> connectionFactory,
                                final Supplier<SchemaService> schemaService,
                                final Supplier<MetricsCollector> metricsCollector) {
        super(onRequest, onResponse,
                onFailure, metricsCollector);
        this.schemaService = schemaService;
        this.metricsCollector = metricsCollector;
        // The visitor holds no state, so one instance serves every request.
        this.objectSupplierVisitor = new ObjectSupplierVisitor();
        this.connectionFactory = connectionFactory;

    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
                                                                   final RequestHandler next) {
        // The context is held in a mutable reference so that a PrivilegeContext created during
        // privilege evaluation replaces the incoming context. The next handler and the onResponse
        // or onFailure script then read that context. A plain local could not be reassigned inside
        // the lambdas. The other filter methods follow the same pattern.
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);

        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleAction(handlerContext.get(),
                modifiedRequest));
    }


    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context, final CreateRequest request,
                                                                                      final RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleCreate(handlerContext.get(),
                modifiedRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context, final DeleteRequest request,
                                                                                      final RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleDelete(handlerContext.get(),
                modifiedRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
                                                                    RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handlePatch(handlerContext.get(),
                modifiedRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context, final ReadRequest request,
                                                                                     final RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleRead(handlerContext.get(),
                modifiedRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context, final UpdateRequest request,
                                                                                       final RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleUpdate(handlerContext.get(),
                modifiedRequest));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context, final QueryRequest request,
                                                                             final QueryResourceHandler handler,
                                                                             final RequestHandler next) {
        AtomicReference<Context> handlerContext = new AtomicReference<>(context);
        return filterRequest(handlerContext, request, (modifiedRequest) -> next.handleQuery(handlerContext.get(),
                modifiedRequest, handler));
    }

    /**
     * Carries the logic for both request evaluation and response evaluation.
     *
     * @param handlerContext the incoming context
     * @param request        the request
     * @param handleRequest  a function that calls the next filter or handler
     * @param <Q>            type of request
     * @param <R>            type of response
     * @return A promise containing the {@link ActionResponse}, {@link QueryResponse}, or {@link ResourceResponse}.
     */
    @VisibleForTesting
    // Generics for polymorphism
    <Q extends Request, R extends Response> Promise<R, ResourceException> filterRequest(
            AtomicReference<Context> handlerContext, Q request, AsyncFunction<Q, R, ResourceException> handleRequest) {

        // Step 0, get the handler context and pass it along for any sort of getting
        Context context = handlerContext.get();

        // Step 1, call the onRequest script if available because that's where we start
        return super.evaluateOnRequest(context, request)

                // Step 2, get any privileges on failure if necessary
                .thenCatchAsync(failure -> {
                    // Add privilege context to the context chain in the handler so it can be used everywhere now
                    PrivilegeContext privilegeContext = addPrivilegeContext(context);

                    // The reference is updated only when privilege evaluation succeeds. On a
                    // rethrown or forbidden failure, onFailure still sees the original context.
                    // When onRequest succeeds, this block is skipped and no PrivilegeContext is
                    // added.
                    return evaluatePrivilegesIfNecessary(privilegeContext, request).apply(failure)
                            // handlerContext holds the latest privilege context so we can operate upon it
                            .thenOnResult(ignored -> handlerContext.set(privilegeContext));
                })

                // Step 3, call the next provided filter or handler in the chain
                .thenAsync(handleRequest)

                // Step 2a, if there was no failure when calling the handler, call the onResponse script if available
                .thenAsync(response -> super.evaluateOnResponse(handlerContext.get(), request, response),
                        // If privilege filtering fails we should call the onFailure script as normal
                        error -> super.evaluateOnFailure(handlerContext.get(), request, error));
    }

    private <Q extends Request> AsyncFunction<ResourceException, Q, ResourceException>
        evaluatePrivilegesIfNecessary(PrivilegeContext privilegeContext, Q request) {
        // Only failures whose detail carries evaluatePrivileges=true are recovered here. A missing
        // flag defaults to false, so the failure is passed on unchanged to onFailure.
        return failure -> {
            // Basically everything caught here should lead to calling onFailure script
            // However, if it's a privilege exception then we recover and carry on
            if (failure.getDetail().get("evaluatePrivileges").defaultTo(false).asBoolean()) {
                return metricsCollector.get().time(
                        getEventName(DELEGATED_ADMIN, "evaluate-privileges"),
                        () -> evaluatePrivileges(privilegeContext, request));
            } else {
                return newExceptionPromise(failure);
            }
        };
    }


    /**
     * Find the privileges that match the request and transform the request to satisfy them.
     */
    private <Q extends Request> Promise<Q, ResourceException> evaluatePrivileges(PrivilegeContext context, Q request) {

        RequestTransformer<Q> requestTransformer = new RequestTransformer<>();

        // visitPrivilegeAttributes fills this array, and it is attached only to the "No matching
        // privileges" error.
        JsonValue errorDetails =
                json(object(field(FAILED_REQUIREMENTS, array())));

        // Retrieve the privileges assigned to the authenticated subject.
        JsonValue privileges = PrivilegeService.getPrivilegesForRequestor(context);

        // Apply additional filters found on user's privilege on the privilege context.
        if (context.getCombinedPrivilegePaths().isEmpty()) {
            // Privilege filters are loaded only while no combined paths are recorded. A
            // PrivilegeContext reused from the chain keeps the filters it already holds, and they
            // are not loaded again.
            applyPrivilegesFiltersToContext(context, privileges, request.getResourcePathObject());
        }

        EdgeData edgeData = getRelationshipEdgeData(request.getResourcePathObject());

        // One supplier is shared by privilege matching and by the request transformation, so the
        // target object is fetched once for both.
        Supplier<Optional<JsonValue>> objectSupplier = request.accept(objectSupplierVisitor,
                new ObjectSupplierParameters(context, request, edgeData));

        PrivilegeVisitor privilegeVisitor = determinePrivilegeVisitor(request, context, edgeData, objectSupplier);

        JsonValue matchingPrivileges = privilegeVisitor.visitPrivileges(edgeData, privileges);

        // Perform additional requirements check on the attribute level if necessary.
        if (privilegeVisitor.visitPrivilegeAttributes(matchingPrivileges, edgeData, errorDetails)) {

            // Save the matching privilege accessFlags to the privilege context
            context.setMatchingPrivileges(matchingPrivileges);
            // Makes a copy of the fields so that any conditions refusing access to that field can be determined.
            context.setFields(new ArrayList<>(request.getFields()));

            // The transformed request replaces the original, and it is what the next handler
            // receives.
            Q finalRequest = request.accept(requestTransformer,
                    new RequestTransformerParameters(matchingPrivileges, objectSupplier,
                            context, edgeData.edgeField));

            return Promises.newResultPromise(finalRequest);
        } else if (privileges.size() != 0) {
            logger.debug("Privileges are present on roles but none match the request: {}", request);
            return ResourceException.newResourceException(ResourceException.FORBIDDEN, "No matching privileges found")
                    .setDetail(errorDetails).asPromise();
        }
        logger.debug("Access denied for the request due to no roles containing privileges");
        return ResourceException.newResourceException(ResourceException.FORBIDDEN, "Access denied").asPromise();
    }

    private PrivilegeVisitor determinePrivilegeVisitor(Request request, PrivilegeContext privilegeContext,
                                                       EdgeData edgeData,
                                                       Supplier<Optional<JsonValue>> cachingObjectSupplier) {
        // An empty edge field, as in the default EdgeData, means the request targets the object
        // itself rather than one of its relationships.
        return edgeData.edgeField.isEmpty()
                ? new OriginPrivilegeVisitor(request, privilegeContext, cachingObjectSupplier)
                : new EdgePrivilegeVisitor(request, privilegeContext, cachingObjectSupplier);
    }

    /**
     * Apply additional filters of a matching privilege, if necessary, on to the privilegeContext.
     *
     * @param privilegeContext the privilege context
     * @param privilegesConfig the configuration containing the privilege specifications
     * @param resourcePath origin resource path
     */
    private void applyPrivilegesFiltersToContext(PrivilegeContext privilegeContext,
                                                 JsonValue privilegesConfig, ResourcePath resourcePath) {
        // A caching object supplier of the authenticated subject's resource; yields empty if it cannot be read.
        Supplier<Optional<JsonValue>> objectSupplier = new CachingObjectSupplier(privilegeContext);

        for (JsonValue privilege : privilegesConfig) {
            String path = privilege.get("path").asString();
            JsonValue filter = privilege.get("filter");
            // filterString is null for both a missing and an empty filter. Such a privilege is
            // registered with alwaysTrue, and no parsed filter is saved for it.
            String filterString = filter.as(DelegatedAdminFilter::nullIfEmpty);

            // Adds all filters to registry
            QueryFilter<JsonPointer> queryFilter = interpretQueryFilter(filter,
                                                                        filterString,
                                                                        objectSupplier);
            // Every privilege contributes a filter under its path. This includes alwaysTrue for no
            // filter and alwaysFalse for a dynamic filter that could not be filled.
            privilegeContext.addCombinedPrivilegeFilters(path, queryFilter);

            addOwnRelationshipsToContext(privilegeContext, resourcePath);

            // Only non-empty filter strings are saved. The raw template string is the key, and the
            // resolved filter is the value.
            addParsedQueryFilterToContext(privilegeContext, filterString, queryFilter);
            mapAttributesAndFilterToContext(privilegeContext, privilege, filterString);
        }
    }

    /**
     * Evaluates whether this is a dynamic filter or not based on the mustache syntax {{}}.
     * @return true if dynamic using the mustache syntax.
     */
    static boolean isDynamic(String filterString) {
        // Both delimiters only need to appear somewhere in the string, in any order. Template
        // compilation decides whether the string is actually valid.
        return (Objects.nonNull(filterString)
                && filterString.contains("{{")
                && filterString.contains("}}"));
    }

    /**
     * Interpret query filter.
     * @param filter query filter
     * @param filterString query filter string
     * @param cachingObjectSupplier caching object supplier
     * @return the query filter
     */
    private QueryFilter<JsonPointer> interpretQueryFilter(JsonValue filter,
                                                          String filterString,
                                                          Supplier<Optional<JsonValue>> cachingObjectSupplier) {
        // A dynamic filter is filled from the authenticated subject's resource. If that resource
        // cannot be read, the filter becomes alwaysFalse. A static filter that is missing or empty
        // becomes alwaysTrue.
        return isDynamic(filterString)
                ? cachingObjectSupplier.get()
                        .map(resource -> parseDynamicFilter(filterString, resource))
                        .orElse(QueryFilter.alwaysFalse())
                : filter.as(DelegatedAdminFilter::trueIfEmpty);
    }

    /**
     * Parses a query filter as a dynamic privilege filter handlebars syntax string and applies resource properties.
     * Checks for null properties, if any nulls, immediately returns alwaysFalse for security.
     *
     * @param filterString the dynamic privilege filter as a handlebars syntax string
     * @param resourceContent the resource properties
     * @return the query filter
     */
    static QueryFilter<JsonPointer> parseDynamicFilter(String filterString, JsonValue resourceContent) {
        // With NullTemplateCache, templates are never cached, so each call compiles the filter
        // string again.
        final Handlebars handlebars = new Handlebars().with(NullTemplateCache.INSTANCE);

        try {
            Template template = handlebars.compileInline(filterString);
            // Each tag name is looked up as a JSON pointer in the resource. If any value is
            // missing or null, the whole filter becomes alwaysFalse rather than being rendered
            // with an empty value.
            for (String tag : template.collect(TagType.values())) {
                if (resourceContent.get(ptr(tag)).isNull()) {
                    return QueryFilter.alwaysFalse();
                }
            }
            return QueryFilters.parse(template.apply(resourceContent.asMap()));
        } catch (Exception e) {
            logger.debug("Unable to inject dynamic privilege filter values. Exception: {}", e);
            return QueryFilter.alwaysFalse();
        }
    }

    private void addOwnRelationshipsToContext(PrivilegeContext privilegeContext, ResourcePath resourcePath) {
        // The set comes from the schema of the request's resource path and is empty when no schema
        // exists. It does not depend on the privilege being processed.
        privilegeContext.setOwnRelationshipPaths(schemaService.get().getSchema(resourcePath)
                .map(this::ownRelationshipResourceCollections)
                .orElse(Collections.emptySet()));
    }

    private Set<ResourcePath> ownRelationshipResourceCollections(Schema schema) {
        // Resource collection paths from all own-relationship fields are merged, and duplicates
        // collapse in the set.
        return schema.getOwnRelationshipSchemaFields().values().stream()
                .flatMap(f -> f.getResourceCollectionPaths().stream())
                .collect(Collectors.toSet());
    }

    private void addParsedQueryFilterToContext(PrivilegeContext context,
                                               String nullIfEmptyFilterString,
                                               QueryFilter<JsonPointer> filter) {
        Optional.ofNullable(nullIfEmptyFilterString)
                .ifPresent(filterString -> context.saveParsedQueryFilter(filterString, filter));
    }

    private void mapAttributesAndFilterToContext(PrivilegeContext privilegeContext, JsonValue privilege,
                                                 String filterString) {
        JsonValue privilegeDataToSave = json(object(
                field("collectedAttributes", collectAccessFlagAttributes(privilege)),
                field("filter", filterString)));
        // The entry is keyed by the privilege path and stores the filter string as given, which is
        // null when the filter is empty.
        privilegeContext.addAttributesAndFilter(privilege.get("path").asString(), privilegeDataToSave);
    }

    /**
     * Collect the attributes from the accessFlags list.
     *
     * @param privilege the privilege
     * @return the collected attributes
     */
    static List<String> collectAccessFlagAttributes(JsonValue privilege) {
        // Missing accessFlags gives an empty list, and flags with an absent or null attribute are
        // skipped. For example, [{"attribute":"name"},{}] gives ["name"].
        return privilege.get("accessFlags").defaultTo(Collections.emptyList()).stream()
                .filter(flag -> flag.isDefined("attribute") && flag.get("attribute").isNotNull())
                .map(flag -> flag.get("attribute").asString())
                .collect(Collectors.toList());
    }

    private static QueryFilter<JsonPointer> trueIfEmpty(JsonValue filterString) {
        return Strings.isNullOrEmpty(filterString.asString())
                ? QueryFilter.alwaysTrue()
                : QueryFilters.parse(filterString.asString());
    }

    /**
     * Returns null if a filter is an empty string, else returns the filter as a string.
     *
     * @param filterString the filter string
     * @return null if empty, else a parseable filter
     */
    static String nullIfEmpty(JsonValue filterString) {
        // Null and "" both map to null, so callers need only one null check.
        return Strings.isNullOrEmpty(filterString.asString())
                ? null
                : filterString.asString();
    }

    class CachingObjectSupplier implements Supplier<Optional<JsonValue>> {

        final Context context;
        final ResourcePath resourcePath;
        JsonValue value;

        /**
         * The subject's own resource is read under a new internal client context built on a
         * RootContext, not under the incoming request context.
         */
        CachingObjectSupplier(Context context) {
            this(ClientContext.newInternalClientContext(new RootContext()), authorizedResourcePath(context));
        }

        CachingObjectSupplier(Context context, ResourcePath resourcePath) {
            this.context = context;
            this.resourcePath = resourcePath;
        }

        @Override
        public Optional<JsonValue> get() {
            // Only a successful read is cached. After a failure the value stays null, so the next
            // get() tries the read again rather than returning a stored empty result.
            if (value == null) {
                try {
                    value = connectionFactory.get().getConnection()
                            .read(context, Requests.newReadRequest(resourcePath)).getContent();
                } catch (ResourceException e) {
                    logger.debug("Exception reading resource. Resource: {} Exception: ", resourcePath, e);
                    return Optional.empty();
                }
            }
            return Optional.of(value);
        }
    }

    private EdgeData getRelationshipEdgeData(ResourcePath requestPath) {

        // At least two path elements must follow the schema path: one for the object id and one
        // for the edge field. With schema "/alpha", "/alpha/beta/gamma" gives 3 - 1 = 2 and has an
        // edge, while "/alpha/beta" gives 1 and does not. If there is no schema, the path is too
        // short, or the field is missing or not a relationship, an empty EdgeData is returned.
        return schemaService.get().getSchema(requestPath)
                .filter(schema -> requestPath.size() - schema.getResourcePath().size() > 1)
                .flatMap(schema -> {
                    // Includes the resource pattern and the resource object
                    // "/alpha/beta" in the EdgeData example.
                    ResourcePath vertex = requestPath.subSequence(0, schema.getResourcePath().size() + 1);

                    // Only includes the edge path after the vertex
                    // "gamma/delta" in the EdgeData example.
                    ResourcePath edgePath = requestPath.tail(vertex.size());

                    // The edge field (or relationship field)
                    // "gamma" in the EdgeData example.
                    JsonPointer edgeField = ptr(edgePath.get(0));

                    // Checks if the edge field refers to a relationship and is defined in the schema.
                    return schema.getField(edgeField)
                            .filter(SchemaField::isRelationship)
                            .map(schemaField -> new EdgeData(vertex, schemaField.getName()));
                })
                .orElseGet(EdgeData::new);
    }

    private PrivilegeContext addPrivilegeContext(Context context) {
        // An existing PrivilegeContext in the chain is reused, with any state it already holds.
        // Otherwise a new one wraps the current context.
        return context.containsContext(PrivilegeContext.class)
                ? context.asContext(PrivilegeContext.class)
                : new PrivilegeContext(context);
    }

    /**
     * Builds the resource path of the authenticated subject from the authorization of the security context.
     *
     * @param context the request context
     * @return the component path followed by the subject id
     */
    static ResourcePath authorizedResourcePath(Context context) {
        // The security context's authorization must contain both "component" and "id". For
        // example, component "managed/user" with id "abc" gives "managed/user/abc".
        Map<String, Object> authorization = context.asContext(SecurityContext.class).getAuthorization();
        ResourcePath componentPath = ResourcePath.resourcePath(authorization.get("component").toString());
        return componentPath.child(authorization.get("id").toString());
    }

    /**
     * Example request, with a schema resource path of "/alpha":
     *  Given ResourcePath   = "/alpha/beta/gamma/delta"
     *        OriginPath     = "/alpha/beta"
     *        EdgeSubPath    = "/gamma/delta"
     *        Edge Field     = "gamma"
     */
    static class EdgeData {
        /**
         * This is empty when the request has no relationship edge.
         */
        final ResourcePath originResourcePath;
        final String edgeField;

        EdgeData(ResourcePath originResourcePath, String edgeField) {
            this.originResourcePath = originResourcePath;
            this.edgeField = edgeField;
        }

        /**
         * This is the no-edge value, with an empty path and an empty field name.
         */
        EdgeData() {
            this.originResourcePath = ResourcePath.empty();
            this.edgeField = "";
        }
    }

    /**
     * The visitor decides which object the privilege conditions are tested against. Actions never
     * supply one. A create without an edge uses the request body, because the object does not
     * exist yet. A query without an edge has no single object. Every other case reads the origin
     * path.
     */
    class ObjectSupplierVisitor implements RequestVisitor<Supplier<Optional<JsonValue>>,
            ObjectSupplierParameters> {

        @Override
        public Supplier<Optional<JsonValue>> visitActionRequest(ObjectSupplierParameters parameters,
                                                                ActionRequest request) {
            return Optional::empty;
        }

        @Override
        public Supplier<Optional<JsonValue>> visitCreateRequest(ObjectSupplierParameters parameters,
                                                                CreateRequest request) {

            // Without an edge field the object is the request body; otherwise the origin resource is read.
            return parameters.getEdge().isEmpty()
                    ? () -> Optional.of(request.getContent())
                    : new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }

        @Override
        public Supplier<Optional<JsonValue>> visitDeleteRequest(ObjectSupplierParameters parameters,
                                                                DeleteRequest request) {
            return new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }

        @Override
        public Supplier<Optional<JsonValue>> visitPatchRequest(ObjectSupplierParameters parameters,
                                                                PatchRequest request) {
            return new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }

        @Override
        public Supplier<Optional<JsonValue>> visitQueryRequest(ObjectSupplierParameters parameters,
                                                               QueryRequest request) {

            // With an edge field, the origin resource is expected to be present in the database.
            return parameters.getEdge().isEmpty()
                    ? Optional::empty
                    : new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }

        @Override
        public Supplier<Optional<JsonValue>> visitReadRequest(ObjectSupplierParameters parameters,
                                                              ReadRequest request) {
            return new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }

        @Override
        public Supplier<Optional<JsonValue>> visitUpdateRequest(ObjectSupplierParameters parameters,
                                                                UpdateRequest request) {
            return new CachingObjectSupplier(parameters.getContext(), parameters.getResourcePath());
        }
    }

    static class ObjectSupplierParameters {
        private final Context context;
        private final ResourcePath resourcePath;
        private final String edge;

        ObjectSupplierParameters(Context context, Request request, EdgeData edgeData) {
            this.context = context;
            // An empty origin path means there is no edge, so the request path itself points to
            // the object.
            this.resourcePath = edgeData.originResourcePath.isEmpty()
                    ? request.getResourcePathObject()
                    : edgeData.originResourcePath;
            this.edge = edgeData.edgeField;
        }

        Context getContext() {
            return context;
        }

        ResourcePath getResourcePath() {
            return resourcePath;
        }

        String getEdge() {
            return edge;
        }
    }

    static class RequestTransformerParameters {
        private final JsonValue matchingPrivileges;
        private final Supplier<Optional<JsonValue>> cachingObjectSupplier;
        private final PrivilegeContext privilegeContext;
        private final String edgeField;

        RequestTransformerParameters(JsonValue matchingPrivileges,
                                     Supplier<Optional<JsonValue>> cachingObjectSupplier,
                                     PrivilegeContext privilegeContext,
                                     String edgeField) {
            this.matchingPrivileges = matchingPrivileges;
            this.cachingObjectSupplier = cachingObjectSupplier;
            this.privilegeContext = privilegeContext;
            this.edgeField = edgeField;
        }

        JsonValue getListOfMatchingPrivileges() {
            return matchingPrivileges;
        }

        Supplier<Optional<JsonValue>> getCachingObjectSupplier() {
            return cachingObjectSupplier;
        }

        PrivilegeContext getPrivilegeContext() {
            return privilegeContext;
        }

        String getEdgeField() {
            return edgeField;
        }
    }

}
