// Stand-in for the directory server and the REST gateway in front of it, which cannot be had here: a RequestHandler
// that keeps the entries in memory, per collection, for the directory-backed repository.
package org.braledex.directory;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.braledex.util.query.QueryFilter;

/**
 * The directory, as its REST gateway shows it: entries by collection ({@code managed/user}) and id, each a JSON object
 * with {@code _id} and {@code _rev}; create ({@code If-None-Match} semantics: an id in use fails), read, update and
 * patch (checking the revision when one is given), delete, and query by filter, sorted by the request's keys. Every
 * entry read carries {@code _schema}, its collection with {@code _} for {@code /}.
 * <p>
 * The mapping names the reference properties of each collection: a {@code reference} property stores references
 * to the entries of its {@code resourceCollection}, each pointing at the entry whose id is its {@code _id}, or its
 * {@code _target/_id} when it has a {@code _target}; a read gives the entry pointed at in place of the pointer (its
 * fields merged into the value, or as the {@code _target}). A {@code reverseReference} property is not stored: a read
 * gives the references that the entries of its {@code resourceCollection} store in their {@code propertyName} to this
 * entry, each with the entry that stores it.
 */
public class InMemoryDirectory implements RequestHandler {

    private static final String TARGET = "_target";

    private final Map<String, Map<String, JsonValue>> collections = new ConcurrentHashMap<>();
    private final AtomicLong revisions = new AtomicLong();
    private final Function<String, JsonValue> propertiesOf;

    /**
     * Creates an empty directory.
     *
     * @param propertiesOf gives the property mapping of a collection, as the mapping is at the time of asking
     */
    public InMemoryDirectory(Function<String, JsonValue> propertiesOf) {
        this.propertiesOf = propertiesOf;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        final String collection = request.getResourcePathObject().toString();
        final String id = request.getNewResourceId() != null ? request.getNewResourceId()
                : UUID.randomUUID().toString();
        final JsonValue entry = stored(collection, request.getContent(), id);
        if (entries(collection).putIfAbsent(id, entry) != null) {
            return new PreconditionFailedException("The entry " + collection + "/" + id + " exists").asPromise();
        }
        return answer(collection, entry).asPromise();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            final ResourcePath path = request.getResourcePathObject();
            return answer(path.parent().toString(), existing(path, null)).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return replace(request.getResourcePathObject(), request.getRevision(), current -> request.getContent());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return replace(request.getResourcePathObject(), request.getRevision(), current -> {
            final JsonValue patched = current.copy();
            JsonValuePatch.apply(patched, request.getPatchOperations());
            return patched;
        });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        final ResourcePath path = request.getResourcePathObject();
        synchronized (this) {
            try {
                final JsonValue entry = existing(path, request.getRevision());
                entries(path.parent().toString()).remove(path.leaf());
                return answer(path.parent().toString(), entry).asPromise();
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        final String collection = request.getResourcePathObject().toString();
        final QueryFilter<JsonPointer> filter = request.getQueryFilter() != null ? request.getQueryFilter()
                : QueryFilter.alwaysTrue();
        int skip = Math.max(0, request.getPagedResultsOffset());
        int left = request.getPageSize() > 0 ? request.getPageSize() : Integer.MAX_VALUE;
        final List<JsonValue> matches = new ArrayList<>();
        for (JsonValue entry : new ArrayList<>(entries(collection).values())) {
            final JsonValue found = resolved(collection, entry);
            if (filter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), searchable(found))) {
                matches.add(found);
            }
        }
        matches.sort(JsonUtil.getComparator(request.getSortKeys()));
        for (JsonValue found : matches) {
            if (skip > 0) {
                skip--;
            } else if (left-- <= 0 || !handler.handleResource(response(found))) {
                break;
            }
        }
        return Responses.newQueryResponse().asPromise();
    }

