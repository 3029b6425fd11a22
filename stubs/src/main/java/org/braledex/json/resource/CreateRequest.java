// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/** A request to create a resource in a collection, with an id chosen by the client or by the server. */
public final class CreateRequest extends Request {

    private JsonValue content = new JsonValue(null);
    private String newResourceId;

    CreateRequest() {
    }

    CreateRequest(CreateRequest request) {
        super(request);
        this.content = request.content.copy();
        this.newResourceId = request.newResourceId;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.CREATE;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitCreateRequest(p, this);
    }

    /** Returns the JSON content of the request. */
    public JsonValue getContent() {
        return content;
    }

    /**
     * Sets the JSON content of the request.
     *
     * @param content the content; {@code null} stands for a JSON null
     * @return this request
     */
    public CreateRequest setContent(JsonValue content) {
        this.content = content != null ? content : new JsonValue(null);
        return this;
    }

    /** Returns the id the client chose for the new resource, or {@code null} to let the server choose. */
    public String getNewResourceId() {
        return newResourceId;
    }

    /**
     * Sets the id of the new resource.
     *
     * @param newResourceId the id, or {@code null} to let the server choose
     * @return this request
     */
    public CreateRequest setNewResourceId(String newResourceId) {
        this.newResourceId = newResourceId;
        return this;
    }

    @Override
    public CreateRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public CreateRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public CreateRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public CreateRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public CreateRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public CreateRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        json.put("content", content.getObject());
        json.put("newResourceId", newResourceId);
    }
}
