// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;

/** A request to delete a resource, optionally only at a given revision. */
public final class DeleteRequest extends Request {

    private String revision;

    DeleteRequest() {
    }

    DeleteRequest(DeleteRequest request) {
        super(request);
        this.revision = request.revision;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.DELETE;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitDeleteRequest(p, this);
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
    public DeleteRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    @Override
    public DeleteRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public DeleteRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public DeleteRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public DeleteRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public DeleteRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public DeleteRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        json.put("revision", revision);
    }
}
