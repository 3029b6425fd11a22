/*
 * Compiles JavaScript from configuration onto one Nashorn engine and hands back entries that run
 * it with per-run bindings. takeScript checks the type, takes the source inline or from a file
 * under the project location, compiles it, and keeps the other configuration keys as globals.
 * Entry.exec fills a fresh scope with those globals, the caller's bindings and an openidm Router,
 * then turns what the script leaves behind into plain maps and lists with toJava. Router turns
 * each script call into a router request under a ScriptContext that names the script, and answers
 * with plain maps carrying _id and _rev. Construction hands this registry to Scripts, and
 * deactivate hands it null.
 */
package org.braledex.openidm.script.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.script.ScriptContext;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * The script registry: compiles {@code text/javascript} scripts on the Nashorn engine. A script sees the bindings
 * its caller passes, and {@code openidm}, whose {@code create}, {@code read}, {@code update}, {@code patch},
 * {@code delete}, {@code query} and {@code action} send requests through the router under the caller's context.
 */
@Component(name = ScriptRegistryImpl.NAME, configurationPolicy = ConfigurationPolicy.IGNORE, immediate = true,
        service = ScriptRegistry.class)
public class ScriptRegistryImpl implements ScriptRegistry {

    static final String NAME = "org.braledex.openidm.script";
    private static final String JAVASCRIPT = "text/javascript";

    private final ConnectionFactory connectionFactory;
    private final ScriptEngine engine;

    @Activate
    public ScriptRegistryImpl(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") ConnectionFactory factory) {
        this.connectionFactory = factory;
        // The engine is built once, with the ES6 language option and this bundle's class loader,
        // and every entry compiles and runs on it; runs stay apart only through the Bindings each
        // exec creates.
        this.engine = new NashornScriptEngineFactory().getScriptEngine(new String[] { "--language=es6" },
                ScriptRegistryImpl.class.getClassLoader());
        Scripts.setScriptRegistry(this);
    }

    @Deactivate
    void deactivate() {
        Scripts.setScriptRegistry(null);
    }

