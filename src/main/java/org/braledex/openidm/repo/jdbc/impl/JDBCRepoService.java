package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.ServiceUnavailableException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.config.enhanced.InvalidException;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.datasource.jdbc.DataSourceService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.repo.RepoHints;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.OracleExceptionHandler;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The repository ({@code repo/*}) on a relational database, configured by {@code conf/repo.jdbc.json}:
 * <ul>
 * <li>{@code dbType}: {@code MYSQL} or {@code MARIADB} (the dialect that runs here), {@code POSTGRESQL},
 * {@code MSSQL}, {@code DB2} or {@code ORACLE};</li>
 * <li>{@code dbSchema}: the schema (database) that qualifies the tables, or none;</li>
 * <li>{@code useDataSource}: the name of the {@link DataSourceService} to take connections from
 * ({@code default}, from {@code conf/datasource.jdbc-default.json});</li>
 * <li>{@code maxTxRetry}: how often an operation that failed on a deadlock or lock timeout is run in all;</li>
 * <li>{@code queries} and {@code commands}: {@code genericTables} and {@code explicitTables}, each an object of id to
 * SQL, shared by the tables of that kind; a table's mapping may add {@code queries} and {@code commands} of its
 * own;</li>
 * <li>{@code resourceMapping}: {@code genericMapping} (collection to generic table: {@code mainTable},
 * {@code propertiesTable}, {@code searchableDefault}, {@code properties}), {@code explicitMapping} (collection to
 * explicit table: {@code table}, {@code objectToColumn}), {@code default} (the generic table of every other
 * collection) and {@code aliases} (collection to the collection it is another name of). A key
 * ending in {@code /*} maps every collection under it, the longest such key winning.</li>
 * </ul>
 * Requests reach it with the path after {@code repo/}: a collection such as {@code managed/user}, or an object
 * such as {@code managed/user/bjensen}. Create, update, patch and delete run in one transaction each, and are run
 * again when the database reports a deadlock or lock timeout. Actions run the commands the configuration names:
 * {@code _action=command&commandId=<id>}, or {@code _action=<id>}; their parameters are the request's additional
 * parameters and the fields of its content.
 * <p>
 * Reads and queries that ask for relationship fields (a {@link RelationshipSchemaContext}) go through the graph
 * handler, which joins the objects to their edges; a query of {@code relationships} for one object's property (an
 * {@link OriginResourceContext}) is an edge query, which joins the edges to the objects they point at.
 */
@Component(name = JDBCRepoService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true,
        service = { RequestHandler.class, RepoHints.class })
@RouterPrefix("repo/*")
@ServiceDescription("Repository service on a JDBC database")
@ServiceVendor("BraleDex AS.")
public class JDBCRepoService implements RequestHandler, RepoHints {

    /** The component's pid; its configuration is {@code conf/repo.jdbc.json}. */
    public static final String PID = "org.braledex.openidm.repo.jdbc";

    private static final Logger logger = LoggerFactory.getLogger(JDBCRepoService.class);

    /** The answer to a query that pages both by offset and by cookie. */
    static final Promise<QueryResponse, ResourceException> ONLY_SINGLE_PAGING_MECHANISM_IS_SUPPORTED =
            new BadRequestException("Only one paging mechanism is supported: _pagedResultsOffset or "
                    + "_pagedResultsCookie, not both").asPromise();

    /** The collection holding the edges between objects. */
    static final String RELATIONSHIPS = "relationships";

    private static final String REPO_PREFIX = "repo/";
    private static final String WILDCARD = "*";

    // The dynamic data source references fill and empty this map while requests read it.
    private final Map<String, DataSourceService> dataSources = new ConcurrentHashMap<>();
    @Reference
    EnhancedConfig enhancedConfig;

    @Reference
    MetricsCollector metricsCollector;

    // This is volatile because the optional dynamic reference can change while requests run.
    // Explicit handlers read it through a supplier each time they use it.
    private volatile CryptoService cryptoService;

    private String dataSourceName;
    private int maxTxRetry;
    private SQLExceptionHandler sqlExceptionHandler;
    /** The handlers of the collections named exactly. */
    private final Map<String, TableHandler> handlers = new HashMap<>();
    /** The handlers of the collections under a prefix ending in {@code /}, longest prefix first. */
    private final List<Map.Entry<String, TableHandler>> prefixHandlers = new ArrayList<>();
    private TableHandler defaultHandler;
    private final Map<String, String> aliases = new HashMap<>();
    private TableHandler graphHandler;
    private RelationshipResources relationshipResources;

    /**
     * Binds a data source, known by its name.
     *
     * @param service the data source
     * @param properties its service properties, with the name in {@code config.factory-pid}
     */
    @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC)
    void bindDataSourceService(DataSourceService service, Map<String, Object> properties) {
        // A later data source bound under the same name replaces the earlier one. A missing name
        // property gives the key "null".
        dataSources.put(String.valueOf(properties.get(DataSourceService.DATA_SOURCE_NAME_PROPERTY)), service);
    }

    void unbindDataSourceService(DataSourceService service, Map<String, Object> properties) {
        // Removal goes by identity, not by name. Unbinding a service that was already replaced
        // under its name leaves the replacement bound.
        dataSources.values().removeIf(bound -> bound == service);
    }

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
    void bindCryptoService(CryptoService service) {
        cryptoService = service;
    }

    void unbindCryptoService(CryptoService service) {
        // Clear only if the leaving service is still the current one. With a dynamic reference, a
        // replacement can bind before the old service unbinds.
        if (cryptoService == service) {
            cryptoService = null;
        }
    }

    /**
     * Reads the configuration and builds the table handlers.
     *
     * @param context the component context
     * @throws InternalServerErrorException if a table mapping is not valid
     */
    @Activate
    void activate(ComponentContext context) throws InternalServerErrorException {
        init(enhancedConfig.getConfigurationAsJson(context));
        // The default handler counts as one mapping.
        logger.info("Repository started on data source {} with {} table mappings", dataSourceName,
                handlers.size() + prefixHandlers.size() + (defaultHandler != null ? 1 : 0));
    }

    /**
     * Builds the handlers from a configuration.
     *
     * @param config the repository configuration
     * @throws InternalServerErrorException if a table mapping is not valid
     */
    void init(JsonValue config) throws InternalServerErrorException {
        final DatabaseType dbType = DatabaseType.of(config.get("dbType").defaultTo("MYSQL").asString());
        final String dbSchema = config.get("dbSchema").asString();
        dataSourceName = config.get("useDataSource").defaultTo("default").asString();
        // Values of 0 or below count as 1, so run always makes at least one attempt. With the
        // default of 5, an operation runs up to 5 times, which is 4 retries.
        maxTxRetry = Math.max(1, config.get("maxTxRetry").defaultTo(5).asInteger());
        sqlExceptionHandler = dbType.newSQLExceptionHandler();

        final JsonValue mapping = config.get("resourceMapping");
        final JsonValue queries = config.get("queries");
        final JsonValue commands = config.get("commands");
        // The LinkedHashMap keeps configuration order. A key present in both mappings ends up with
        // the explicit handler, because the later put replaces the generic one.
        final Map<String, TableHandler> byKey = new LinkedHashMap<>();
        for (String key : mapping.get("genericMapping").keys()) {
            final JsonValue table = mapping.get("genericMapping").get(key);
            byKey.put(key, dbType.newGenericHandler(table, dbSchema,
                    merged(queries.get("genericTables"), table.get("queries")),
                    merged(commands.get("genericTables"), table.get("commands")),
                    sqlExceptionHandler, metricsCollector));
        }
        for (String key : mapping.get("explicitMapping").keys()) {
            final JsonValue table = mapping.get("explicitMapping").get(key);
            final String tableName = table.get("table").required().asString();
            // The handler gets a supplier rather than the crypto service itself, so it sees a
            // crypto service bound or unbound after init.
            byKey.put(key, dbType.newExplicitHandler(tableName, table.get("objectToColumn").required().asMap(),
                    dbSchema, merged(queries.get("explicitTables"), table.get("queries")),
                    merged(commands.get("explicitTables"), table.get("commands")),
                    sqlExceptionHandler, () -> cryptoService, metricsCollector));
        }
        // Reset everything so that calling init a second time keeps nothing from the previous
        // configuration.
        handlers.clear();
        prefixHandlers.clear();
        aliases.clear();
        defaultHandler = null;
        byKey.forEach((key, handler) -> {
            final String type = trimStartingSlash(key);
            if (WILDCARD.equals(type)) {
                defaultHandler = handler;
            } else if (type.endsWith("/" + WILDCARD)) {
                prefixHandlers.add(Map.entry(type.substring(0, type.length() - 1), handler));
            } else {
                handlers.put(type, handler);
            }
        });
        // The "default" mapping is used only when no mapping key is "*".
        if (defaultHandler == null && mapping.get("default").isMap()) {
            defaultHandler = dbType.newGenericHandler(mapping.get("default"), dbSchema,
                    merged(queries.get("genericTables"), mapping.get("default").get("queries")),
                    merged(commands.get("genericTables"), mapping.get("default").get("commands")),
                    sqlExceptionHandler, metricsCollector);
        }
        // Longest prefix first, so the first match in getTableHandler is the longest. The sort is
        // stable, so prefixes of equal length keep their configuration order.
        prefixHandlers.sort(Comparator.comparing((Map.Entry<String, TableHandler> e) -> e.getKey().length())
                .reversed());
        for (String alias : mapping.get("aliases").keys()) {
            // Leading slashes are trimmed on both sides. An alias resolves one step only, because
            // collectionOf does not follow chains.
            aliases.put(trimStartingSlash(alias), trimStartingSlash(mapping.get("aliases").get(alias).asString()));
        }

        // The provider reads the handler maps at call time, not now. The graph handler gets the
        // relationship resources through a supplier, so it sees the instance created just above.
        final Function<String, TableHandler> tableHandlerProvider = this::getTableHandler;
        relationshipResources = new RelationshipResources(tableHandlerProvider);
        graphHandler = dbType.newGraphHandler(config, tableHandlerProvider, metricsCollector,
                () -> relationshipResources);
    }

    /** A configuration of shared queries or commands, with those of one table added. */
    private static JsonValue merged(JsonValue shared, JsonValue own) {
        final Map<String, Object> all = new LinkedHashMap<>();
        if (shared.isMap()) {
            all.putAll(shared.asMap());
        }
        // A table's own entries replace shared entries with the same id. A part that is not a map
        // is ignored.
        if (own.isMap()) {
            all.putAll(own.asMap());
        }
        return json(all);
    }

    /**
     * Removes the leading slashes of a path.
     *
     * @param id a path, such as {@code /managed/user}
     * @return the path without leading slashes, such as {@code managed/user}
     */
    static String trimStartingSlash(String id) {
        int start = 0;
        // All leading slashes are removed: "//a" gives "a", and "///" gives "".
        while (start < id.length() && id.charAt(start) == '/') {
            start++;
        }
        return id.substring(start);
    }

    /**
     * The collection a path names: without leading slashes and {@code repo/}, an alias replaced by its collection.
     */
    private String collectionOf(String path) {
        String type = trimStartingSlash(path);
        // Only one "repo/" is stripped, and only after the leading slashes are gone. For example,
        // "/repo/managed/user/" gives "managed/user".
        if (type.startsWith(REPO_PREFIX)) {
            type = type.substring(REPO_PREFIX.length());
        }
        while (type.endsWith("/")) {
            type = type.substring(0, type.length() - 1);
        }
        // The alias applies to the whole remaining path, once.
        return aliases.getOrDefault(type, type);
    }

    /**
     * Returns the handler of a collection: the one mapped to it by name, else the one of the longest prefix it falls
     * under, else the default.
     *
     * @param type the collection, such as {@code managed/user}
     * @return the handler, or null if the collection is mapped to none
     */
    TableHandler getTableHandler(String type) {
        if (type == null) {
            return null;
        }
        // This goes through collectionOf again, so callers may pass raw paths or aliases.
        final String collection = collectionOf(type);
        final TableHandler handler = handlers.get(collection);
        if (handler != null) {
            return handler;
        }
        for (Map.Entry<String, TableHandler> prefix : prefixHandlers) {
            // A plain prefix match. Prefix keys end in "/", so only collections below the prefix
            // match.
            if (collection.startsWith(prefix.getKey())) {
                return prefix.getValue();
            }
        }
        // This may be null when nothing is mapped as the default.
        return defaultHandler;
    }

    private TableHandler requireTableHandler(String type) throws ResourceException {
        // the relationship schema (repo/schema/...) is a type of the directory repository; these tables keep
        // relationships generically and need none
        if (type.equals("schema") || type.startsWith("schema/")) {
            throw new NotSupportedException("The repository keeps no relationship schema");
        }
        final TableHandler handler = getTableHandler(type);
        // An empty collection is rejected even when a default handler exists.
        if (handler == null || type.isEmpty()) {
            throw new NotFoundException("No table is mapped to the collection " + type);
        }
        return handler;
    }

    /**
     * Returns a connection of the configured data source.
     *
     * @return the connection, to be closed by the caller
     * @throws SQLException if the data source is not bound or fails
     */
    Connection getConnection() throws SQLException {
        final DataSourceService dataSource = dataSources.get(dataSourceName);
        if (dataSource == null) {
            // SQL state 08001 belongs to the standard connection-exception class. It is thrown
            // before any connection exists, so run never retries it.
            throw new SQLNonTransientConnectionException("The data source " + dataSourceName
                    + " of the repository is not available", "08001");
        }
        return dataSource.getDataSource().getConnection();
    }

    // ---- requests

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        try {
            final String type = collectionOf(request.getResourcePath());
            final TableHandler handler = requireTableHandler(type);
            // A missing or empty new id gets a random UUID.
            final String localId = request.getNewResourceId() != null && !request.getNewResourceId().isEmpty()
                    ? request.getNewResourceId()
                    : UUID.randomUUID().toString();
            final String fullId = type + "/" + localId;
            // Absent or JSON-null content is stored as an empty object.
            final JsonValue content = request.getContent() == null || request.getContent().isNull()
                    ? json(object()) : request.getContent().copy();
            return Promises.newResultPromise(inTransaction(fullId,
                    connection -> handler.create(context, fullId, type, localId, content, connection)));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            final ObjectPath path = objectPath(request.getResourcePathObject());
            final TableHandler tableHandler = requireTableHandler(path.type);
            final TableHandler handler = usesGraph(context) ? graphHandler : tableHandler;
            // Reads run without a transaction, but run still retries them on failures that may
            // pass.
            return Promises.newResultPromise(inAutoCommit(path.fullId,
                    connection -> {
                        // SQL and resource exceptions pass through unchanged so run can retry or
                        // map them. Only I/O failures are wrapped.
                        try {
                            return handler.read(context, path.fullId, path.type, path.localId, connection);
                        } catch (ResourceException | SQLException e) {
                            throw e;
                        } catch (java.io.IOException e) {
                            throw new InternalServerErrorException("Reading " + path.fullId + " failed", e);
                        }
                    }));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        try {
            final ObjectPath path = objectPath(request.getResourcePathObject());
            final TableHandler handler = requireTableHandler(path.type);
            final JsonValue content = request.getContent() == null || request.getContent().isNull()
                    ? json(object()) : request.getContent().copy();
            return Promises.newResultPromise(inTransaction(path.fullId,
                    connection -> handler.update(context, path.fullId, path.type, path.localId,
                            request.getRevision(), content, connection)));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        try {
            final ObjectPath path = objectPath(request.getResourcePathObject());
            final TableHandler handler = requireTableHandler(path.type);
            return Promises.newResultPromise(inTransaction(path.fullId, connection -> {
                // This runs inside the transaction work, so a retry reads the object again and
                // reapplies the patch to the fresh content.
                final ResourceResponse existing =
                        handler.readForUpdate(context, path.fullId, path.type, path.localId, connection);
                final String revision = request.getRevision();
                // A null or "*" revision skips the check.
                if (revision != null && !WILDCARD.equals(revision)
                        && !revision.equals(existing.getRevision())) {
                    throw new PreconditionFailedException("The revision " + revision + " of " + path.fullId
                            + " is not the current one, " + existing.getRevision());
                }
                final JsonValue content = existing.getContent().copy();
                JsonValuePatch.apply(content, request.getPatchOperations());
                // The update checks against the revision just read, not the one in the request.
                return handler.update(context, path.fullId, path.type, path.localId, existing.getRevision(),
                        content, connection);
            }));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        try {
            final ObjectPath path = objectPath(request.getResourcePathObject());
            final TableHandler handler = requireTableHandler(path.type);
            return Promises.newResultPromise(inTransaction(path.fullId,
                    connection -> handler.delete(context, path.fullId, path.type, path.localId,
                            request.getRevision(), connection)));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        try {
            final String type = collectionOf(request.getResourcePath());
            final TableHandler tableHandler = requireTableHandler(type);
            // A _queryExpression alone is rejected, and the message says so.
            if (request.getQueryId() == null && request.getQueryFilter() == null) {
                throw new BadRequestException("A query needs _queryFilter or _queryId"
                        + (request.getQueryExpression() != null ? "; _queryExpression is not supported" : ""));
            }
            // The copied request carries the resolved collection, so an alias never reaches the
            // handlers.
            final QueryRequest typedRequest = Requests.copyOfQueryRequest(request).setResourcePath(type);
            if (isEdgeQuery(context, type)) {
                // The edge handler answers every collection lookup during this query.
                final TableHandler edgeHandler = new EdgeQueryTableHandler(this::getTableHandler, tableHandler,
                        sqlExceptionHandler, () -> relationshipResources);
                return new JDBCRepoServiceHandleQuery(this::getConnection, collection -> edgeHandler)
                        .handleQuery(type, type, context, typedRequest, handler, edgeHandler);
            }
            return new JDBCRepoServiceHandleQuery(this::getConnection, this::getTableHandler)
                    .handleQuery(type, type, context, typedRequest, handler,
                            usesGraph(context) ? graphHandler : tableHandler);
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        try {
            final String type = collectionOf(request.getResourcePath());
            final TableHandler handler = requireTableHandler(type);
            final Map<String, Object> params = new HashMap<>();
            // Content fields go in first, so additional parameters with the same name override
            // them.
            if (request.getContent() != null && request.getContent().isMap()) {
                params.putAll(request.getContent().asMap());
            }
            params.putAll(request.getAdditionalParameters());
            // Any action other than "command" is itself the command id and overrides one given in
            // the parameters. For example, _action=purge runs command "purge".
            if (!"command".equals(request.getAction())) {
                params.put(TableQueries.COMMAND_ID, request.getAction());
            } else if (params.get(TableQueries.COMMAND_ID) == null) {
                throw new BadRequestException("The action command needs the parameter " + TableQueries.COMMAND_ID);
            }
            // The collection serves only as the label in retry and failure messages.
            final Integer rows = inTransaction(type, connection -> handler.command(context, type, params, connection));
            // The response is {"rows": n}, using whatever count the handler returns.
            return Promises.newResultPromise(Responses.newActionResponse(json(object(field("rows", rows)))));
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * The JDBC repository does not fill in the fields of the objects an edge points at unless the request asks for
     * them; the relationship layer completes the edges that lack them.
     */
    @Override
    public boolean isEdgeFieldAugmentationRequired(Context context) {
        // This always returns true, whatever the context.
        return true;
    }

    /** Whether a read or query asks for relationship fields, which the graph handler joins in. */
    private boolean usesGraph(Context context) {
        // Only a relationship context that asks for at least one field switches to the graph
        // handler.
        return graphHandler != null && context.containsContext(RelationshipSchemaContext.class)
                && !context.asContext(RelationshipSchemaContext.class).getRequestedFieldNames().isEmpty();
    }

    /** Whether a query lists the edges of one object's relationship property. */
    private boolean isEdgeQuery(Context context, String type) {
        if (!RELATIONSHIPS.equals(type) || !context.containsContext(OriginResourceContext.class)) {
            return false;
        }
        final OriginResourceContext origin = context.asContext(OriginResourceContext.class);
        // Both the origin id and the origin property are needed. Otherwise the query is a plain
        // query of the relationships table.
        return origin.getOriginResourceId() != null && origin.getOriginResourceProperty() != null;
    }

    // ---- paths and transactions

    /** An object's collection and id. */
    private static final class ObjectPath {
        final String type;
        final String localId;
        final String fullId;

        ObjectPath(String type, String localId) {
            this.type = type;
            this.localId = localId;
            this.fullId = type + "/" + localId;
        }
    }

    private ObjectPath objectPath(ResourcePath path) throws BadRequestException {
        final String relative = collectionOf(path.toString());
        final int slash = relative.lastIndexOf('/');
        // The last segment is the id. For example, "managed/user/bjensen" gives type
        // "managed/user" and id "bjensen". A path with no slash names no object.
        if (slash <= 0 || slash == relative.length() - 1) {
            throw new BadRequestException("The path " + path + " names no object: collection/id expected");
        }
        // The collection part goes through collectionOf again, so an alias of the collection
        // resolves here too.
        return new ObjectPath(collectionOf(relative.substring(0, slash)), relative.substring(slash + 1));
    }

    /** Work on a connection. */
    @FunctionalInterface
    interface ConnectionWork<T> {
        T run(Connection connection) throws SQLException, ResourceException;
    }

    /**
     * Runs the work in a transaction, committed when it succeeds and rolled back when it fails; runs it again, up
     * to {@code maxTxRetry} times in all, when the database failure is one that may pass.
     */
    private <T> T inTransaction(String fullId, ConnectionWork<T> work) throws ResourceException {
        return run(fullId, work, true);
    }

    /** Runs the work with auto-commit, as reads do. */
    private <T> T inAutoCommit(String fullId, ConnectionWork<T> work) throws ResourceException {
        return run(fullId, work, false);
    }

    private <T> T run(String fullId, ConnectionWork<T> work, boolean transaction) throws ResourceException {
        // The loop ends only by returning a result or throwing.
        for (int attempt = 1;; attempt++) {
            Connection connection = null;
            try {
                connection = getConnection();
                // This is set on every attempt. For a transaction it is false, so the commit below
                // and the rollbacks bracket all of the work.
                connection.setAutoCommit(!transaction);
                final T result = work.run(connection);
                if (transaction) {
                    connection.commit();
                }
                return result;
            } catch (SQLException e) {
                // Roll back before deciding on a retry, so a retry starts from the committed
                // state.
                rollback(connection, transaction);
                // A failure to get a connection is never retried. With maxTxRetry 5, the fifth
                // failure is thrown.
                if (attempt < maxTxRetry && connection != null && sqlExceptionHandler.isRetryable(e, connection)) {
                    logger.debug("Attempt {} on {} failed and is retried: {}", attempt, fullId, e.getMessage());
                    continue;
                }
                throw toResourceException(fullId, e);
            } catch (ResourceException | RuntimeException e) {
                rollback(connection, transaction);
                throw e;
            } finally {
                // This also runs on continue, so each attempt's connection is closed before the
                // next attempt takes a new one.
                CleanupHelper.loggedClose(connection);
            }
        }
    }

    private static void rollback(Connection connection, boolean transaction) {
        if (connection != null && transaction) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                // A failed rollback is only logged, so the caller still gets the exception that
                // caused it.
                logger.warn("Rolling back a repository transaction failed", e);
            }
        }
    }

    private ResourceException toResourceException(String fullId, SQLException e) {
        logger.debug("Repository operation on {} failed: SQL state {}, code {}", fullId, e.getSQLState(),
                e.getErrorCode(), e);
        // Duplicate keys are checked first and map to 412. Connection failures map to 503, and
        // everything else to 500.
        if (sqlExceptionHandler.isErrorType(e, ErrorType.DUPLICATE_ENTRY)) {
            return new PreconditionFailedException("An object with the same key as " + fullId + " exists", e);
        }
        if (sqlExceptionHandler.isErrorType(e, ErrorType.CONNECTION_FAILURE)) {
            return new ServiceUnavailableException("The repository database is not available: " + e.getMessage(),
                    e);
        }
        return new InternalServerErrorException("Repository operation on " + fullId + " failed: " + e.getMessage(),
                e);
    }

    // ---- dialects

    /** The databases, and the handler classes of each. */
    enum DatabaseType {
        MYSQL, POSTGRESQL, MSSQL, DB2, ORACLE;

        static DatabaseType of(String name) {
            // Surrounding spaces and case are ignored.
            final String upper = name.trim().toUpperCase(Locale.ROOT);
            // MARIADB is another name for the MySQL dialect.
            if ("MARIADB".equals(upper)) {
                return MYSQL;
            }
            try {
                return valueOf(upper);
            } catch (IllegalArgumentException e) {
                // An unknown dbType fails the activation.
                throw new InvalidException("Unknown dbType " + name + " in the repository configuration");
            }
        }

        SQLExceptionHandler newSQLExceptionHandler() {
            // MYSQL, POSTGRESQL and MSSQL share the default handler.
            switch (this) {
            case DB2:
                return new DB2SQLExceptionHandler();
            case ORACLE:
                return new OracleExceptionHandler();
            default:
                return new DefaultSQLExceptionHandler();
            }
        }

        TableHandler newExplicitHandler(String table, Map<String, Object> objectToColumn, String dbSchema,
                JsonValue queries, JsonValue commands, SQLExceptionHandler exceptionHandler,
                java.util.function.Supplier<CryptoService> crypto, MetricsCollector metrics)
                throws InternalServerErrorException {
            switch (this) {
            case MYSQL:
                return new MySQLExplicitTableHandler(table, objectToColumn, dbSchema, queries, commands,
                        exceptionHandler, crypto, metrics);
            case MSSQL:
                return new MSSQLExplicitTableHandler(table, objectToColumn, dbSchema, queries, commands,
                        exceptionHandler, crypto, metrics);
            case DB2:
                return new DB2ExplicitTableHandler(table, objectToColumn, dbSchema, queries, commands,
                        exceptionHandler, crypto, metrics);
            // POSTGRESQL and ORACLE use the base explicit handler.
            default:
                return new ExplicitTableHandler(table, objectToColumn, dbSchema, queries, commands,
                        exceptionHandler, crypto, metrics);
            }
        }

        TableHandler newGenericHandler(JsonValue tableConfig, String dbSchema, JsonValue queries,
                JsonValue commands, SQLExceptionHandler exceptionHandler, MetricsCollector metrics)
                throws InternalServerErrorException {
            switch (this) {
            case MYSQL:
                return new MySQLGenericTableHandler(tableConfig, dbSchema, queries, commands, exceptionHandler,
                        metrics);
            // Every dialect but MySQL uses the base generic handler.
            default:
                return new GenericTableHandler(tableConfig, dbSchema, queries, commands, exceptionHandler, metrics);
            }
        }

        TableHandler newGraphHandler(JsonValue config, Function<String, TableHandler> provider,
                MetricsCollector metrics, java.util.function.Supplier<RelationshipResources> resources) {
            // useWithClause defaults to true. Setting it to false selects the handler without WITH
            // clauses for every dialect.
            if (!config.get("useWithClause").defaultTo(true).asBoolean()) {
                return new VertexEdgeTableHandlerNoWithSupport(provider, metrics, resources);
            }
            switch (this) {
            case MYSQL:
                return new MySQLEdgeVertexTableHandler(provider, metrics, resources);
            case MSSQL:
                return new MSSQLEdgeVertexTableHandler(provider, metrics, resources);
            case DB2:
            case ORACLE:
                return new OracleAndDB2EdgeVertexTableHandler(provider, metrics, resources);
            default:
                return new EdgeVertexTableHandler(provider, metrics, resources);
            }
        }
    }
}
