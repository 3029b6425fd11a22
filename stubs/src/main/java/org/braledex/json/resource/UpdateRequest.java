// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/** A request to replace the content of a resource, optionally only at a given revision. */
public final class UpdateRequest extends Request {

    private JsonValue content = new JsonValue(null);
    private String revision;

    UpdateRequest() {
    }

    UpdateRequest(UpdateRequest request) {
        super(request);
        this.content = request.content.copy();
        this.revision = request.revision;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.UPDATE;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitUpdateRequest(p, this);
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
    public UpdateRequest setContent(JsonValue content) {
        this.content = content != null ? content : new JsonValue(null);
        return this;
    }

    /** Returns the revision the resource must have, or {@code null} for any. */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets the revision the resource must have.
     *
     * @param revision the revision, or {@code null} for any
     * @return this request
     */
    public UpdateRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    @Override
    public UpdateRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public UpdateRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public UpdateRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public UpdateRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public UpdateRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public UpdateRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        json.put("content", content.getObject());
        json.put("revision", revision);
    }
}