    @Override
    public ScriptEntry takeScript(JsonValue script, String name) throws ScriptException {
        // A missing type counts as text/javascript; any other value, such as text/x-groovy, is
        // rejected before any source is read.
        final String type = script.get("type").defaultTo(JAVASCRIPT).asString();
        if (!JAVASCRIPT.equals(type)) {
            throw new ScriptException("Script " + name + " has the unknown type " + type);
        }
        final String source;
        // Source wins when both keys are strings; a source that is not a string, such as a number,
        // falls through to file.
        if (script.get("source").isString()) {
            source = script.get("source").asString();
        } else if (script.get("file").isString()) {
            try {
                // Path.resolve puts a relative file under the project location, so "script/x.js"
                // is read from that directory's script folder; an absolute file path is used as it
                // stands.
                source = Files.readString(IdentityServer.getInstance().getProjectLocation().toPath()
                        .resolve(script.get("file").asString()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ScriptException("Script " + name + ": cannot read " + script.get("file").asString()
                        + ": " + e.getMessage());
            }
        } else {
            throw new ScriptException("Script " + name + " has neither source nor file");
        }
        // Syntax errors surface here as the engine's ScriptException, so a bad script fails when
        // it is taken rather than when it first runs.
        final CompiledScript compiled = ((Compilable) engine).compile(source);
        // configuration keys other than the script's own are globals of the script
        final Map<String, Object> globals = new LinkedHashMap<>(script.copy().asMap());
        // For {"type": "text/javascript", "source": "x + 1", "x": 2} only {x: 2} remains, and the
        // script then sees x as 2 on every run.
        globals.keySet().removeAll(List.of("type", "source", "file"));
        return new Entry(name, compiled, globals);
    }

    /** A compiled script. */
    private final class Entry implements ScriptEntry {
        private final String name;
        private final CompiledScript compiled;
        private final Map<String, Object> globals;

        Entry(String name, CompiledScript compiled, Map<String, Object> globals) {
            this.name = name;
            this.compiled = compiled;
            this.globals = globals;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object exec(Map<String, Object> bindings, Context context) throws ScriptException {
            // The order of puts sets precedence: a caller binding replaces a global of the same
            // name, and openidm replaces both.
            final Bindings scope = engine.createBindings();
            scope.putAll(globals);
            for (Map.Entry<String, Object> binding : bindings.entrySet()) {
                final Object value = binding.getValue();
                // Handing the script the wrapped map or list, not the JsonValue, lets its changes
                // land in the caller's own object.
                scope.put(binding.getKey(), value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
            }
            // The script name travels in the context, so requests the script sends through openidm
            // can be told apart from the caller's own.
            scope.put("openidm", new Router(new ScriptContext(context, name)));
            final Object result = toJava(compiled.eval(scope));
            // values the script set inside the objects it was given become plain values too
            for (Object value : bindings.values()) {
                // A script may have stored its own objects or arrays inside a map it was given;
                // converting in place replaces them there, and the return value is not needed
                // because a map or list comes back as the same instance.
                toJava(value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
            }
            return result;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Turns script values into plain Java values: script objects and arrays into maps and lists, in place inside
     * Java maps and lists; a map or list that holds no script value is left as it is (it may be immutable).
     */
    @SuppressWarnings("unchecked")
    static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror) {
            final ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            // Functions have no plain value and become null, in a result or inside a converted map
            // alike.
            if (mirror.isFunction()) {
                return null;
            }
            // An array becomes a new ArrayList whose elements are converted one by one, so nested
            // arrays and objects become lists and maps too.
            if (mirror.isArray()) {
                final List<Object> list = new ArrayList<>();
                for (Object element : mirror.values()) {
                    list.add(toJava(element));
                }
                return list;
            }
            // A LinkedHashMap keeps the keys in the order the mirror gives them.
            final Map<String, Object> map = new LinkedHashMap<>();
            mirror.forEach((key, element) -> map.put(key, toJava(element)));
            return map;
        } else if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                final Object element = toJava(entry.getValue());
                // The identity check skips unchanged values: for List.of("a") or Map.of("k", 1)
                // nothing is set, because toJava returns the same string or number.
                if (element != entry.getValue()) {
                    entry.setValue(element);
                }
            }
        } else if (value instanceof List) {
            for (final ListIterator<Object> elements = ((List<Object>) value).listIterator(); elements.hasNext();) {
                final Object element = elements.next();
                final Object converted = toJava(element);
                if (converted != element) {
                    // ListIterator.set replaces the element at the iterator's position without
                    // shifting the others.
                    elements.set(converted);
                }
            }
        }
        // Scalars, and maps and lists after their in-place conversion, come back as the very
        // object passed in.
        return value;
    }

    /** The {@code openidm} object of scripts: requests through the router. */
    public final class Router {
        private final Context context;

        Router(Context context) {
            this.context = context;
        }

        public Object create(String container, String id, Object content) throws ResourceException {
            // Each call takes a connection from the router's factory and sends the request under
            // the script's context; answer shapes the response.
            return answer(connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest(container, id, json(content))));
        }

        public Object read(String path) throws ResourceException {
            return answer(connectionFactory.getConnection().read(context, Requests.newReadRequest(path)));
        }

        public Object update(String path, String revision, Object content) throws ResourceException {
            return answer(connectionFactory.getConnection().update(context,
                    Requests.newUpdateRequest(path, json(content)).setRevision(revision)));
        }

        public Object patch(String path, String revision, Object operations) throws ResourceException {
            // The operations may be a script array of patch objects; json turns it into plain
            // lists first, then it is parsed into PatchOperation values.
            final List<PatchOperation> list = PatchOperation.valueOfList(json(operations));
            return answer(connectionFactory.getConnection().patch(context, Requests.newPatchRequest(
                    org.braledex.json.resource.ResourcePath.valueOf(path),
                    list.toArray(new PatchOperation[0])).setRevision(revision)));
        }

        public Object delete(String path, String revision) throws ResourceException {
            return answer(connectionFactory.getConnection().delete(context,
                    Requests.newDeleteRequest(path).setRevision(revision)));
        }

        /** Queries with {@code {_queryFilter}} or {@code {_queryId, ...}}; answers {@code {result: [...]}}. */
        public Object query(String path, Object params) throws ResourceException {
            final QueryRequest request = Requests.newQueryRequest(path);
            for (Map.Entry<String, Object> param : json(params).asMap().entrySet()) {
                // Every parameter is turned into a string: {_queryFilter: "true", limit: 5} sets a
                // parsed filter and the extra parameter limit = "5", and a null value becomes the
                // string "null".
                final String value = String.valueOf(param.getValue());
                switch (param.getKey()) {
                case "_queryFilter":
                    request.setQueryFilter(QueryFilters.parse(value));
                    break;
                case "_queryId":
                    request.setQueryId(value);
                    break;
                default:
                    request.setAdditionalParameter(param.getKey(), value);
                }
            }
            final List<Object> result = new ArrayList<>();
            // Each resource the query returns is shaped by answer as it arrives; the answer holds
            // only these resources, gathered under result.
            connectionFactory.getConnection().query(context, request,
                    resource -> result.add(answer(resource)));
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", result);
            return answer;
        }

        public Object action(String path, String action, Object content) throws ResourceException {
            // The action's content is handed back as it is, with no _id or _rev added.
            return connectionFactory.getConnection().action(context,
                    Requests.newActionRequest(path, action).setContent(json(content))).getJsonContent().getObject();
        }

        private JsonValue json(Object value) {
            // Script values are converted first, so the JsonValue wraps plain maps and lists
            // rather than script mirrors.
            return new JsonValue(toJava(value));
        }

        private Object answer(ResourceResponse response) {
            final JsonValue content = response.getContent().copy();
            // The id is always added and the revision only when there is one: content {name: "a"}
            // with id "1" and revision "0" answers {name: "a", _id: "1", _rev: "0"}.
            content.put("_id", response.getId());
            if (response.getRevision() != null) {
                content.put("_rev", response.getRevision());
            }
            return content.getObject();
        }
    }
}
