// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.AbstractProperty;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.models.Action;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;
import org.braledex.api.models.Create;
import org.braledex.api.models.Items;
import org.braledex.api.models.Operation;
import org.braledex.api.models.Parameter;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Query;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.SubResources;
import org.braledex.api.models.VersionedPath;
import org.braledex.http.routing.Version;

/**
 * Turns an {@link ApiDescription} into an OpenAPI 2.0 ({@link Swagger}) document. Each CREST operation becomes
 * an HTTP operation: read GET, update PUT, delete DELETE, patch PATCH, create POST {@code ?_action=create} (or PUT
 * with {@code If-None-Match: *} when the client gives the id), actions POST {@code ?_action=<name>}, queries GET
 * {@code ?_queryFilter}, {@code ?_queryId=<id>} or {@code ?_queryExpression}. Error references are resolved against
 * the description itself and the external descriptions; one that cannot be resolved, or two operations on the
 * same path and method, make the description invalid ({@link IllegalStateException}).
 */
public final class OpenApiTransformer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^}/]+)}");
    private static final Parameter DEFAULT_ITEM_PARAMETER = Parameter.parameter()
            .name("id").type("string").source(ParameterSource.PATH).required(true).description("Resource ID").build();

    private final ApiDescription description;
    private final Map<String, ApiDescription> externals = new LinkedHashMap<>();
    private final Swagger swagger = new Swagger();
    private final JsonSchemas schemas = new JsonSchemas();

    private OpenApiTransformer(ApiDescription description, ApiDescription... externalApiDescriptions) {
        this.description = description;
        for (ApiDescription external : externalApiDescriptions) {
            externals.put(external.getId(), external);
        }
    }

    /**
     * Transforms an API description.
     *
     * @param apiDescription the description
     * @param externalApiDescriptions descriptions that its references may point to (such as the common errors)
     * @return the OpenAPI document
     * @throws IllegalStateException if the description is not valid
     */
    public static Swagger execute(ApiDescription apiDescription, ApiDescription... externalApiDescriptions) {
        return new OpenApiTransformer(apiDescription, externalApiDescriptions).transform();
    }

    private Swagger transform() {
        swagger.setInfo(new Info()
                .title(description.getDescription() != null ? description.getDescription() : description.getId())
                .version(description.getVersion())
                .description(description.getDescription()));
        swagger.setPaths(new LinkedHashMap<>());
        swagger.setDefinitions(new LinkedHashMap<>());
        swagger.consumes(JSON).produces(JSON);
        final Paths paths = description.getPaths();
        if (paths != null) {
            for (String name : paths.getNames()) {
                final VersionedPath versionedPath = paths.get(name);
                for (Version version : versionedPath.getVersions()) {
                    resource(normalize(name), version, versionedPath.get(version), Collections.emptyList());
                }
            }
        }
        schemas.getDefinitions().forEach((name, schema) -> swagger.addDefinition(name, model(schema)));
        return swagger;
    }

    private void resource(String path, Version version, Resource resource, List<Parameter> inherited) {
        final List<Parameter> parameters = new ArrayList<>(inherited);
        parameters.addAll(resource.getParameters());
        final String tag = tag(resource.getTitle() != null ? resource.getTitle() : path, version);
        final Property schema = resource.getResourceSchema() == null ? null : property(resource.getResourceSchema());
        operations(path, version, tag, resource, parameters, schema);
    }

    private void items(String path, Version version, String tag, Items items, List<Parameter> inherited,
            Property schema, boolean mvcc) {
        final Parameter itemParameter = items.getPathParameter() != null
                ? items.getPathParameter() : DEFAULT_ITEM_PARAMETER;
        final String itemPath = join(path, "/{" + itemParameter.getName() + "}");
        final List<Parameter> parameters = new ArrayList<>(inherited);
        parameters.add(itemParameter);
        final Resource.Builder builder = Resource.resource().mvccSupported(mvcc);
        if (items.getCreate() != null) {
            builder.create(items.getCreate());
        }
        if (items.getRead() != null) {
            builder.read(items.getRead());
        }
        if (items.getUpdate() != null) {
            builder.update(items.getUpdate());
        }
        if (items.getDelete() != null) {
            builder.delete(items.getDelete());
        }
        if (items.getPatch() != null) {
            builder.patch(items.getPatch());
        }
        // the items share the schema and tag of their collection
        operations(itemPath, version, tag, builder.build(), parameters, schema);
    }

    private void operations(String path, Version version, String tag, Resource resource,
            List<Parameter> parameters, Property schema) {
        if (resource.getRead() != null) {
            add(path, HttpMethod.GET, operation(path, HttpMethod.GET, tag, version, resource.getRead(), parameters)
                    .response(200, response("Success", schema)));
        }
        if (resource.getUpdate() != null) {
            final io.swagger.models.Operation op =
                    operation(path, HttpMethod.PUT, tag, version, resource.getUpdate(), parameters);
            body(op, schema);
            revision(op, resource.isMvccSupported());
            add(path, HttpMethod.PUT, op.response(200, response("Success", schema)));
        }
        if (resource.getDelete() != null) {
            final io.swagger.models.Operation op =
                    operation(path, HttpMethod.DELETE, tag, version, resource.getDelete(), parameters);
            revision(op, resource.isMvccSupported());
            add(path, HttpMethod.DELETE, op.response(200, response("Success", schema)));
        }
        if (resource.getPatch() != null) {
            final io.swagger.models.Operation op =
                    operation(path, HttpMethod.PATCH, tag, version, resource.getPatch(), parameters);
            patchBody(op, resource.getPatch());
            revision(op, resource.isMvccSupported());
            add(path, HttpMethod.PATCH, op.response(200, response("Success", schema)));
        }
        // after update, so that a create by client id moves aside when update already holds PUT
        if (resource.getCreate() != null) {
            create(path, version, tag, resource.getCreate(), parameters, schema);
        }
        for (Action action : resource.getActions()) {
            action(path, version, tag, action, parameters);
        }
        for (Query query : resource.getQueries()) {
            query(path, version, tag, query, parameters, schema);
        }
        if (resource.getItems() != null) {
            items(path, version, tag, resource.getItems(), parameters, schema, resource.isMvccSupported());
        }
        if (resource.getSubresources() != null) {
            subresources(path, version, resource.getSubresources(), parameters);
        }
    }

    private void subresources(String path, Version version, SubResources subresources, List<Parameter> parameters) {
        for (String name : subresources.getNames()) {
            resource(join(path, name), version, subresources.get(name), parameters);
        }
    }

    private void create(String path, Version version, String tag, Create create, List<Parameter> parameters,
            Property schema) {
        if (create.getMode() == CreateMode.ID_FROM_SERVER) {
            final String key = path + "?_action=create";
            final io.swagger.models.Operation op = operation(key, HttpMethod.POST, tag, version, create, parameters);
            op.addParameter(new QueryParameter().name("_action").type("string").required(true)
                    ._enum(Collections.singletonList("create")));
            body(op, schema);
            add(key, HttpMethod.POST, op.response(201, response("Created", schema)));
        } else {
            final Path existing = swagger.getPaths().get(path);
            final String key = existing != null && existing.getPut() != null ? path + "#create" : path;
            final io.swagger.models.Operation op = operation(key, HttpMethod.PUT, tag, version, create, parameters);
            op.addParameter(new HeaderParameter().name("If-None-Match").type("string").required(true)
                    ._enum(Collections.singletonList("*")));
            body(op, schema);
            add(key, HttpMethod.PUT, op.response(201, response("Created", schema)));
        }
    }

    private void action(String path, Version version, String tag, Action action, List<Parameter> parameters) {
        final String key = path + "?_action=" + action.getName();
        final io.swagger.models.Operation op = operation(key, HttpMethod.POST, tag, version, action, parameters);
        op.addParameter(new QueryParameter().name("_action").type("string").required(true)
                ._enum(Collections.singletonList(action.getName())));
        if (action.getRequest() != null) {
            body(op, property(action.getRequest()));
        }
        final Property response = action.getResponse() == null ? null : property(action.getResponse());
        add(key, HttpMethod.POST, op.response(200, response("Success", response)));
    }

    private void query(String path, Version version, String tag, Query query, List<Parameter> parameters,
            Property schema) {
        final String key;
        final QueryParameter selector;
        switch (query.getType()) {
        case ID:
            key = path + "?_queryId=" + query.getQueryId();
            selector = new QueryParameter().name("_queryId").type("string").required(true)
                    ._enum(Collections.singletonList(query.getQueryId()));
            break;
        case EXPRESSION:
            key = path + "?_queryExpression=true";
            selector = new QueryParameter().name("_queryExpression").type("string").required(true);
            break;
        default:
            key = path + "?_queryFilter=true";
            selector = new QueryParameter().name("_queryFilter").type("string").required(true);
            break;
        }
        final io.swagger.models.Operation op = operation(key, HttpMethod.GET, tag, version, query, parameters);
        op.addParameter(selector);
        op.addParameter(new QueryParameter().name("_fields").type("string").required(false));
        op.addParameter(new QueryParameter().name("_pageSize").type("integer").required(false));
        op.addParameter(new QueryParameter().name("_pagedResultsCookie").type("string").required(false));
        op.addParameter(new QueryParameter().name("_pagedResultsOffset").type("integer").required(false));
        op.addParameter(new QueryParameter().name("_sortKeys").type("string").required(false));
        op.addParameter(new QueryParameter().name("_totalPagedResultsPolicy").type("string").required(false)
                ._enum(List.of("NONE", "ESTIMATE", "EXACT")));
        final ObjectProperty result = new ObjectProperty()
                .property("result", new ArrayProperty(schema != null ? schema : new ObjectProperty()))
                .property("resultCount", new IntegerProperty())
                .property("pagedResultsCookie", new StringProperty())
                .property("totalPagedResultsPolicy", new StringProperty())
                .property("totalPagedResults", new IntegerProperty())
                .property("remainingPagedResults", new IntegerProperty());
        add(key, HttpMethod.GET, op.response(200, response("Success", result)));
    }

    private io.swagger.models.Operation operation(String key, HttpMethod method, String tag, Version version,
            Operation operation, List<Parameter> parameters) {
        final io.swagger.models.Operation op = new io.swagger.models.Operation()
                .tag(tag)
                .operationId(operationId(key, version, method))
                .description(operation.getDescription())
                .summary(summary(operation.getDescription()));
        final List<String> declared = new ArrayList<>();
        for (Parameter parameter : parameters) {
            op.addParameter(parameter(parameter));
            declared.add(parameter.getName());
        }
        final Matcher matcher = PATH_VARIABLE.matcher(key.contains("?") ? key.substring(0, key.indexOf('?')) : key);
        while (matcher.find()) {
            if (!declared.contains(matcher.group(1))) {
                op.addParameter(new PathParameter().name(matcher.group(1)).type("string").required(true));
                declared.add(matcher.group(1));
            }
        }
        if (!VersionedPath.UNVERSIONED.equals(version)) {
            op.addParameter(new HeaderParameter().name("Accept-API-Version").type("string").required(true)
                    ._enum(Collections.singletonList("resource=" + version)));
            op.setVendorExtension("x-resourceVersion", version.toString());
        }
        for (ApiError error : operation.getErrors()) {
            final ApiError resolved = resolve(error, 0);
            final String code = String.valueOf(resolved.getCode());
            final Response existing = op.getResponses() == null ? null : op.getResponses().get(code);
            if (existing != null) {
                existing.setDescription(existing.getDescription() + " " + resolved.getDescription());
            } else {
                op.response(resolved.getCode(), new Response().description(resolved.getDescription()));
            }
        }
        return op;
    }

    private ApiError resolve(ApiError error, int depth) {
        if (error.getReference() == null) {
            return error;
        }
        final String reference = error.getReference().getValue();
        final int hash = reference.indexOf('#');
        final String id = hash < 0 ? "" : reference.substring(0, hash);
        final String pointer = hash < 0 ? reference : reference.substring(hash + 1);
        final ApiDescription target = id.isEmpty() || id.equals(description.getId())
                ? description : externals.get(id);
        final String prefix = "/errors/";
        final ApiError found = target == null || !pointer.startsWith(prefix)
                ? null : target.getErrors().get(pointer.substring(prefix.length()));
        if (found == null || depth > 10) {
            throw new IllegalStateException("Cannot resolve error reference " + reference);
        }
        return resolve(found, depth + 1);
    }

    private void add(String key, HttpMethod method, io.swagger.models.Operation operation) {
        final Path path = swagger.getPaths().computeIfAbsent(key, k -> new Path());
        if (path.getOperationMap().containsKey(method)) {
            throw new IllegalStateException("Two " + method + " operations on path " + key);
        }
        path.set(method.name().toLowerCase(), operation);
    }

    private void body(io.swagger.models.Operation op, Property schema) {
        if (schema == null) {
            return;
        }
        op.addParameter(new BodyParameter().name("requestPayload").schema(modelOf(schema)));
    }

    private void patchBody(io.swagger.models.Operation op, org.braledex.api.models.Patch patch) {
        final List<String> kinds = new ArrayList<>();
        patch.getOperations().forEach(kind -> kinds.add(kind.name().toLowerCase()));
        final ObjectProperty patchOperation = new ObjectProperty()
                .property("operation", new StringProperty()._enum(kinds).required(true))
                .property("field", new StringProperty())
                .property("from", new StringProperty())
                .property("value", new UntypedProperty());
        op.addParameter(new BodyParameter().name("patchOperations")
                .schema(new ArrayModel().items(patchOperation)));
    }

    private static Response response(String description, Property schema) {
        final Response response = new Response().description(description);
        if (schema != null) {
            response.setResponseSchema(modelOf(schema));
        }
        return response;
    }

    private static void revision(io.swagger.models.Operation op, boolean mvcc) {
        if (mvcc) {
            op.addParameter(new HeaderParameter().name("If-Match").type("string").required(false)
                    .description("The revision the resource must have"));
        }
    }

    private io.swagger.models.parameters.Parameter parameter(Parameter parameter) {
        final AbstractSerializableParameter<?> result = parameter.getSource() == ParameterSource.PATH
                ? new PathParameter() : new QueryParameter();
        result.setName(parameter.getName());
        result.setType(parameter.getType());
        result.setDescription(parameter.getDescription());
        result.setRequired(parameter.isRequired());
        return result;
    }

    private Property property(Schema schema) {
        if (schema.getType() != null) {
            return property(schemas.schemaFor(schema.getType()));
        }
        return property(JsonSchemas.plain(schema.getSchema()));
    }

    @SuppressWarnings("unchecked")
    private Property property(Map<String, Object> schema) {
        final Object ref = schema.get("$ref");
        if (ref != null) {
            return new RefProperty(ref.toString());
        }
        final String type = type(schema);
        final AbstractProperty property;
        if ("string".equals(type)) {
            if ("date-time".equals(schema.get("format"))) {
                property = new DateTimeProperty();
            } else {
                final StringProperty string = new StringProperty();
                if (schema.get("enum") instanceof List) {
                    final List<String> values = new ArrayList<>();
                    ((List<?>) schema.get("enum")).forEach(v -> values.add(String.valueOf(v)));
                    string._enum(values);
                }
                property = string;
            }
        } else if ("integer".equals(type)) {
            property = "int64".equals(schema.get("format")) ? new LongProperty() : new IntegerProperty();
        } else if ("number".equals(type)) {
            property = new DoubleProperty();
        } else if ("boolean".equals(type)) {
            property = new BooleanProperty();
        } else if ("array".equals(type)) {
            final Object items = schema.get("items");
            property = new ArrayProperty(items instanceof Map
                    ? property((Map<String, Object>) items) : new UntypedProperty());
        } else if (schema.get("properties") instanceof Map) {
            final ObjectProperty object = new ObjectProperty();
            ((Map<String, Object>) schema.get("properties")).forEach((name, child) ->
                    object.property(name, child instanceof Map
                            ? property((Map<String, Object>) child) : new UntypedProperty()));
            if (schema.get("required") instanceof List) {
                final List<String> required = new ArrayList<>();
                ((List<?>) schema.get("required")).forEach(r -> required.add(String.valueOf(r)));
                object.setRequiredProperties(required);
            }
            property = object;
        } else if (schema.get("additionalProperties") instanceof Map) {
            property = new MapProperty(property((Map<String, Object>) schema.get("additionalProperties")));
        } else if ("object".equals(type)) {
            property = new ObjectProperty();
        } else {
            property = new UntypedProperty();
        }
        if (schema.get("title") != null) {
            property.setTitle(schema.get("title").toString());
        }
        if (schema.get("description") != null) {
            property.setDescription(schema.get("description").toString());
        }
        if (Boolean.TRUE.equals(schema.get("readOnly"))) {
            property.setReadOnly(true);
        }
        if (schema.get("default") != null) {
            property.setDefault(schema.get("default").toString());
        }
        return property;
    }

    @SuppressWarnings("unchecked")
    private Model model(Map<String, Object> schema) {
        final Object ref = schema.get("$ref");
        if (ref != null) {
            return new RefModel(ref.toString());
        }
        final String type = type(schema);
        if ("array".equals(type)) {
            final Object items = schema.get("items");
            final ArrayModel array = new ArrayModel().items(items instanceof Map
                    ? property((Map<String, Object>) items) : new UntypedProperty());
            if (schema.get("description") != null) {
                array.setDescription(schema.get("description").toString());
            }
            return array;
        }
        final ModelImpl model = new ModelImpl().type(type != null ? type : "object");
        if (schema.get("title") != null) {
            model.setTitle(schema.get("title").toString());
        }
        if (schema.get("description") != null) {
            model.setDescription(schema.get("description").toString());
        }
        if (schema.get("properties") instanceof Map) {
            ((Map<String, Object>) schema.get("properties")).forEach((name, child) ->
                    model.property(name, child instanceof Map
                            ? property((Map<String, Object>) child) : new UntypedProperty()));
        }
        if (schema.get("required") instanceof List) {
            ((List<?>) schema.get("required")).forEach(r -> model.addRequired(String.valueOf(r)));
        }
        if (schema.get("additionalProperties") instanceof Map) {
            model.setAdditionalProperties(property((Map<String, Object>) schema.get("additionalProperties")));
        }
        if (schema.get("enum") instanceof List) {
            final List<String> values = new ArrayList<>();
            ((List<?>) schema.get("enum")).forEach(v -> values.add(String.valueOf(v)));
            model.setEnum(values);
        }
        return model;
    }

    private static Model modelOf(Property property) {
        if (property instanceof RefProperty) {
            return new RefModel(((RefProperty) property).get$ref());
        } else if (property instanceof ArrayProperty) {
            return new ArrayModel().items(((ArrayProperty) property).getItems());
        } else if (property instanceof ObjectProperty) {
            final ModelImpl model = new ModelImpl().type("object");
            final Map<String, Property> properties = ((ObjectProperty) property).getProperties();
            if (properties != null) {
                properties.forEach(model::property);
            }
            final List<String> required = ((ObjectProperty) property).getRequiredProperties();
            if (required != null) {
                required.forEach(model::addRequired);
            }
            model.setTitle(property.getTitle());
            model.setDescription(property.getDescription());
            return model;
        } else if (property instanceof MapProperty) {
            return new ModelImpl().type("object")
                    .additionalProperties(((MapProperty) property).getAdditionalProperties());
        }
        return new ModelImpl().type(property.getType());
    }

    private static String type(Map<String, Object> schema) {
        final Object type = schema.get("type");
        if (type instanceof List) {
            for (Object t : (List<?>) type) {
                if (!"null".equals(t)) {
                    return String.valueOf(t);
                }
            }
            return null;
        }
        return type == null ? null : type.toString();
    }

    private String tag(String title, Version version) {
        final String tag = VersionedPath.UNVERSIONED.equals(version) ? title : title + " v" + version;
        if (swagger.getTag(tag) == null) {
            swagger.tag(new Tag().name(tag));
        }
        return tag;
    }

    private static String operationId(String key, Version version, HttpMethod method) {
        final String base = key.replaceAll("[^A-Za-z0-9_]", "_");
        return VersionedPath.UNVERSIONED.equals(version)
                ? base + "_" + method.name().toLowerCase()
                : base + "_" + version + "_" + method.name().toLowerCase();
    }

    private static String summary(String description) {
        if (description == null) {
            return null;
        }
        final int end = description.indexOf(". ");
        return end < 0 ? description : description.substring(0, end + 1);
    }

    private static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String join(String parent, String child) {
        return normalize(parent + "/" + child);
    }
}
