// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** A resource as answered by a create, read, update, patch or delete, or as one result of a query. */
public final class ResourceResponse implements Response {

    /** The name of the field of the content that holds the resource id. */
    public static final String FIELD_CONTENT_ID = "_id";
    /** The name of the field of the content that holds the revision. */
    public static final String FIELD_CONTENT_REVISION = "_rev";

    private final String id;
    private final String revision;
    private final JsonValue content;
    private final List<JsonPointer> fields = new ArrayList<>();

    ResourceResponse(String id, String revision, JsonValue content) {
        this.id = id;
        this.revision = revision;
        this.content = content != null ? content : new JsonValue(null);
    }

    /** Returns the resource id, or {@code null}. */
    public String getId() {
        return id;
    }

    /** Returns the revision, or {@code null}. */
    public String getRevision() {
        return revision;
    }

    /** Returns the content of the resource (a JSON null if there is none). */
    public JsonValue getContent() {
        return content;
    }

    /**
     * Adds fields of the content that the answer should show.
     *
     * @param fields the fields
     */
    public void addField(JsonPointer... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Returns a promise that has already succeeded with this response. */
    public Promise<ResourceResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceResponse)) {
            return false;
        }
        ResourceResponse other = (ResourceResponse) o;
        return Objects.equals(id, other.id) && Objects.equals(revision, other.revision)
                && Objects.equals(content.getObject(), other.content.getObject());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, revision);
    }

    @Override
    public String toString() {
        return "{\"_id\":" + (id == null ? "null" : "\"" + id + "\"") + ",\"_rev\":"
                + (revision == null ? "null" : "\"" + revision + "\"") + ",\"content\":" + content + "}";
    }
}
