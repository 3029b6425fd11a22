// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * What all requests share: the path of the target resource, the fields the answer should hold, additional
 * parameters and the resource API version asked for. The setters return the request (each subclass narrows the
 * return type), so that calls can be chained.
 */
public abstract class Request {

    /** Parameter names with a meaning of their own in every request; they cannot be additional parameters. */
    private static final Set<String> RESERVED_PARAMETERS =
            new HashSet<>(Arrays.asList("_fields", "_prettyPrint", "_mimeType"));

    private ResourcePath resourcePath = ResourcePath.empty();
    private final List<JsonPointer> fields = new ArrayList<>();
    private final Map<String, String> additionalParameters = new LinkedHashMap<>();
    private Version resourceVersion;

    Request() {
    }

    Request(Request request) {
        this.resourcePath = request.resourcePath;
        this.fields.addAll(request.fields);
        this.additionalParameters.putAll(request.additionalParameters);
        this.resourceVersion = request.resourceVersion;
    }

    /** Returns the kind of this request. */
    public abstract RequestType getRequestType();

    /**
     * Calls the visitor method for the kind of this request.
     *
     * @param visitor the visitor
     * @param p the parameter passed to the visitor
     * @param <R> the type of result
     * @param <P> the type of parameter
     * @return what the visitor returns
     */
    public abstract <R, P> R accept(RequestVisitor<R, P> visitor, P p);

    /** Returns the path of the target resource, encoded. */
    public String getResourcePath() {
        return resourcePath.toString();
    }

    /** Returns the path of the target resource. */
    public ResourcePath getResourcePathObject() {
        return resourcePath;
    }

    /**
     * Sets the path of the target resource.
     *
     * @param path the encoded path
     * @return this request
     */
    public Request setResourcePath(String path) {
        return setResourcePath(ResourcePath.valueOf(path));
    }

    /**
     * Sets the path of the target resource.
     *
     * @param path the path
     * @return this request
     */
    public Request setResourcePath(ResourcePath path) {
        if (path == null) {
            throw new IllegalArgumentException("A request's resource path must not be null");
        }
        this.resourcePath = path;
        return this;
    }

    /** Returns the fields the answer should hold (empty for all); the list can be changed. */
    public List<JsonPointer> getFields() {
        return fields;
    }

    /**
     * Adds fields the answer should hold.
     *
     * @param fields the fields
     * @return this request
     */
    public Request addField(JsonPointer... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }

    /**
     * Adds fields the answer should hold.
     *
     * @param fields the fields, as JSON pointers (a name without a leading slash is one field)
     * @return this request
     */
    public Request addField(String... fields) {
        for (String field : fields) {
            this.fields.add(new JsonPointer(field));
        }
        return this;
    }

    /**
     * Returns an additional parameter.
     *
     * @param name the name
     * @return the value, or {@code null} if not set
     */
    public String getAdditionalParameter(String name) {
        return additionalParameters.get(name);
    }

    /** Returns the additional parameters, read-only. */
    public Map<String, String> getAdditionalParameters() {
        return Collections.unmodifiableMap(additionalParameters);
    }

    /**
     * Sets an additional parameter.
     *
     * @param name the name
     * @param value the value
     * @return this request
     * @throws BadRequestException if the name is one this kind of request uses for itself
     */
    public Request setAdditionalParameter(String name, String value) throws BadRequestException {
        if (name == null || RESERVED_PARAMETERS.contains(name) || isReservedParameter(name)) {
            throw new BadRequestException("'" + name + "' is a reserved parameter name and cannot be an "
                    + "additional parameter of a " + getRequestType().toString().toLowerCase() + " request");
        }
        additionalParameters.put(name, value);
        return this;
    }

    /**
     * Returns whether the parameter name has a meaning of its own for this kind of request.
     *
     * @param name the name
     * @return whether it is reserved
     */
    boolean isReservedParameter(String name) {
        return false;
    }

    /** Returns the resource API version the request asks for, or {@code null} for any. */
    public Version getResourceVersion() {
        return resourceVersion;
    }

    /**
     * Sets the resource API version the request asks for.
     *
     * @param version the version, or {@code null} for any
     * @return this request
     */
    public Request setResourceVersion(Version version) {
        this.resourceVersion = version;
        return this;
    }

    /** Returns this request as JSON, for logs and messages. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("method", getRequestType().toString().toLowerCase());
        json.put("path", getResourcePath());
        List<Object> fieldList = new ArrayList<>();
        for (JsonPointer field : fields) {
            fieldList.add(field.toString());
        }
        json.put("fields", fieldList);
        json.put("additionalParameters", new LinkedHashMap<String, Object>(additionalParameters));
        if (resourceVersion != null) {
            json.put("resourceVersion", resourceVersion.toString());
        }
        addJsonFields(json);
        return new JsonValue(json);
    }

    /**
     * Adds the members of a kind of request to its JSON form.
     *
     * @param json the JSON object being built
     */
    abstract void addJsonFields(Map<String, Object> json);

    @Override
    public String toString() {
        return toJsonValue().toString();
    }
}
