/*
 * Serves the API description and passes every other request down the filter chain untouched. The
 * runtime binds the service references of routed handlers into a concurrent set and binds mutators
 * into a synchronized list, at any time and on any thread. Each described request walks that set
 * and takes each service only while describing it. It places the description at each of the
 * handler's routes, converts it and merges the result into one document. Mutators run once all
 * handlers are merged, and only after them are paths outside the requested route dropped, so every
 * mutator sees the whole document.
 */
package org.braledex.openidm.servlet.api;

import static org.braledex.api.models.ApiDescription.apiDescription;
import static org.braledex.api.models.Paths.paths;
import static org.braledex.api.models.Resource.resource;
import static org.braledex.api.models.VersionedPath.versionedPath;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.swagger.models.Swagger;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.RequestHandler;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.api.annotations.Update;
import org.braledex.api.commons.CommonsApi;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.Items;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Reference;
import org.braledex.api.models.Resource;
import org.braledex.api.models.VersionedPath;
import org.braledex.api.transform.OpenApiTransformer;
import org.braledex.http.ApiProducer;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.util.RouteParserUtil;
import org.braledex.services.descriptor.Describable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.http.whiteboard.HttpWhiteboardConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API description: {@code GET /openidm/?_api} (or {@code /openidm/<route>?_api}, for the routes under it)
 * answers the OpenAPI document of the routed handlers. Each handler is described by its own {@code api(...)}
 * when it is {@link Describable}, else by its API annotations; each description, placed at the handler's routes,
 * becomes OpenAPI through the {@link OpenApiTransformer}, and each {@link OpenAPIMutator} then changes the
 * document. A handler whose description is not valid is left out (and logged).
 */
@Component(name = "org.braledex.openidm.api.description", service = Filter.class,
        property = HttpWhiteboardConstants.HTTP_WHITEBOARD_FILTER_PATTERN + "=/openidm/*")
