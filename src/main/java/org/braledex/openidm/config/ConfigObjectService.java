package org.braledex.openidm.config;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.config.enhanced.InvalidException;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * The configuration objects, at {@code config/*}, held in ConfigAdmin as the launcher loads them: the JSON of a
 * configuration is the text of its property {@value EnhancedConfig#JSON_CONFIG_PROPERTY}, so that DS hands each
 * change to the components configured by it.
 * <p>
 * Names: {@code config/managed} is the configuration of pid {@code org.braledex.openidm.managed};
 * {@code config/ui/configuration} the factory configuration of factory pid {@code org.braledex.openidm.ui} named
 * {@code configuration} (pid {@code org.braledex.openidm.ui~configuration}), which also carries its name in
 * {@value EnhancedConfig#FACTORY_PID_PROPERTY}. A configuration whose pid lacks the {@code org.braledex.openidm.}
 * prefix is named by its whole pid.
 * <p>
 * Read, query ({@code _queryFilter}; results {@code {_id, pid, factoryPid}}), create, update (which creates an
 * absent configuration), patch and delete. Answers hold the configuration's JSON with {@code _id} set to its
 * name, and no revision. An update with the additional parameter {@code waitForCompletion=true} answers once the
 * services configured by it show the new configuration (or after {@value #WAIT_MILLIS} ms).
 */
@Component(name = ConfigObjectService.NAME, configurationPolicy = ConfigurationPolicy.IGNORE, immediate = true,
        property = "service.description=Configuration objects held in ConfigAdmin")
@RouterPrefix("config/*")
public class ConfigObjectService implements RequestHandler {

    /** The component name. */
    static final String NAME = "org.braledex.openidm.config.object";

    /** Prefix of the pids of this server's configurations. */
    static final String PID_PREFIX = "org.braledex.openidm.";
    /** Separator of factory pid and name in the pid of a named factory configuration (ConfigAdmin 1.6). */
    private static final String NAME_SEPARATOR = "~";
    /** The location binding a configuration to the first bundle that uses it: any bundle's components may. */
    private static final String ANY_LOCATION = "?";
    /**
     * Read by update and patch. Any value other than a case-insensitive true, or no value at all,
     * means no wait.
     */
    private static final String WAIT_FOR_COMPLETION = "waitForCompletion";
    /**
     * Upper bound of the poll in awaitConfigured. On timeout the write still succeeds and only a
     * warning is logged.
     */
    private static final long WAIT_MILLIS = 10_000;

    private static final Logger logger = LoggerFactory.getLogger(ConfigObjectService.class);

    private final ConfigurationAdmin configAdmin;
    /**
     * Turns a configuration's stored JSON property back into a JsonValue on reads.
     */
    private final EnhancedConfig enhancedConfig;
    /**
     * Used only to look up registered services by service.pid while waiting for a write to take
     * effect.
     */
    private final BundleContext bundleContext;

    @Activate
    public ConfigObjectService(@Reference ConfigurationAdmin configAdmin, @Reference EnhancedConfig enhancedConfig,
            BundleContext bundleContext) {
        this.configAdmin = configAdmin;
        this.enhancedConfig = enhancedConfig;
        this.bundleContext = bundleContext;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            // The empty path (config itself) answers with every configuration's summary instead of
            // a single configuration.
            if (request.getResourcePathObject().isEmpty()) {
                List<Object> configurations = new ArrayList<>();
                for (JsonValue summary : summaries()) {
                    configurations.add(summary.getObject());
                }
                // This listing has the empty string as its id and _id, and no revision.
                return Responses.newResourceResponse("", null,
                        json(object(field("_id", ""), field("configurations", configurations)))).asPromise();
            }
            // existing throws 404 for an unknown name; the catch below returns it as a failed
            // promise.
            ConfigName name = ConfigName.of(request.getResourcePathObject());
            return response(name.id, content(existing(name))).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        try {
            if (!request.getResourcePathObject().isEmpty()) {
                throw new BadRequestException("Configurations are queried at config, not config/"
                        + request.getResourcePath());
            }
            // A request carrying only a _queryId or _queryExpression has no filter, so it is
            // refused here too.
            if (request.getQueryFilter() == null) {
                throw new BadRequestException("A query of configurations needs a _queryFilter");
            }
            List<JsonValue> matches = new ArrayList<>();
            // Every configuration is loaded and filtered in memory, because the filter applies to
            // the parsed JSON, which an LDAP filter on ConfigAdmin properties cannot see.
            for (Configuration configuration : list(null)) {
                JsonValue summary = summary(configuration);
                // The filter sees the configuration's JSON under its name, pid and factoryPid.
                JsonValue candidate = content(configuration).copy();
                // Summary fields overwrite same-named keys of the JSON, so a configuration holding
                // its own _id or pid key cannot change what the filter matches.
                candidate.asMap().putAll(summary.asMap());
                if (request.getQueryFilter().accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), candidate)) {
                    matches.add(summary);
                }
            }
            List<SortKey> sortKeys = new ArrayList<>(request.getSortKeys());
            // _id is added as the last sort key so configurations that tie on the caller's keys
            // keep a stable order, which the offset cookie relies on.
            sortKeys.add(SortKey.ascendingOrder("_id"));
            matches.sort(JsonUtil.getComparator(sortKeys));

            int offset = request.getPagedResultsOffset();
            if (request.getPagedResultsCookie() != null) {
                try {
                    // The cookie is the offset of the next page as written below. When present, it
                    // overrides _pagedResultsOffset.
                    offset = Integer.parseInt(request.getPagedResultsCookie());
                } catch (NumberFormatException e) {
                    throw new BadRequestException("Invalid _pagedResultsCookie " + request.getPagedResultsCookie());
                }
            }
            // Clamps the offset to 0..size. With 5 matches, an offset of 9 becomes 5 and yields an
            // empty page, and a negative offset becomes 0.
            offset = Math.max(0, Math.min(offset, matches.size()));
            // A page size of 0 or less turns paging off, giving everything from the offset to the
            // end. With 5 matches, offset 2 and page size 2, end is 4.
            int end = request.getPageSize() > 0 ? Math.min(matches.size(), offset + request.getPageSize())
                    : matches.size();
            // A count-only query still works out the counts and cookie but sends no resources.
            if (!request.isCountOnly()) {
                for (JsonValue summary : matches.subList(offset, end)) {
                    if (!handler.handleResource(Responses.newResourceResponse(
                            summary.get("_id").asString(), null, summary))) {
                        // A false return from the handler stops sending the rest of the page.
                        break;
                    }
                }
            }
            // The next cookie is the end index, but only while matches remain. With 5 matches, end
            // 4 gives cookie "4" and end 5 gives null.
            String cookie = end < matches.size() ? Integer.toString(end) : null;
            CountPolicy policy = request.getTotalPagedResultsPolicy();
            // The total is the match count unless the policy is NONE. The remaining count is size
            // minus end only when paging, for example 5 - 4 = 1.
            return Responses.newQueryResponse(cookie, policy,
                    policy == CountPolicy.NONE ? QueryResponse.NO_COUNT : matches.size(),
                    request.getPageSize() > 0 ? matches.size() - end : QueryResponse.NO_COUNT).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        try {
            ResourcePath path = request.getResourcePathObject();
            if (request.getNewResourceId() != null) {
                // A client-chosen id is appended to the path. A create at config/ui with new id
                // configuration therefore names the factory configuration ui/configuration.
                path = path.concat(new ResourcePath(request.getNewResourceId()));
            }
            ConfigName name = ConfigName.of(path);
            // Validated before taking the lock. A body that is not an object fails with 400, and
            // _id and _rev are left out of what is stored.
            JsonValue content = storable(request.getContent());
            // Holding the lock from find to write keeps two creates of the same name through this
            // service from both passing the existence check.
            synchronized (this) {
                if (find(name) != null) {
                    throw new PreconditionFailedException("The configuration " + name.id + " already exists");
                }
                // Create never waits for services, whatever its parameters.
                write(name, name.newConfiguration(configAdmin), content, false);
            }
            logger.info("Created configuration {}", name.id);
            // The answer echoes the stored content with _id set to the name; ConfigAdmin is not
            // read again.
            return response(name.id, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        try {
            ConfigName name = ConfigName.of(request.getResourcePathObject());
            JsonValue content = storable(request.getContent());
            boolean wait = Boolean.parseBoolean(request.getAdditionalParameter(WAIT_FOR_COMPLETION));
            synchronized (this) {
                Configuration configuration = find(name);
                // An absent configuration is made on the spot, so update also creates and never
                // fails with 404.
                write(name, configuration != null ? configuration : name.newConfiguration(configAdmin), content,
                        wait);
            }
            logger.info("Updated configuration {}", name.id);
            return response(name.id, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        try {
            ConfigName name = ConfigName.of(request.getResourcePathObject());
            boolean wait = Boolean.parseBoolean(request.getAdditionalParameter(WAIT_FOR_COMPLETION));
            JsonValue content;
            synchronized (this) {
                // Unlike update, patch needs the configuration to exist. It is applied to the
                // current content, which for a configuration without JSON is its plain properties.
                Configuration configuration = existing(name);
                content = content(configuration);
                JsonValuePatch.apply(content, request.getPatchOperations());
                // The patched value must still be an object before storable runs, and storable
                // then drops any _id or _rev the patch added.
                if (!content.isMap()) {
                    throw new BadRequestException("A patch must leave the configuration a JSON object");
                }
                content = storable(content);
                write(name, configuration, content, wait);
            }
            logger.info("Patched configuration {}", name.id);
            return response(name.id, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        try {
            ConfigName name = ConfigName.of(request.getResourcePathObject());
            JsonValue content;
            synchronized (this) {
                Configuration configuration = existing(name);
                // Read before deleting so the answer can carry the removed configuration.
                content = content(configuration);
                try {
                    // ConfigAdmin throws IllegalStateException for a configuration that was
                    // already deleted, which can happen between find and delete.
                    configuration.delete();
                } catch (IOException | IllegalStateException e) {
                    throw new InternalServerErrorException("Could not delete configuration " + name.id + ": "
                            + e.getMessage(), e);
                }
            }
            logger.info("Deleted configuration {}", name.id);
            return response(name.id, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    // ConfigAdmin access

    private Configuration existing(ConfigName name) throws ResourceException {
        Configuration configuration = find(name);
        if (configuration == null) {
            throw new NotFoundException("No configuration exists for id " + name.id);
        }
        return configuration;
    }

    /** The configuration of the name (with the pid prefix, else as a whole pid), or null. */
    private Configuration find(ConfigName name) throws ResourceException {
        List<Configuration> found = list(name.filter());
        // Falls back to the name as a whole pid only when nothing matched with the prefix.
        // config/foo.bar first tries org.braledex.openidm.foo.bar, then foo.bar.
        if (found.isEmpty() && name.unqualified() != null) {
            found = list(name.unqualified().filter());
        }
        // With several matches, such as a ~-named pid and an alias property that both fit, the
        // first one ConfigAdmin returns is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The configurations (with properties) that match the filter, all for null. */
    private List<Configuration> list(String filter) throws ResourceException {
        try {
            // A null filter lists every configuration. ConfigAdmin returns null rather than an
            // empty array when none match.
            Configuration[] configurations = configAdmin.listConfigurations(filter);
            return configurations != null ? List.of(configurations) : List.of();
        } catch (IOException | InvalidSyntaxException e) {
            throw new InternalServerErrorException("Could not list configurations: " + e.getMessage(), e);
        }
    }

    /** The JSON of the configuration; its plain properties when it holds no JSON. */
    private JsonValue content(Configuration configuration) throws ResourceException {
        Dictionary<String, Object> properties = configuration.getProperties();
        // A configuration that was created but never updated has no properties and reads as an
        // empty object.
        if (properties == null) {
            return json(object());
        }
        // A configuration without the JSON property is shown as its own properties, leaving out
        // service.* keys such as service.pid.
        if (properties.get(EnhancedConfig.JSON_CONFIG_PROPERTY) == null) {
            Map<String, Object> plain = new LinkedHashMap<>();
            for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                if (!key.startsWith("service.")) {
                    plain.put(key, plainValue(properties.get(key)));
                }
            }
            return json(plain);
        }
        try {
            return enhancedConfig.getConfiguration(properties, configuration.getPid(), false);
        } catch (InvalidException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * Dictionary values can be arrays or collections, and both become lists so the result is plain
     * JSON. An int[] of 1 and 2 becomes [1, 2]; other values pass through unchanged.
     */
    private static Object plainValue(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    /**
     * Stores the JSON in the configuration, as the launcher does. When asked to, waits until the services
     * configured by it show the new JSON.
     */
    private void write(ConfigName name, Configuration configuration, JsonValue content, boolean wait)
            throws ResourceException {
        String text;
        try {
            // Serializing first means content that cannot be written as JSON fails with 400 before
            // ConfigAdmin is touched.
            text = JsonUtil.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            throw new BadRequestException("The configuration " + name.id + " is not JSON: " + e.getMessage());
        }
        // The new dictionary holds only the JSON text and, for a factory configuration, its alias.
        // Any plain properties the configuration had are replaced, not merged.
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EnhancedConfig.JSON_CONFIG_PROPERTY, text);
        if (configuration.getFactoryPid() != null) {
            // The alias is stored as a property so that the alias branch of the name's filter
            // finds this configuration again.
            properties.put(EnhancedConfig.FACTORY_PID_PROPERTY, name.aliasOf(configuration));
        }
        String pid = configuration.getPid();
        // Checked before the update: a wait happens only when some service already carries this
        // pid. Otherwise the poll could run until the timeout if no service ever appears.
        boolean consumed = wait && !configuredServices(pid).isEmpty();
        try {
            configuration.update(properties);
        } catch (IOException | IllegalStateException e) {
            throw new InternalServerErrorException("Could not store configuration " + name.id + ": "
                    + e.getMessage(), e);
        }
        if (consumed) {
            awaitConfigured(pid, text);
        }
    }

    private List<ServiceReference<?>> configuredServices(String pid) {
        try {
            // A null class name searches services of every interface. The pid is escaped so a * or
            // parenthesis in it cannot change the filter.
            ServiceReference<?>[] references = bundleContext.getAllServiceReferences(null,
                    "(service.pid=" + escape(pid) + ")");
            return references != null ? List.of(references) : List.of();
        } catch (InvalidSyntaxException | IllegalStateException e) {
            // A bad filter or a stopped bundle context counts as no services. Before a write this
            // turns the wait off; during a wait it keeps polling.
            return List.of();
        }
    }

    /** Waits until services configured by the pid exist and all show the JSON text. */
    private void awaitConfigured(String pid, String text) throws ResourceException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            List<ServiceReference<?>> references = configuredServices(pid);
            // Done only when at least one service exists and every one carries exactly the written
            // text. A service still on the old JSON keeps the loop going.
            if (!references.isEmpty() && references.stream()
                    .allMatch(r -> text.equals(r.getProperty(EnhancedConfig.JSON_CONFIG_PROPERTY)))) {
                return;
            }
            // Timing out does not throw: the configuration is already stored, so the request still
            // succeeds.
            if (System.currentTimeMillis() > deadline) {
                logger.warn("The services configured by {} did not take the new configuration within {} ms",
                        pid, WAIT_MILLIS);
                return;
            }
            try {
                // Polls every 50 ms, which is roughly 200 checks within the 10 s limit.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing so callers further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new InternalServerErrorException("Interrupted while waiting for configuration " + pid, e);
            }
        }
    }

    // Names and answers

    private List<JsonValue> summaries() throws ResourceException {
        List<JsonValue> summaries = new ArrayList<>();
        for (Configuration configuration : list(null)) {
            summaries.add(summary(configuration));
        }
        // Sorted by _id so the listing at config comes out in a stable order.
        summaries.sort(JsonUtil.getComparator(List.of(SortKey.ascendingOrder("_id"))));
        return summaries;
    }

    private static JsonValue summary(Configuration configuration) {
        String factoryPid = configuration.getFactoryPid();
        // For a factory configuration whose pid has no ~ name, the alias property is used, and
        // failing that the whole pid, as aliasOf does.
        String id = factoryPid == null ? ConfigName.shortName(configuration.getPid())
                : ConfigName.shortName(factoryPid) + "/" + ConfigName.aliasOf(configuration, factoryPid);
        return json(object(field("_id", id), field("pid", configuration.getPid()), field("factoryPid", factoryPid)));
    }

    private static ResourceResponse response(String id, JsonValue content) {
        // _id comes first and is always the name. An _id inside the content is skipped so the two
        // cannot disagree.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(ResourceResponse.FIELD_CONTENT_ID, id);
        for (String key : content.keys()) {
            if (!ResourceResponse.FIELD_CONTENT_ID.equals(key)) {
                answer.put(key, content.get(key).getObject());
            }
        }
        return Responses.newResourceResponse(id, null, json(answer));
    }

    /** A copy of the request's content as it is stored: an object, without {@code _id} and {@code _rev}. */
    private static JsonValue storable(JsonValue content) throws BadRequestException {
        // null, arrays and scalars are all refused with 400.
        if (content == null || !content.isMap()) {
            throw new BadRequestException("A configuration must be a JSON object");
        }
        // The removals work on the copy, not on the content passed in.
        JsonValue copy = content.copy();
        copy.remove(ResourceResponse.FIELD_CONTENT_ID);
        copy.remove(ResourceResponse.FIELD_CONTENT_REVISION);
        return copy;
    }

    /** Escapes a value for an LDAP filter. */
    static String escape(String value) {
        // Backslash-escapes the four characters that are special in an LDAP filter value: a*b
        // becomes a\*b and (x) becomes \(x\).
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /** A configuration's name: {@code <name>} for a pid, {@code <factory>/<alias>} for a factory configuration. */
    static final class ConfigName {
        /**
         * id is the request path as given. pid is set only for a one-segment name; factoryPid and
         * alias only for a two-segment name.
         */
        final String id;
        final String pid;
        final String factoryPid;
        final String alias;

        private ConfigName(String id, String pid, String factoryPid, String alias) {
            this.id = id;
            this.pid = pid;
            this.factoryPid = factoryPid;
            this.alias = alias;
        }

        static ConfigName of(ResourcePath path) throws BadRequestException {
            for (int i = 0; i < path.size(); i++) {
                // Any empty segment is refused with 400.
                if (path.get(i).isEmpty()) {
                    throw new BadRequestException("Invalid configuration id " + path);
                }
            }
            // Only the first segment is qualified. config/ui/configuration gives factory pid
            // org.braledex.openidm.ui and alias configuration.
            if (path.size() == 1) {
                return new ConfigName(path.toString(), qualify(path.get(0)), null, null);
            } else if (path.size() == 2) {
                return new ConfigName(path.toString(), null, qualify(path.get(0)), path.get(1));
            }
            throw new BadRequestException("A configuration id is <name> or <factory>/<name>, not " + path);
        }

        private static String qualify(String name) {
            // A name that already carries the prefix is not prefixed twice, so
            // config/org.braledex.openidm.managed and config/managed reach the same pid.
            return name.startsWith(PID_PREFIX) ? name : PID_PREFIX + name;
        }

        static String shortName(String pid) {
            // Reverses qualify for summaries; a pid without the prefix stays whole.
            return pid.startsWith(PID_PREFIX) ? pid.substring(PID_PREFIX.length()) : pid;
        }

        /** The same name taken as a whole pid (without the prefix), or null when it is the same. */
        ConfigName unqualified() {
            // For a factory name, the part before the slash is the factory and the alias is kept.
            String raw = factoryPid == null ? id : id.substring(0, id.indexOf('/'));
            // Only a name with a dot and without the prefix can stand for a pid of its own.
            // managed has no dot, so it is only ever looked up as org.braledex.openidm.managed.
            if (!raw.contains(".") || raw.startsWith(PID_PREFIX)) {
                return null;
            }
            return factoryPid == null ? new ConfigName(id, raw, null, null) : new ConfigName(id, null, raw, alias);
        }

        String filter() {
            if (factoryPid == null) {
                // For config/managed this gives (service.pid=org.braledex.openidm.managed).
                return "(service.pid=" + escape(pid) + ")";
            }
            // Matches a factory configuration either by its ~-named pid or by its factory pid plus
            // alias property, which also covers one whose pid carries no ~ name.
            return "(|(service.pid=" + escape(factoryPid + NAME_SEPARATOR + alias) + ")(&(service.factoryPid="
                    + escape(factoryPid) + ")(" + EnhancedConfig.FACTORY_PID_PROPERTY + "=" + escape(alias) + ")))";
        }

        Configuration newConfiguration(ConfigurationAdmin configAdmin) throws ResourceException {
            try {
                // The ? location lets any bundle use the configuration. getFactoryConfiguration
                // with an alias gives pid <factoryPid>~<alias>.
                return factoryPid == null ? configAdmin.getConfiguration(pid, ANY_LOCATION)
                        : configAdmin.getFactoryConfiguration(factoryPid, alias, ANY_LOCATION);
            } catch (IOException e) {
                throw new InternalServerErrorException("Could not create configuration " + id + ": "
                        + e.getMessage(), e);
            }
        }

        String aliasOf(Configuration configuration) {
            // An alias from the request name wins. config/ui~configuration names the pid directly,
            // so its alias is taken from the pid, giving configuration.
            return alias != null ? alias : aliasOf(configuration, configuration.getFactoryPid());
        }

        /** The name of a factory configuration: after the {@code ~} of its pid, else its alias property. */
        static String aliasOf(Configuration configuration, String factoryPid) {
            String pid = configuration.getPid();
            // Pid org.braledex.openidm.ui~configuration under factory pid org.braledex.openidm.ui
            // yields configuration.
            if (pid.startsWith(factoryPid + NAME_SEPARATOR)) {
                return pid.substring(factoryPid.length() + NAME_SEPARATOR.length());
            }
            Dictionary<String, Object> properties = configuration.getProperties();
            Object alias = properties != null ? properties.get(EnhancedConfig.FACTORY_PID_PROPERTY) : null;
            // With neither a ~ name nor an alias property, the whole pid is used as the name.
            return alias != null ? alias.toString() : pid;
        }
    }
}
