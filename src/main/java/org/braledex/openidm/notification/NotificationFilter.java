/*
 * Watches requests on one configured router path and writes a notification, built from the
 * filter's configuration, once a matching read, create, delete, patch, update or action has
 * returned its result. The constructor parses the trigger (request types plus an optional script
 * or query-filter condition), collects {{...}} tokens from the target resource and the message,
 * and registers this object as a router Filter itself. Each filter method passes the request on,
 * then in its result callback tests the trigger and hands the work to the shared notification
 * executor. On a pool thread, notify fills the tokens from the request, context, path and
 * response, reading missing response fields back if needed. It then either creates one
 * notification or asks the notification service to fan it out by query filter.
 */
package org.braledex.openidm.notification;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.FilterCondition;
import org.braledex.json.resource.Filters;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.RequestType;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.filter.FilterConditions;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.openidm.util.ClockUtil;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter service that is attached to a configured set of resources and listens for particular events that
 * should generate a notification. It then parses that notification configuration with the contextual information
 * of the request itself and creates the notification for the relationship referenced value.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Notification Filter")
@Component(name = NotificationFilter.NAME,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = {}) // NB: explicitly no services - see c'tor
public class NotificationFilter implements Filter {

    static final String NAME = "org.braledex.openidm.notification";
    static final String METHODS = "methods";
    static final String CONDITION = "condition";
    static final String NOTIFICATION = "notification";
    static final String PATH = "path";
    static final String VERSION_RANGE = "versionRange";
    static final String RESOURCE = "resource";

    static final String INTERNAL_NOTIFICATION_ROUTE = "internal/notification";

    // matches {{path/to/value}}
    private static final Pattern PATTERN = Pattern.compile("(\\{\\{[^}]*\\}\\})");
    // Only these two config locations are scanned for tokens and rewritten; tokens anywhere else
    // in the config stay literal.
    private static final JsonPointer[] VALUES_TO_REPLACE_TOKENS = new JsonPointer[]{
        JsonPointer.ptr("target/resource"),
        JsonPointer.ptr("notification/message")
    };
    // Binds the executor reference to the NotificationExecutor component specifically, not to any
    // Executor service.
    private static final String NOTIFICATION_EXECUTOR_FILTER = "(component.name=" + NotificationExecutor.NAME + ')';

    /*
     * Instantiate logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NotificationFilter.class);

    private final FilterCondition filterCondition;
    // The configured path without a trailing '*' element; it is prepended to each request's own
    // path to rebuild the full resource path.
    private final ResourcePath resourcePathPrefix;
    // Maps each literal token text, such as {{response/userName}}, to the pointer it reads from
    // the per-call details. It is built once from config and shared read-only by all pool threads.
    private final Map<String, JsonPointer> tokenReplacementMap;
    private final String filterName;
    private final ConnectionFactory connectionFactory;
    private final JsonValue config;
    private final MetricsCollector metricsCollector;
    private final Executor executor;
    private final Clock clockInstance;
    private final ServiceRegistration<Filter> filterRegistration;

    /**
     * Constructor for the service.
     *
     * <p>The filter registers itself with the router from within the component, using the configured
     * path and version range.
     *
     * @param enhancedConfig Service for fetching active configuration.
     * @param metricsCollector Service for collecting metrics.
     * @param executor Service to execute tasks asynchronously.
     * @param scriptRegistry Service to handler scripts.
     * @param connectionFactory Service to create connection to the router.
     * @param context Component context.
     * @throws ScriptException If there was a problem parsing the filter configuration into a script.
     */
    @Activate
    public NotificationFilter(@Reference EnhancedConfig enhancedConfig,
            @Reference MetricsCollector metricsCollector,
            @Reference(target = NOTIFICATION_EXECUTOR_FILTER) Executor executor,
            @Reference ScriptRegistry scriptRegistry,
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                ConnectionFactory connectionFactory, ComponentContext context)
            throws ScriptException {

        this.config = enhancedConfig.getConfigurationAsJson(context);
        this.filterCondition = parseTrigger(config, scriptRegistry);
        ResourcePath filterPath = ResourcePath.resourcePath(config.get(PATH).asString());
        this.resourcePathPrefix = filterPath.leaf().equals("*") ? filterPath.head(filterPath.size() - 1) : filterPath;
        this.connectionFactory = connectionFactory;
        this.tokenReplacementMap = findTokens(config);
        this.metricsCollector = metricsCollector;
        // The factory PID names this instance in log messages and in metric names and tags.
        this.filterName = (String) context.getProperties().get("config.factory-pid");
        this.executor = executor;
        // Every createDate written on notifications comes from this UTC clock.
        this.clockInstance = Clock.systemUTC();
        // Register filter in router
        final Dictionary<String, Object> properties = ComponentContextUtil.getModifiableProperties(context);
        properties.put("openidm.router.prefix", filterPath.toString());
        if (config.isDefined(VERSION_RANGE)) {
            properties.put("openidm.router.version.range", config.get(VERSION_RANGE).asString());
        }
        // Because the component declares no services, this manual registration is what attaches
        // the filter to the router, under the configured prefix and the optional version range;
        // deactivate undoes it.
        filterRegistration = context.getBundleContext().registerService(Filter.class, this, properties);
    }

