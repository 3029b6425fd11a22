// Stand-in for the connector layer (a host that cannot run here): holds the objects of one system in memory.
package org.braledex.openidm.provisioner.standin;

import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Stand-in for a connector: one per {@code conf/provisioner.openicf-<name>.json}, answering
 * {@code system/<name>/<objecttype>} (create, read, update, delete, query by filter with paging) on objects it holds
 * in memory. They are first read from the JSON file the configuration names in {@code dataFile} (relative to the
 * install location), an object of arrays of objects by object type.
 */
@Component(name = "org.braledex.openidm.provisioner.openicf", configurationPolicy = ConfigurationPolicy.REQUIRE,
        immediate = true, service = {})
public class ConnectorStandIn implements RequestHandler {
    private final Map<String, Map<String, JsonValue>> objects = new ConcurrentHashMap<>();
    private final AtomicLong revision = new AtomicLong();
    private final ServiceRegistration<RequestHandler> registration;

    @Activate
    public ConnectorStandIn(@Reference EnhancedConfig enhancedConfig, ComponentContext context) throws IOException {
        JsonValue config = enhancedConfig.getConfigurationAsJson(context);
        String name = config.get("name").defaultTo(enhancedConfig.getConfigurationFactoryPid(context)).asString();
        for (String type : config.get("objectTypes").defaultTo(Map.of()).keys()) {
            objects.put(type, new ConcurrentHashMap<>());
        }
        if (config.isDefined("dataFile")) {
            File file = new File(IdentityServer.getInstance().getInstallLocation(), config.get("dataFile").asString());
            JsonValue data = JsonUtil.parseStringified(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            for (String type : data.keys()) {
                for (JsonValue object : data.get(type)) {
                    store(type, object.get("_id").asString(), object.copy());
                }
            }
        }
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("openidm.router.prefix", "system/" + name + "/*");
        BundleContext bundleContext = context.getBundleContext();
        registration = bundleContext.registerService(RequestHandler.class, this, properties);
    }

    @Deactivate
    void deactivate() {
        registration.unregister();
    }

    private ResourceResponse store(String type, String id, JsonValue object) {
        object.put("_id", id);
        object.put("_rev", Long.toString(revision.incrementAndGet()));
        objects.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(id, object);
        return response(object);
    }

    private static ResourceResponse response(JsonValue object) {
        return newResourceResponse(object.get("_id").asString(), object.get("_rev").asString(), object.copy());
    }

    private Map<String, JsonValue> type(Request request) throws ResourceException {
        String type = request.getResourcePathObject().isEmpty() ? null : request.getResourcePathObject().get(0);
        Map<String, JsonValue> ofType = type == null ? null : objects.get(type);
        if (ofType == null) {
            throw new NotFoundException("No object type " + type);
        }
        return ofType;
    }

    private JsonValue existing(Request request) throws ResourceException {
        if (request.getResourcePathObject().size() != 2) {
            throw new BadRequestException("Expected system/<name>/<objecttype>/<id>");
        }
        String id = request.getResourcePathObject().leaf();
        JsonValue object = type(request).get(id);
        if (object == null) {
            throw new NotFoundException("Object " + id + " not found");
        }
        return object;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        try {
            Map<String, JsonValue> ofType = type(request);
            JsonValue content = request.getContent().copy();
            String id = request.getNewResourceId() != null ? request.getNewResourceId()
                    : content.get("_id").defaultTo(UUID.randomUUID().toString()).asString();
            if (ofType.containsKey(id)) {
                throw new ConflictException("Object " + id + " exists");
            }
            return store(request.getResourcePathObject().get(0), id, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            return response(existing(request)).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        try {
            JsonValue old = existing(request);
            return store(request.getResourcePathObject().get(0), old.get("_id").asString(),
                    request.getContent().copy()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        try {
            JsonValue old = existing(request);
            type(request).remove(old.get("_id").asString());
            return response(old).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        try {
            // Only filter queries are answered in this stub, and a request that carries no filter
            // is rejected as a bad request; the real provisioner also accepts queries by a
            // predefined query id.
            if (request.getQueryFilter() == null) {
                throw new BadRequestException("Only _queryFilter queries are supported");
            }
            List<JsonValue> matches = new ArrayList<>();
            for (JsonValue object : new LinkedHashMap<>(type(request)).values()) {
                if (request.getQueryFilter().accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), object)) {
                    matches.add(object);
                }
            }
            int offset = request.getPagedResultsCookie() != null ? Integer.parseInt(request.getPagedResultsCookie())
                    : request.getPagedResultsOffset();
            int end = request.getPageSize() > 0 ? Math.min(matches.size(), offset + request.getPageSize())
                    : matches.size();
            for (int i = offset; i < end; i++) {
                if (!handler.handleResource(response(matches.get(i)))) {
                    break;
                }
            }
            return newQueryResponse(end < matches.size() ? Integer.toString(end) : null).asPromise();
        } catch (ResourceException | NumberFormatException e) {
            return (e instanceof ResourceException ? (ResourceException) e
                    : new BadRequestException("Invalid paged results cookie")).asPromise();
        }
    }
}
