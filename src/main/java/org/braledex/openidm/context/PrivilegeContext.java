package org.braledex.openidm.context;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Carries, for one request, what the delegated-administration filter worked out from the privileges of the
 * requesting subject: the query filters of the collections the privileges cover (keyed by privilege path, such as
 * {@code managed/user}), the parsed privilege filters (keyed by the filter as written), the viewable attributes of
 * each privilege path, the privileges that matched the request, and the collections referenced by the own
 * relationship fields of the requested object. The repository and the content filter read it to restrict what
 * the response shows.
 *
 * <p>The state is kept in the saved form too, so that a context chain written with {@link #toJsonValue()} is
 * rebuilt with the same privileges.
 */
public class PrivilegeContext extends AbstractContext {

    private static final String CONTEXT_NAME = "privilege";

    private static final String COMBINED_FILTERS = "combinedPrivilegeFilters";
    private static final String OWN_RELATIONSHIP_PATHS = "ownRelationshipPaths";
    private static final String PARSED_FILTERS = "parsedQueryFilters";
    private static final String ATTRIBUTES_AND_FILTERS = "attributesAndFilters";
    private static final String MATCHING_PRIVILEGES = "matchingPrivileges";
    private static final String FIELDS = "fields";

    /**
     * These are the parsed forms of what data holds as strings. Every mutator updates both, and
     * the saved-context constructor rebuilds these maps from data.
     */
    private final Map<String, List<QueryFilter<JsonPointer>>> combinedFilters = new LinkedHashMap<>();
    private final Map<String, QueryFilter<JsonPointer>> parsedFilters = new LinkedHashMap<>();

    /**
     * Creates an empty privilege context.
     *
     * @param parent the parent context
     */
    public PrivilegeContext(Context parent) {
        super(parent, CONTEXT_NAME);
        // Every key starts out present with an empty value. Later lookups and appends on data
        // therefore need no definedness check.
        data.put(COMBINED_FILTERS, object());
        data.put(OWN_RELATIONSHIP_PATHS, array());
        data.put(PARSED_FILTERS, object());
        data.put(ATTRIBUTES_AND_FILTERS, object());
        data.put(MATCHING_PRIVILEGES, array());
        data.put(FIELDS, array());
    }

    /**
     * Rebuilds a saved privilege context.
     *
     * @param savedContext the JSON written by {@link #toJsonValue()}
     * @param classLoader the class loader of the saved context classes
     */
    protected PrivilegeContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
        // A saved context may lack a key. Each one is defaulted to an empty object or array so the
        // accessors behave as on a fresh context.
        for (String key : new String[] { COMBINED_FILTERS, PARSED_FILTERS, ATTRIBUTES_AND_FILTERS }) {
            data.put(key, data.get(key).defaultTo(object()).getObject());
        }
        for (String key : new String[] { OWN_RELATIONSHIP_PATHS, MATCHING_PRIVILEGES, FIELDS }) {
            data.put(key, data.get(key).defaultTo(array()).getObject());
        }
        // A saved filter that no longer parses becomes alwaysFalse through restore. The rebuild
        // then narrows access rather than failing.
        final JsonValue savedFilters = data.get(COMBINED_FILTERS);
        for (String path : savedFilters.keys()) {
            final List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
            for (JsonValue filter : savedFilters.get(path)) {
                filters.add(restore(filter.asString()));
            }
            combinedFilters.put(path, filters);
        }
        final JsonValue savedParsed = data.get(PARSED_FILTERS);
        for (String raw : savedParsed.keys()) {
            parsedFilters.put(raw, restore(savedParsed.get(raw).asString()));
        }
    }

    private static QueryFilter<JsonPointer> restore(String filter) {
        try {
            return QueryFilters.parse(filter);
        } catch (IllegalArgumentException e) {
            // A filter that cannot be read back grants nothing.
            return QueryFilter.alwaysFalse();
        }
    }

    /** A privilege path or resource collection without leading or trailing slashes. */
    private static String normalize(String path) {
        // Null maps to the empty path. Only outer slashes are removed: "//managed/user/" gives
        // "managed/user", "///" gives "", and inner slashes stay.
        if (path == null) {
            return "";
        }
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /**
     * Returns the combined privilege filter of a collection for the request of the given context: the OR of the
     * filters of the privileges on that path.
     *
     * @param context the request's context
     * @param resourceCollection the collection, such as {@code managed/user}
     * @return {@code alwaysTrue} when the context carries no privileges (the request is not restricted) or when
     *         the collection is referenced by an own relationship field of the requested object and no privilege
     *         covers it; {@code alwaysFalse} when no privilege covers the collection otherwise
     */
    public static QueryFilter<JsonPointer> getCombinedPrivilegeFiltersByPath(Context context,
            String resourceCollection) {
        return context.as(PrivilegeContext.class)
                .map(privilegeContext -> privilegeContext.combinedFilter(resourceCollection))
                .orElse(QueryFilter.alwaysTrue());
    }

    /**
     * Like every accessor here it is synchronized, so the filter lists and data are read and
     * written under one lock.
     */
    private synchronized QueryFilter<JsonPointer> combinedFilter(String resourceCollection) {
        final String path = normalize(resourceCollection);
        final List<QueryFilter<JsonPointer>> filters = combinedFilters.get(path);
        if (filters == null || filters.isEmpty()) {
            // No privilege filters this path. Access is then granted only when the collection is
            // referenced by an own relationship field of the requested object.
            return data.get(OWN_RELATIONSHIP_PATHS).contains(path)
                    ? QueryFilter.alwaysTrue() : QueryFilter.alwaysFalse();
        }
        final Set<QueryFilter<JsonPointer>> alternatives = new LinkedHashSet<>();
        for (QueryFilter<JsonPointer> filter : filters) {
            // One unrestricted privilege makes the whole OR true, so the remaining filters need
            // not be looked at.
            if (filter.equals(QueryFilter.alwaysTrue())) {
                return QueryFilter.alwaysTrue();
            }
            // alwaysFalse adds nothing to an OR and is dropped. The set also drops equal
            // duplicates and keeps first-seen order.
            if (!filter.equals(QueryFilter.alwaysFalse())) {
                alternatives.add(filter);
            }
        }
        if (alternatives.isEmpty()) {
            return QueryFilter.alwaysFalse();
        }
        // A single filter is returned bare, not as an OR of one. For example, [alwaysFalse, f, f,
        // g] gives or(f, g), and [alwaysFalse] gives alwaysFalse.
        return alternatives.size() == 1 ? alternatives.iterator().next() : QueryFilter.or(alternatives);
    }

    /**
     * Returns the privilege paths that have filters.
     *
     * @return the paths, empty before the privileges are loaded
     */
    public synchronized Collection<String> getCombinedPrivilegePaths() {
        // A snapshot, so a caller can iterate over it while paths are still being added.
        return Collections.unmodifiableList(new ArrayList<>(combinedFilters.keySet()));
    }

    /**
     * Adds the filter of one privilege to those of its path.
     *
     * @param path the privilege path, such as {@code managed/user}
     * @param filter the privilege's filter ({@code alwaysTrue} for a privilege without one)
     */
    public synchronized void addCombinedPrivilegeFilters(String path, QueryFilter<JsonPointer> filter) {
        final String key = normalize(path);
        // Duplicates are kept here; combinedFilter removes them when the filters are combined.
        combinedFilters.computeIfAbsent(key, k -> new ArrayList<>()).add(filter);
        final JsonValue saved = data.get(COMBINED_FILTERS);
        if (!saved.isDefined(key)) {
            saved.put(key, array());
        }
        // The string form is what a rebuilt context parses again. A filter whose text does not
        // parse back restores as alwaysFalse.
        saved.get(key).add(filter.toString());
    }

    /**
     * Sets the collections referenced by the own relationship fields (those whose reference the object itself
     * holds) of the requested object.
     *
     * @param ownRelationshipPaths the collections
     */
    public synchronized void setOwnRelationshipPaths(Set<ResourcePath> ownRelationshipPaths) {
        final List<Object> paths = array();
        for (ResourcePath path : ownRelationshipPaths) {
            // Normalized like the lookup keys, so "/managed/role/" matches a lookup of
            // "managed/role".
            paths.add(normalize(path.toString()));
        }
        // This replaces any earlier set rather than adding to it.
        data.put(OWN_RELATIONSHIP_PATHS, paths);
    }

    /**
     * Saves the parsed form of a privilege filter.
     *
     * @param rawFilter the filter as written in the privilege (a template for a dynamic filter)
     * @param filter the parsed filter, with the subject's values put in for a dynamic filter
     */
    public synchronized void saveParsedQueryFilter(String rawFilter, QueryFilter<JsonPointer> filter) {
        parsedFilters.put(rawFilter, filter);
        // Stored in data too, so the saved form carries the filter with the subject's values
        // already put in.
        data.get(PARSED_FILTERS).put(rawFilter, filter.toString());
    }

    /**
     * Returns the parsed form of a privilege filter.
     *
     * <p>A filter not saved before is parsed now and kept; one that cannot be parsed, or a dynamic one (with
     * {@code {{...}}}) whose values are unknown here, gives {@code alwaysFalse}.
     *
     * @param rawFilter the filter as written in the privilege
     * @return the filter, or null for a null or empty filter (the privilege has none)
     */
    public synchronized QueryFilter<JsonPointer> getParsedQueryFilter(String rawFilter) {
        // Null and empty both mean the privilege has no filter, and nothing is cached for them.
        if (rawFilter == null || rawFilter.isEmpty()) {
            return null;
        }
        final QueryFilter<JsonPointer> saved = parsedFilters.get(rawFilter);
        if (saved != null) {
            return saved;
        }
        // A template needs the subject's values, which only saveParsedQueryFilter supplies.
        // Unresolved here, it grants nothing. Both "{{" and "}}" must appear; text with only one
        // of them is parsed normally. The result is cached, and a later saveParsedQueryFilter with
        // the same raw text replaces it.
        final QueryFilter<JsonPointer> parsed = rawFilter.contains("{{") && rawFilter.contains("}}")
                ? QueryFilter.alwaysFalse() : restore(rawFilter);
        saveParsedQueryFilter(rawFilter, parsed);
        return parsed;
    }

    /**
     * Adds the viewable attributes and filter of one privilege.
     *
     * @param privilegePath the privilege path, such as {@code managed/user}
     * @param attributesAndFilter {@code {collectedAttributes: [...], filter: "..." or null}}
     */
    public synchronized void addAttributesAndFilter(String privilegePath, JsonValue attributesAndFilter) {
        final String key = normalize(privilegePath);
        final JsonValue saved = data.get(ATTRIBUTES_AND_FILTERS);
        if (!saved.isDefined(key)) {
            saved.put(key, array());
        }
        // A copy is stored, so later changes to the caller's JSON do not alter the saved state.
        saved.get(key).add(attributesAndFilter.copy().getObject());
    }

    /**
     * Returns the viewable attributes and filters of the privileges on a collection.
     *
     * @param resourceCollection the collection, such as {@code managed/user}
     * @return the {@code {collectedAttributes, filter}} entries; empty when no privilege covers the collection
     */
    public synchronized Iterable<JsonValue> getListOfAttributesAndFilters(String resourceCollection) {
        final JsonValue entries = data.get(ATTRIBUTES_AND_FILTERS).get(normalize(resourceCollection));
        // A fresh list, so later additions do not change what the caller iterates over. A path
        // with no entries gives an empty iterable, never null.
        return entries.isList() ? new ArrayList<>(entries.stream().toList()) : Collections.emptyList();
    }

    /**
     * Sets the privileges that matched the request.
     *
     * @param matchingPrivileges the privileges, a JSON array
     */
    public synchronized void setMatchingPrivileges(JsonValue matchingPrivileges) {
        // Both null and JSON null are stored as an empty array, keeping the value always a list.
        data.put(MATCHING_PRIVILEGES, matchingPrivileges == null || matchingPrivileges.isNull()
                ? array() : matchingPrivileges.copy().getObject());
    }

    /**
     * Returns the privileges that matched the request.
     *
     * @return the privileges, not to be changed; an empty array before any are set
     */
    public synchronized JsonValue getListOfMatchingPrivileges() {
        return json(data.get(MATCHING_PRIVILEGES).getObject());
    }

    /**
     * Records the fields the request asked for, before the privileges changed the request.
     *
     * @param fields the fields
     */
    public synchronized void setFields(List<JsonPointer> fields) {
        // The fields are stored as strings so they survive toJsonValue. A null list throws
        // NullPointerException.
        final List<Object> saved = array();
        for (JsonPointer field : fields) {
            saved.add(field.toString());
        }
        data.put(FIELDS, saved);
    }
}
