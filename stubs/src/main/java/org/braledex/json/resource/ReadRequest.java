// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;

/** A request to read a resource. */
public final class ReadRequest extends Request {

    ReadRequest() {
    }

    ReadRequest(ReadRequest request) {
        super(request);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.READ;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitReadRequest(p, this);
    }

    @Override
    public ReadRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public ReadRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public ReadRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public ReadRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public ReadRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public ReadRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
    }
}