    /**
     * The entry as a filter sees it: a multi-valued property of objects matches a test of a field when any of its
     * values does ({@code roles/_id eq "r1"}), as a directory's filter on a multi-valued attribute.
     */
    private static JsonValue searchable(JsonValue entry) {
        final JsonValue view = entry.copy();
        for (String name : entry.keys()) {
            final JsonValue values = entry.get(name);
            if (values.isList() && values.size() > 0 && values.stream().allMatch(JsonValue::isMap)) {
                final Map<String, List<Object>> fields = new LinkedHashMap<>();
                values.forEach(value -> value.keys().forEach(key ->
                        fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value.get(key).getObject())));
                view.put(name, fields);
            }
        }
        return view;
    }

    /** Replaces an entry by what the change makes of it, with a new revision. */
    private Promise<ResourceResponse, ResourceException> replace(ResourcePath path, String revision,
            org.braledex.util.Function<JsonValue, JsonValue, ResourceException> change) {
        final String collection = path.parent().toString();
        synchronized (this) {
            try {
                final JsonValue entry = stored(collection, change.apply(existing(path, revision)), path.leaf());
                entries(collection).put(path.leaf(), entry);
                return answer(collection, entry).asPromise();
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }
    }

    private Map<String, JsonValue> entries(String collection) {
        return collections.computeIfAbsent(collection, c -> new ConcurrentSkipListMap<>());
    }

    private JsonValue existing(ResourcePath path, String revision) throws ResourceException {
        final JsonValue entry = entries(path.parent().toString()).get(path.leaf());
        if (entry == null) {
            throw new NotFoundException("No entry " + path);
        }
        if (revision != null && !"*".equals(revision) && !revision.equals(entry.get("_rev").asString())) {
            throw new PreconditionFailedException("The revision " + revision + " of " + path + " is not "
                    + entry.get("_rev").asString());
        }
        return entry;
    }

    /** The entry as kept: reverse references dropped, references reduced to their pointer and own fields. */
    private JsonValue stored(String collection, JsonValue content, String id) {
        final JsonValue entry = content == null || content.isNull() ? json(object()) : content.copy();
        entry.remove("_schema");
        final JsonValue properties = propertiesOf.apply(collection);
        for (String name : properties.keys()) {
            final String type = properties.get(name).get("type").asString();
            if ("reverseReference".equals(type)) {
                entry.remove(name);
            } else if ("reference".equals(type) && entry.get(name).isNotNull()) {
                entry.put(name, eachValue(entry.get(name), InMemoryDirectory::pointer));
            }
        }
        entry.put("_id", id);
        entry.put("_rev", String.valueOf(revisions.incrementAndGet()));
        return entry;
    }

    private static Object pointer(JsonValue reference) {
        final JsonValue kept = reference.copy();
        if (kept.get(TARGET).isNotNull()) {
            kept.put(TARGET, object(JsonValue.field("_id", reference.get(TARGET).get("_id").getObject())));
            return kept.getObject();
        }
        final JsonValue legacy = json(object(JsonValue.field("_id", reference.get("_id").getObject())));
        if (reference.isDefined("_refObject")) {
            legacy.put("_refObject", reference.get("_refObject").getObject());
        }
        return legacy.getObject();
    }

    /** The entry as read: {@code _schema}, the references resolved and the reverse references found. */
    private JsonValue resolved(String collection, JsonValue entry) {
        final JsonValue found = entry.copy();
        found.put("_schema", collection.replace('/', '_'));
        final JsonValue properties = propertiesOf.apply(collection);
        for (String name : properties.keys()) {
            final JsonValue property = properties.get(name);
            final String target = property.get("resourceCollection").asString();
            if ("reference".equals(property.get("type").asString()) && found.get(name).isNotNull()) {
                found.put(name, eachValue(found.get(name), reference -> withTarget(reference, target, reference)));
            } else if ("reverseReference".equals(property.get("type").asString())) {
                final List<Object> references = new ArrayList<>();
                final String storing = property.get("propertyName").asString();
                for (JsonValue other : entries(target).values()) {
                    for (JsonValue reference : listOf(other.get(storing))) {
                        if (entry.get("_id").asString().equals(pointedAt(reference))) {
                            references.add(withTarget(reference, target, other));
                        }
                    }
                }
                found.put(name, property.get("isMultiValued").defaultTo(false).asBoolean() ? references
                        : references.isEmpty() ? null : references.get(0));
            }
        }
        return found;
    }

    /** A reference with the entry given in place of its pointer (the entry of the target collection it names). */
    private Object withTarget(JsonValue reference, String targetCollection, JsonValue entry) {
        final JsonValue pointed = entries(targetCollection).get(entry == reference ? pointedAt(reference)
                : entry.get("_id").asString());
        if (pointed == null) {
            return reference.getObject();
        }
        final JsonValue target = pointed.copy();
        target.put("_schema", targetCollection.replace('/', '_'));
        final JsonValue value = reference.copy();
        if (value.get(TARGET).isNotNull()) {
            value.put(TARGET, target.getObject());
            return value.getObject();
        }
        target.asMap().putAll(value.isDefined("_refObject")
                ? Map.of("_refObject", value.get("_refObject").getObject()) : Map.of());
        return target.getObject();
    }

    private static String pointedAt(JsonValue reference) {
        return reference.get(TARGET).isNotNull() ? reference.get(TARGET).get("_id").asString()
                : reference.get("_id").asString();
    }

    private static List<JsonValue> listOf(JsonValue value) {
        final List<JsonValue> values = new ArrayList<>();
        if (value.isList()) {
            value.forEach(values::add);
        } else if (value.isNotNull()) {
            values.add(value);
        }
        return values;
    }

    private static Object eachValue(JsonValue value, java.util.function.Function<JsonValue, Object> function) {
        if (!value.isList()) {
            return function.apply(value);
        }
        final List<Object> values = new ArrayList<>();
        value.forEach(element -> values.add(function.apply(element)));
        return values;
    }

    private ResourceResponse answer(String collection, JsonValue entry) {
        return response(resolved(collection, entry));
    }

    private static ResourceResponse response(JsonValue content) {
        return Responses.newResourceResponse(content.get("_id").asString(), content.get("_rev").asString(), content);
    }
}
