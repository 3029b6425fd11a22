// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;

/** A request to change parts of a resource, optionally only at a given revision. */
public final class PatchRequest extends Request {

    private final List<PatchOperation> patchOperations = new ArrayList<>();
    private String revision;

    PatchRequest() {
    }

    PatchRequest(PatchRequest request) {
        super(request);
        for (PatchOperation operation : request.patchOperations) {
            this.patchOperations.add(operation.copy());
        }
        this.revision = request.revision;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.PATCH;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitPatchRequest(p, this);
    }

    /** Returns the patch operations, in order; the list can be changed. */
    public List<PatchOperation> getPatchOperations() {
        return patchOperations;
    }

    /**
     * Adds patch operations.
     *
     * @param operations the operations
     * @return this request
     */
    public PatchRequest addPatchOperation(PatchOperation... operations) {
        patchOperations.addAll(Arrays.asList(operations));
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
    public PatchRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    @Override
    public PatchRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public PatchRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public PatchRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public PatchRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public PatchRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public PatchRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        List<Object> operations = new ArrayList<>();
        for (PatchOperation operation : patchOperations) {
            operations.add(operation.toJsonValue().getObject());
        }
        json.put("patchOperations", operations);
        json.put("revision", revision);
    }
}
