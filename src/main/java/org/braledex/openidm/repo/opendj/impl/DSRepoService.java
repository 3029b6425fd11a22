package org.braledex.openidm.repo.opendj.impl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.braledex.directory.InMemoryDirectory;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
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
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.repo.RepoHints;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The repository ({@code repo/*}) on a directory, configured by {@code conf/repo.ds.json} (and chosen instead of the
 * JDBC repository when that file is there in place of {@code conf/repo.jdbc.json}):
 * <ul>
 * <li>{@code resourceMapping}: {@code explicitMapping} and {@code genericMapping}, each collection to its object
 * mapping ({@code dnTemplate}, {@code properties}; a key ending in {@code /*} maps every collection under it, the
 * longest such key winning), and {@code defaultMapping} for every other collection. A property of {@code type}
 * {@code reference} or {@code reverseReference} is a reference property (see {@link ReferenceProperty}); an object
 * mapping with {@code subResources} (path part to path template) serves sub-resources;</li>
 * <li>{@code useSpecReferenceTypeHandlers}: the spec-reference handlers rather than the legacy ones.</li>
 * </ul>
 * Each collection gets a {@link TypeHandler}: the directory's, wrapped by the graph handler when the collection has
 * reference properties, and by the relationship decorator for {@code relationships}; {@code repo/schema} is served by
 * the {@link SchemaTypeHandler}, which writes relationship properties into {@code config/repo.ds}. A change of the
 * configuration rebuilds the handlers; the directory keeps its entries.
 * <p>
 * The directory is a stand-in here ({@link InMemoryDirectory}), standing where the directory's REST gateway would.
 */
@Component(name = DSRepoService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true,
        service = { RequestHandler.class, RepoHints.class })
@RouterPrefix("repo/*")
@ServiceDescription("Repository service on a directory")
@ServiceVendor("BraleDex AS.")
public class DSRepoService implements RequestHandler, RepoHints, TypeHandlerService {

    /** The component's pid; its configuration is {@code conf/repo.ds.json}. */
    public static final String PID = "org.braledex.openidm.repo.ds";

    private static final Logger logger = LoggerFactory.getLogger(DSRepoService.class);

    private static final String SCHEMA = "schema";
    private static final String RELATIONSHIPS = "relationships";
    private static final String WILDCARD = "/*";

    @Reference
    EnhancedConfig enhancedConfig;

    @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
    ConnectionFactory connectionFactory;

    // The directory asks for a collection's properties through objectMapping, which reads config
    // at call time. config is null until init runs, and each new configuration is seen without
    // rebuilding the directory.
    private final InMemoryDirectory directory = new InMemoryDirectory(collection -> objectMapping(collection)
            .get("properties"));
    private volatile JsonValue config;
    private volatile DSRepoHints repoHints;
    private volatile TypeHandlerFactory factory;
    private volatile TypeHandler schemaHandler;
    // init replaces this map and never clears it. getHandlerFor reads the field on every call, so
    // handlers built from an older configuration are no longer found.
    private volatile Map<String, TypeHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Reads the configuration, and reads it again when it changes.
     *
     * @param context the component context
     */
    @Activate
    @Modified
    void activate(ComponentContext context) {
        // This is bound to both activation and modification, so every configuration change runs
        // init again.
        init(enhancedConfig.getConfigurationAsJson(context));
        logger.info("Repository started on the directory with the {} handlers",
                repoHints.useSpecReferenceTypeHandlers() ? "spec-reference" : "legacy reference");
    }

    /**
     * Builds the handlers from a configuration.
     *
     * @param repoConfig the repository configuration
     */
    void init(JsonValue repoConfig) {
        // This check comes before any field is assigned. A configuration without resourceMapping
        // throws here and leaves the handlers of the previous configuration in place.
        repoConfig.get("resourceMapping").required();
        config = repoConfig;
        repoHints = new DSRepoHints(repoConfig);
        factory = repoHints.useSpecReferenceTypeHandlers()
                ? new SpecReferenceTypeHandlerFactoryImpl(this, repoHints)
                : new TypeHandlerFactoryImpl(this);
        schemaHandler = new SchemaTypeHandler(connectionFactory, repoConfig.copy(), directory, repoHints);
        // Handlers are built lazily from the new configuration, each on its first use.
        handlers = new ConcurrentHashMap<>();
    }

    /**
     * Returns the object mapping of a collection: the one of its name in {@code explicitMapping}, else in
     * {@code genericMapping}, else of the longest {@code /*} key it falls under, else {@code defaultMapping}.
     */
    private JsonValue objectMapping(String collection) {
        final JsonValue mappings = config.get("resourceMapping");
        JsonValue found = mappings.get("defaultMapping");
        int longest = -1;
        // genericMapping is scanned before explicitMapping, and a tie passes the test below, so a
        // key present in both resolves to explicitMapping. An exact name scores Integer.MAX_VALUE
        // and beats every wildcard.
        for (String kind : new String[] { "genericMapping", "explicitMapping" }) {
            for (String key : mappings.get(kind).keys()) {
                final int length = key.equals(collection) ? Integer.MAX_VALUE
                        : key.endsWith(WILDCARD) && collection.startsWith(key.substring(0, key.length() - 1))
                        ? key.length() : -1;
                // The length test skips keys that do not match, which score -1.
                if (length >= longest && length >= 0) {
                    longest = length;
                    found = mappings.get(kind).get(key);
                }
            }
        }
        return found;
    }

    @Override
    public TypeHandler getHandlerFor(String resourceCollection) {
        // There is one handler per collection, built at first use. If newHandler throws,
        // computeIfAbsent stores nothing, so the next request tries again.
        return handlers.computeIfAbsent(ResourcePath.valueOf(resourceCollection).toString(), this::newHandler);
    }

    private TypeHandler newHandler(String collection) {
        // The schema collection does not use resourceMapping at all.
        if (SCHEMA.equals(collection)) {
            return schemaHandler;
        }
        final JsonValue mapping = objectMapping(collection);
        final TypeHandler handler;
        try {
            handler = mapping.get("subResources").isMap()
                    ? new SubResourceDJTypeHandler(ResourcePath.valueOf(collection), directory, mapping,
                            config.get("commands"), mapping.get("subResources").asMap(String.class))
                    : new ExplicitDJTypeHandler(ResourcePath.valueOf(collection), directory, mapping,
                            config.get("commands"));
        } catch (IOException e) {
            // The exception is unchecked so it can leave computeIfAbsent; dispatch turns it into
            // an internal server error.
            throw new IllegalStateException("The mapping of " + collection + " is not valid: " + e.getMessage(), e);
        }
        // relationships gets the decorator around the plain handler and never the graph handler,
        // whatever reference properties its mapping declares.
        if (RELATIONSHIPS.equals(collection)) {
            return factory.newRelationshipTypeHandlerDecorator(config.get("resourceMapping"), handler);
        }
        // Only collections with reference properties are wrapped in the graph handler.
        return handler.getReferenceProperties().isEmpty() ? handler : factory.newGraphTypeHandler(handler);
    }

    @Override
    public boolean isEdgeFieldAugmentationRequired(Context context) {
        return repoHints.isEdgeFieldAugmentationRequired(context);
    }

    // ---- requests, each to the handler of its collection: the path of a create, query or action, the parent of
    // the path of a request on one object, and the schema handler for everything under schema

    private <V> Promise<V, ResourceException> dispatch(Request request, boolean onObject,
            Function<TypeHandler, Promise<V, ResourceException>> call) {
        final ResourcePath path = request.getResourcePathObject();
        try {
            // For example, a read of "managed/user/42" goes to "managed/user", a create on
            // "managed/user" goes to "managed/user", and anything under "schema" goes to the
            // schema handler whatever its depth.
            return call.apply(getHandlerFor(!path.isEmpty() && SCHEMA.equals(path.get(0)) ? SCHEMA
                    : onObject ? path.parent().toString() : path.toString()));
        } catch (RuntimeException e) {
            // Only failures thrown synchronously, such as an invalid mapping, land here. A failed
            // promise from the handler passes through unchanged.
            logger.debug("Repository request on {} failed", path, e);
            return new InternalServerErrorException("Repository request on " + path + " failed: " + e.getMessage(),
                    e).asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return dispatch(request, false, handler -> handler.handleCreate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return dispatch(request, true, handler -> handler.handleRead(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return dispatch(request, true, handler -> handler.handleUpdate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return dispatch(request, true, handler -> handler.handlePatch(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return dispatch(request, true, handler -> handler.handleDelete(context, request));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return dispatch(request, false, typeHandler -> typeHandler.handleQuery(context, request, handler));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return dispatch(request, false, handler -> handler.handleAction(context, request));
    }
}