    @Deactivate
    public void deactivate() {
        // Unregister filter reference
        filterRegistration.unregister();
    }

    @VisibleForTesting
    protected FilterCondition parseTrigger(JsonValue config, ScriptRegistry scriptRegistry)
            throws ScriptException {

        List<FilterCondition> filterConditionList = new ArrayList<>();
        // An absent 'methods' list yields an empty set, so no request-type restriction is added;
        // each listed name must match a RequestType constant.
        Set<RequestType> requestTypes = config.get(METHODS)
                .defaultTo(Collections.emptyList())
                .as(JsonValueFunctions.setOf(JsonValueFunctions.enumConstant(RequestType.class)));
        if (!requestTypes.isEmpty()) {
            FilterCondition requestTypeFilter = Filters.matchRequestType(requestTypes);
            filterConditionList.add(requestTypeFilter);
        }
        if (config.isDefined(CONDITION)) {
            JsonValue conditionConfig = config.get(CONDITION);
            // An object-valued condition becomes a script obtained from the registry; any other
            // value is read as a query-filter string.
            FilterCondition conditionalFilter = conditionConfig.isMap()
                    ? FilterConditions.matchScript(scriptRegistry.takeScript(conditionConfig, NOTIFICATION))
                    : FilterConditions.matchQueryFilter(conditionConfig.asString());
            filterConditionList.add(conditionalFilter);
        }
        // When both conditions are present, both must match for a notification to be sent.
        return Filters.and(filterConditionList);
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next) {

        // Queries never produce notifications; the request is only forwarded.
        return next.handleQuery(context, request, handler);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next) {

        // The trigger is tested only in the result callback, after the downstream read has
        // produced its response. The check-and-submit step is timed under the 'read' event name;
        // the notification work itself is timed separately under 'notify'.
        return next.handleRead(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("read"), () -> {
                        if (filterCondition.matches(context, request)) {
                            createNotification(context, request, buildFullResourcePath(request), response.getContent());
                        }
                    });
                });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {

        return next.handleCreate(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("create"), () -> {
                        if (filterCondition.matches(context, request)) {
                            // A create request's path addresses the collection, so the new
                            // object's path appends the id from the response: prefix managed/user,
                            // an empty request path and id 42 give managed/user/42.
                            createNotification(context, request, buildFullResourcePath(request, response.getId()),
                                    response.getContent());
                        }
                    });
                });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {

        return next.handleDelete(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("delete"), () -> {
                        if (filterCondition.matches(context, request)) {
                            createNotification(context, request, buildFullResourcePath(request), response.getContent());
                        }
                    });
                });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {

        return next.handlePatch(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("patch"), () -> {
                        if (filterCondition.matches(context, request)) {
                            createNotification(context, request, buildFullResourcePath(request), response.getContent());
                        }
                    });
                });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {

        return next.handleUpdate(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("update"), () -> {
                        if (filterCondition.matches(context, request)) {
                            createNotification(context, request, buildFullResourcePath(request), response.getContent());
                        }
                    });
                });
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next) {

        return next.handleAction(context, request)
                .thenOnResult(response -> {
                    metricsCollector.time(getEventName("action"), () -> {
                        if (filterCondition.matches(context, request)) {
                            // Action responses carry their body through getJsonContent rather than
                            // a resource content.
                            createNotification(context, request, buildFullResourcePath(request), response.getJsonContent());
                        }
                    });
                });
    }

    private void createNotification(Context context, Request request, ResourcePath resourcePath, JsonValue response) {
        try {
            // The work runs on a pool thread so the caller's response is not held up; the captured
            // context, request and response are read later from that thread.
            executor.execute(() -> notify(context, request, resourcePath, response));
        } catch (RejectedExecutionException e) {
            logger.warn("Failed to create notification for {} as Runnable queue for notification thread pool "
                        + "full. Consider increasing maxPoolThreads or maxQueueSize in notificationFactory.json",
                        filterName,
                        e);
        }
    }

    // Runs on an executor thread and blocks it with getOrThrow on each router call. A failure is
    // logged at info level and is never rethrown: a failed read leaves tokens unreplaced, and a
    // failed send skips the notification.
    @VisibleForTesting
    protected void notify(Context context, Request request, ResourcePath resourcePath, JsonValue response) {
        metricsCollector.time(getEventName("notify"), () -> {
            // These are the details that token pointers resolve against: {{response/mail}} reads
            // /response/mail, and tokens under request or context read from the serialized request
            // and context.
            JsonValue callDetails = JsonValue.json(JsonValue.object(
                    JsonValue.field("request", request.toJsonValue().asMap()),
                    JsonValue.field("context", context.toJsonValue().asMap()),
                    JsonValue.field("resourceName", resourcePath.toString()),
                    JsonValue.field("response", response.asMap())));

            // If the callDetails does not contain the fields required for the token replacements read
            // those from the object referenced by the resourcePath and apply them to the callDetails.
            List<JsonPointer> missingFields = tokenReplacementMap.values().stream()
                    .filter(token -> token.get(0).equals("response") && callDetails.get(token) == null)
                    .map(JsonPointer::relativePointer)
                    .collect(Collectors.toList());
            // Only tokens under 'response' whose value is absent are fetched. relativePointer
            // drops the leading element, so /response/mail becomes /mail, the field requested from
            // the resource; tokens under request or context are never fetched.
            if (!missingFields.isEmpty()) {
                try {
                    // The read asks only for the missing fields and merges each one into
                    // callDetails/response with addPermissive.
                    connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.readAsync(context,
                                    Requests.newReadRequest(resourcePath)
                                            .addField(missingFields.toArray(new JsonPointer[0]))))
                            .thenOnResult(readResponse -> missingFields.forEach(field -> callDetails.get("response")
                                    .addPermissive(field, readResponse.getContent().get(field))))
                            .getOrThrow();
                } catch (Exception e) {
                    logger.info("Unable to read additional fields from {}", resourcePath, e);
                }
            }

            // Substitutes the tokens into a copy of the config, so per-call values never leak into
            // the shared configuration used by other notifications.
            JsonValue parsedConfig = replaceTokens(config, callDetails);
            // A target with _queryFilter sends one action to the notification endpoint. The filter
            // and target collection go as parameters and the notification section as content, and
            // the fan-out is left to that endpoint.
            if (parsedConfig.get("target").isDefined("_queryFilter")) {
                try {
                    connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.actionAsync(context,
                                    Requests.newActionRequest("notification", "notifyByQueryFilter")
                                            .setAdditionalParameter("_queryFilter", parsedConfig.get("target").get("_queryFilter").asString())
                                            .setAdditionalParameter("targetResourceCollection", parsedConfig.get("target").get(RESOURCE).asString())
                                            .setContent(parsedConfig.get(NOTIFICATION))))
                            .getOrThrow();
                } catch (Exception e) {
                    logger.info("Problem creating notifications by filter: {}", e.getMessage(), e);
                }
            } else {
                // Otherwise one notification is created under internal/notification, with its
                // target turned into a {_ref: resource} reference and a createDate added; both
                // puts modify only the per-call copy.
                Map<String, Object> refObject = new HashMap<>();
                refObject.put("_ref", parsedConfig.get("target").get(RESOURCE).asString());
                try {
                    connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.createAsync(context,
                                    Requests.newCreateRequest(INTERNAL_NOTIFICATION_ROUTE, parsedConfig.get(NOTIFICATION)
                                            .put("target", refObject)
                                            .put("createDate", ClockUtil.getNowAsISO8601String(clockInstance)))))
                            .getOrThrow();
                } catch (Exception e) {
                    logger.info("Problem creating notification: {}", e.getMessage(), e);
                }
            }
        });
    }

    @VisibleForTesting
    protected Name getEventName(String event) {
        // Example: event 'create' on filter instance myFilter yields tags filter=create and
        // notification=myFilter, with name parts filter.notification, myFilter, create.
        return Name.name(Tags.of("filter", event).and("notification", filterName), "filter.notification", filterName, event);
    }

    @VisibleForTesting
    protected ResourcePath buildFullResourcePath(Request request) {
        // Example: prefix managed/user and request path bob give managed/user/bob.
        return resourcePathPrefix.concat(request.getResourcePathObject());
    }

    @VisibleForTesting
    protected ResourcePath buildFullResourcePath(CreateRequest request, String resourceId) {
        return resourcePathPrefix.concat(request.getResourcePathObject()).child(resourceId);
    }

    private Map<String, JsonPointer> findTokens(JsonValue source) {
        Map<String, JsonPointer> tokenMap = new HashMap<>();
        // Each match of {{...}} is stored with its braces stripped, so '{{response/givenName}}'
        // maps to the pointer response/givenName. A token cannot contain '}'. A token repeated in
        // either field keeps one entry, and a field absent from the config adds none.
        for (JsonPointer key : VALUES_TO_REPLACE_TOKENS) {
            if (source.get(key) != null) {
                Matcher matcher = PATTERN.matcher(source.get(key).asString());
                while (matcher.find()) {
                    String matched = matcher.group();
                    tokenMap.put(matched, JsonPointer.ptr(matched.substring(2, matched.length() - 2)));
                }
            }
        }
        return Collections.unmodifiableMap(tokenMap);
    }

    private JsonValue replaceTokens(JsonValue source, JsonValue values) {
        JsonValue parsedSource = source.copy();
        for (JsonPointer key : VALUES_TO_REPLACE_TOKENS) {
            if (parsedSource.get(key) != null) {
                String sourceString = parsedSource.get(key).asString();
                // Every token found in either field is tried against both fields. String.replace
                // swaps all occurrences, while a token whose value is absent or JSON null stays in
                // the text as written.
                for (String token : tokenReplacementMap.keySet()) {
                    JsonValue tokenValue = values.get(tokenReplacementMap.get(token));
                    if (tokenValue != null && tokenValue.isNotNull()) {
                        sourceString = sourceString.replace(token, tokenValue.asString());
                    }
                }
                // A field that exists is written back as a string even when no token matched.
                parsedSource.put(key, sourceString);
            }
        }
        return parsedSource;
    }
}