public class ApiDescriptionFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ApiDescriptionFilter.class);
    private static final String PARAM_API = "_api";
    /**
     * LDAP presence filter: only services that carry an openidm.router.prefix property, whatever
     * its value, are bound. This gives each bound reference route properties for RouteParserUtil
     * to parse.
     */
    private static final String ROUTED = "(openidm.router.prefix=*)";
    /**
     * NON_EMPTY keeps null and empty members out of the answer. With FAIL_ON_EMPTY_BEANS off, a
     * swagger model object with no serializable member is written as an empty object instead of
     * failing the whole answer. The mix-ins lay the ignore list of Internals over the four swagger
     * model classes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .addMixIn(io.swagger.models.Response.class, Internals.class)
            .addMixIn(io.swagger.models.Operation.class, Internals.class)
            .addMixIn(io.swagger.models.RefModel.class, Internals.class)
            .addMixIn(io.swagger.models.properties.RefProperty.class, Internals.class);
    /**
     * One producer, shared by all requests and handlers, with nothing overridden; describable
     * casts it to whatever type parameter the handler declares.
     */
    private static final ApiProducer<ApiDescription> PRODUCER = new ApiProducer<ApiDescription>() { };

    /**
     * Used to get and release the bound handler services; only their references are kept between
     * requests.
     */
    private final BundleContext bundleContext;
    /**
     * Written by the bind and unbind methods while describe may be iterating it. The concurrent
     * key set's iterator never throws ConcurrentModificationException, so a handler bound or
     * unbound during a request may or may not appear in that answer. Equal references are held
     * once.
     */
    private final Set<ServiceReference<?>> handlers = ConcurrentHashMap.newKeySet();
    /**
     * Adding and removing lock the list itself. describe iterates it while holding the same lock,
     * which a synchronized list needs for iteration.
     */
    private final List<OpenAPIMutator> mutators = Collections.synchronizedList(new ArrayList<>());

    /**
     * Creates the filter.
     *
     * @param bundleContext the bundle's context, to reach the handlers
     */
    @Activate
    public ApiDescriptionFilter(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Each of these three dynamic references accepts any number of services of its type that pass
     * the route filter, and all three share removeHandler to unbind.
     */
    @org.osgi.service.component.annotations.Reference(name = "requestHandler",
            service = org.braledex.json.resource.RequestHandler.class, cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, target = ROUTED, unbind = "removeHandler")
    void addRequestHandler(ServiceReference<?> reference) {
        handlers.add(reference);
    }

    @org.osgi.service.component.annotations.Reference(name = "collectionResourceProvider",
            service = CollectionResourceProvider.class, cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, target = ROUTED, unbind = "removeHandler")
    void addCollectionResourceProvider(ServiceReference<?> reference) {
        handlers.add(reference);
    }

    @org.osgi.service.component.annotations.Reference(name = "singletonResourceProvider",
            service = SingletonResourceProvider.class, cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, target = ROUTED, unbind = "removeHandler")
    void addSingletonResourceProvider(ServiceReference<?> reference) {
        handlers.add(reference);
    }

    /**
     * Removes the reference whichever bind method added it; a reference that is not in the set is
     * ignored.
     */
    void removeHandler(ServiceReference<?> reference) {
        handlers.remove(reference);
    }

    /**
     * No target filter: every OpenAPIMutator service is applied, whether or not it is routed.
     */
    @org.osgi.service.component.annotations.Reference(name = "mutator", service = OpenAPIMutator.class,
            cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeMutator")
    void addMutator(OpenAPIMutator mutator) {
        mutators.add(mutator);
    }

    void removeMutator(OpenAPIMutator mutator) {
        mutators.remove(mutator);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest req = (HttpServletRequest) request;
        final String query = req.getQueryString();
        // Anything but a GET carrying the _api parameter goes on down the chain. The parameter
        // counts when the query is exactly _api, starts with _api= or _api&, or contains &_api.
        // For example, "_fields=x&_api" is described, while "x_api=1" is passed on.
        if (!"GET".equals(req.getMethod()) || query == null
                || !(query.equals(PARAM_API) || query.startsWith(PARAM_API + "=") || query.startsWith(PARAM_API + "&")
                        || query.contains("&" + PARAM_API))) {
            chain.doFilter(request, response);
            return;
        }
        // The part of the still-encoded request URI after the context and servlet paths names the
        // route to describe; an empty rest asks for all routes.
        final String path = req.getRequestURI().substring(req.getContextPath().length() + req.getServletPath()
                .length());
        final Swagger swagger = describe(ResourcePath.valueOf(path));
        final HttpServletResponse resp = (HttpServletResponse) response;
        // The answer is written here and the chain is not called, so the servlet under the same
        // pattern never sees an _api request.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(MAPPER.writeValueAsString(swagger));
    }

    /** Builds the OpenAPI document of the routes under a path (all, for the empty path). */
    Swagger describe(ResourcePath under) {
        final Swagger swagger = new Swagger();
        // The info block carries a fixed title and the server's version.
        swagger.setInfo(new io.swagger.models.Info().title("Security").version(
                org.braledex.openidm.core.ServerConstants.getVersion()));
        // Sorted maps, so paths and definitions come out ordered by name, whatever order the
        // handlers are merged in.
        swagger.setPaths(new java.util.TreeMap<>());
        swagger.setDefinitions(new java.util.TreeMap<>());
        for (ServiceReference<?> reference : handlers) {
            // Null when the service went away after its reference was bound; such a handler is
            // skipped, and there is nothing to release.
            final Object handler = bundleContext.getService(reference);
            if (handler == null) {
                continue;
            }
            // A RuntimeException from describing, parsing routes or transforming drops only this
            // handler. The finally releases the service that getService took, whether or not
            // describing succeeded.
            try {
                final Map<String, Object> properties = properties(reference);
                // Anything that is not an ApiDescription leaves description null, including the
                // null that annotated returns for a class without provider annotations. The route
                // loop then adds nothing for this handler.
                final Object api = handler instanceof Describable ? describable(handler) : annotated(handler.getClass());
                final ApiDescription description = api instanceof ApiDescription ? (ApiDescription) api : null;
                // One converted copy per route, so a handler routed at two prefixes appears under
                // both.
                for (ResourcePath route : RouteParserUtil.parseRoutes(properties)) {
                    if (description != null) {
                        // Each placed description is converted on its own, together with the
                        // commons description, and merged into the shared document. There a later
                        // path or definition of the same name replaces an earlier one.
                        merge(swagger, OpenApiTransformer.execute(placed(description, route,
                                RouteParserUtil.getRouteVersion(properties)), CommonsApi.COMMONS_API_DESCRIPTION));
                    }
                }
            } catch (RuntimeException e) {
                logger.warn("The API description of {} is left out: {}", handler.getClass().getName(),
                        e.getMessage());
            } finally {
                bundleContext.ungetService(reference);
            }
        }
        // Mutators run in the list's order on the full, unfiltered document.
        synchronized (mutators) {
            mutators.forEach(mutator -> mutator.mutate(swagger));
        }
        // The filter runs last and touches paths only; definitions and tags stay whole. For under
        // "managed", the path "/managed/user" is kept and "/config" is dropped; an empty path
        // keeps every path.
        swagger.getPaths().keySet().removeIf(path -> !under.isEmpty() && !path.startsWith("/" + under));
        return swagger;
    }

    /** What a describable handler describes itself with (an {@link ApiDescription} for the handlers here). */
    @SuppressWarnings("unchecked")
    private static Object describable(Object handler) {
        // The shared producer is cast through a wildcard to the handler's own type. The cast is
        // unchecked, and the caller checks whatever the handler returns against ApiDescription.
        return ((Describable<Object, ?>) handler).api((ApiProducer<Object>) (ApiProducer<?>) PRODUCER);
    }

    private static Map<String, Object> properties(ServiceReference<?> reference) {
        // Copies every service property by key, so RouteParserUtil can read the routes and the
        // route version from it.
        final Map<String, Object> properties = new java.util.HashMap<>();
        for (String key : reference.getPropertyKeys()) {
            properties.put(key, reference.getProperty(key));
        }
        return properties;
    }

    /** The description with its paths placed under the route (a trailing {@code *} left off). */
    private static ApiDescription placed(ApiDescription description, ResourcePath route,
            org.braledex.http.routing.Version routeVersion) {
        String base = "/" + route;
        base = base.endsWith("/*") ? base.substring(0, base.length() - 2) : base;
        final Paths.Builder placed = paths();
        final Paths paths = description.getPaths();
        // A description without paths yields an empty set of placed paths.
        for (String name : paths == null ? Collections.<String>emptySet() : paths.getNames()) {
            final VersionedPath versionedPath = paths.get(name);
            final VersionedPath.Builder versions = versionedPath();
            for (org.braledex.http.routing.Version version : versionedPath.getVersions()) {
                // Entries that the handler left unversioned take the route's version; explicitly
                // versioned entries keep theirs.
                versions.put(VersionedPath.UNVERSIONED.equals(version) ? routeVersion : version,
                        versionedPath.get(version));
            }
            // The path "/" (or an empty name) becomes the base itself, and other names are
            // appended: "/{id}" under base "/managed/user" gives "/managed/user/{id}".
            placed.put("/".equals(name) || name.isEmpty() ? base : base + name, versions.build());
        }
        // Rebuilt with the original id, version and description, holding only the placed paths.
        return apiDescription().id(description.getId()).version(description.getVersion())
                .description(description.getDescription()).paths(placed.build()).build();
    }

    /**
     * Paths and definitions are put by name into the target's maps, and tags are passed to addTag;
     * null sections of the fragment are skipped.
     */
    private static void merge(Swagger into, Swagger from) {
        if (from.getPaths() != null) {
            from.getPaths().forEach(into::path);
        }
        if (from.getDefinitions() != null) {
            from.getDefinitions().forEach(into::addDefinition);
        }
        if (from.getTags() != null) {
            from.getTags().forEach(into::addTag);
        }
    }

    /** The description that a handler's API annotations give, or {@code null} when it has none. */
    static ApiDescription annotated(Class<?> type) {
        // When a class carries more than one of these annotations, the collection annotation wins
        // over the singleton one, and the singleton over the request handler one.
        final CollectionProvider collection = type.getAnnotation(CollectionProvider.class);
        final SingletonProvider singleton = type.getAnnotation(SingletonProvider.class);
        final RequestHandler requestHandler = type.getAnnotation(RequestHandler.class);
        final Handler handler = collection != null ? collection.details()
                : singleton != null ? singleton.value() : requestHandler != null ? requestHandler.value() : null;
        if (handler == null) {
            return null;
        }
        // Empty annotation strings become null, so the model holds no empty title or description.
        final Resource.Builder resource = resource().title(blankToNull(handler.title()))
                .description(blankToNull(handler.description())).mvccSupported(handler.mvccSupported());
        // A schema whose type is Object.class is treated as no schema, so no resource schema is
        // set; action request and response schemas below are tested the same way.
        if (handler.resourceSchema().fromType() != Object.class) {
            resource.resourceSchema(schema(handler.resourceSchema()));
        }
        final Items.Builder items = Items.items();
        // A collection's items get the path parameter that names one member.
        if (collection != null) {
            items.pathParameter(parameter(collection.pathParam()));
        }
        // getMethods lists public methods, inherited ones included.
        for (Method method : type.getMethods()) {
            // In a collection, a method such as readInstance describes the member. createInstance,
            // and every method of a singleton or request handler, describe the resource itself. So
            // a collection's readInstance lands in items, while its create stays on the resource.
            final boolean item = collection != null && method.getName().endsWith("Instance")
                    && !method.getName().startsWith("create");
            if (method.isAnnotationPresent(Read.class)) {
                final org.braledex.api.models.Read read = org.braledex.api.models.Read.read()
                        .description(description(method.getAnnotation(Read.class).operationDescription()))
                        .errors(errors(method.getAnnotation(Read.class).operationDescription())).build();
                if (item) {
                    items.read(read);
                } else {
                    resource.read(read);
                }
            }
            if (method.isAnnotationPresent(Create.class)) {
                final Create create = method.getAnnotation(Create.class);
                // Only the first of the annotation's create modes is described, and create always
                // goes to the resource, whatever the method's name.
                resource.create(org.braledex.api.models.Create.create().mode(create.modes()[0])
                        .description(description(create.operationDescription()))
                        .errors(errors(create.operationDescription())).build());
            }
            if (method.isAnnotationPresent(Update.class)) {
                final org.braledex.api.models.Update update = org.braledex.api.models.Update.update()
                        .description(description(method.getAnnotation(Update.class).operationDescription()))
                        .errors(errors(method.getAnnotation(Update.class).operationDescription())).build();
                if (item) {
                    items.update(update);
                } else {
                    resource.update(update);
                }
            }
            if (method.isAnnotationPresent(Delete.class)) {
                final org.braledex.api.models.Delete delete = org.braledex.api.models.Delete.delete()
                        .description(description(method.getAnnotation(Delete.class).operationDescription()))
                        .errors(errors(method.getAnnotation(Delete.class).operationDescription())).build();
                if (item) {
                    items.delete(delete);
                } else {
                    resource.delete(delete);
                }
            }
            // A single Query and a Queries on one method are combined, and every query goes to the
            // resource.
            final List<Query> queries = new ArrayList<>();
            if (method.isAnnotationPresent(Query.class)) {
                queries.add(method.getAnnotation(Query.class));
            }
            if (method.isAnnotationPresent(Queries.class)) {
                Collections.addAll(queries, method.getAnnotation(Queries.class).value());
            }
            for (Query query : queries) {
                resource.query(org.braledex.api.models.Query.query().type(query.type())
                        .queryId(blankToNull(query.id())).description(description(query.operationDescription()))
                        .errors(errors(query.operationDescription())).build());
            }
            // Actions are gathered the same way, but the loop below drops the actions of item
            // methods.
            final List<Action> actions = new ArrayList<>();
            if (method.isAnnotationPresent(Action.class)) {
                actions.add(method.getAnnotation(Action.class));
            }
            if (method.isAnnotationPresent(Actions.class)) {
                Collections.addAll(actions, method.getAnnotation(Actions.class).value());
            }
            for (Action action : item ? Collections.<Action>emptyList() : actions) {
                resource.action(org.braledex.api.models.Action.action().name(action.name())
                        .description(description(action.operationDescription()))
                        .errors(errors(action.operationDescription()))
                        .request(action.request().fromType() == Object.class ? null : schema(action.request()))
                        .response(action.response().fromType() == Object.class ? null : schema(action.response()))
                        .build());
            }
        }
        // Only collections get items; for other handlers the items builder is discarded.
        if (collection != null) {
            resource.items(items.build());
        }
        // An empty handler id falls back to the class name. The single path "/" is unversioned, so
        // placed later puts it at the route's base with the route's version.
        return apiDescription().id(handler.id().isEmpty() ? type.getName() : handler.id()).version("0")
                .paths(paths().put("/", versionedPath().put(VersionedPath.UNVERSIONED, resource.build()).build())
                        .build())
                .build();
    }

    private static org.braledex.api.models.Schema schema(Schema schema) {
        // Only the Java type of the schema annotation is carried over.
        return org.braledex.api.models.Schema.schema().type(schema.fromType()).build();
    }

    private static org.braledex.api.models.Parameter parameter(Parameter parameter) {
        // Name, type, source and required are carried as given; an empty description becomes null.
        return org.braledex.api.models.Parameter.parameter().name(parameter.name()).type(parameter.type())
                .description(blankToNull(parameter.description())).source(parameter.source())
                .required(parameter.required()).build();
    }

    private static String description(Operation operation) {
        return blankToNull(operation.description());
    }

    private static List<ApiError> errors(Operation operation) {
        // Each error reference becomes an ApiError holding only that reference, in annotation
        // order; no references give an empty list.
        final List<ApiError> errors = new ArrayList<>();
        for (String reference : operation.errorRefs()) {
            errors.add(ApiError.apiError().reference(Reference.reference().value(reference).build()).build());
        }
        return errors;
    }

    private static String blankToNull(String text) {
        // Only the empty string becomes null; a string of blanks is kept.
        return text == null || text.isEmpty() ? null : text;
    }

    /** The swagger-models getters that repeat another member, left out of the JSON. */
    @JsonIgnoreProperties({"responseSchema", "responsesObject", "originalRef"})
    private interface Internals {
    }

    /**
     * Nothing to set up: the component gets its context through the constructor and keeps no
     * per-filter state.
     */
    @Override
    public void init(javax.servlet.FilterConfig filterConfig) {
    }

    /**
     * Nothing to release: services are returned after each described request.
     */
    @Override
    public void destroy() {
    }
}
