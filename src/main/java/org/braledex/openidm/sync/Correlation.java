package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Finds the target objects that a source object without a link corresponds to, by the mapping's
 * {@code correlationQuery}: an {@code expressionTree} of {@code all} (or {@code any}) target properties that must
 * equal the values the mapping makes from the source, or a script answering a {@code _queryFilter}.
 * A correlation query may be given per link qualifier, as a list of entries with {@code linkQualifier}.
 */
class Correlation {
    private final ConnectionFactory connectionFactory;
    private final ObjectMapping objectMapping;

    Correlation(ConnectionFactory connectionFactory, ObjectMapping objectMapping) {
        this.connectionFactory = connectionFactory;
        this.objectMapping = objectMapping;
    }

    /**
     * @return whether the mapping correlates at all
     */
    boolean hasCorrelation(String linkQualifier) {
        return correlationQuery(linkQualifier) != null;
    }

    private JsonValue correlationQuery(String linkQualifier) {
        JsonValue query = objectMapping.getConfig().get("correlationQuery");
        // In the list form only the entry whose linkQualifier matches counts, and an entry without
        // one belongs to the default qualifier. No match means no correlation for that qualifier.
        if (query.isList()) {
            for (JsonValue entry : query) {
                if (linkQualifier.equals(entry.get("linkQualifier").defaultTo(ObjectMapping.DEFAULT_LINK_QUALIFIER)
                        .asString())) {
                    return entry;
                }
            }
            return null;
        }
        return query.isNull() ? null : query;
    }

    /**
     * @return the target objects that correlate with the source; none when the mapping has no correlation
     */
    List<JsonValue> correlate(Context context, JsonValue source, String linkQualifier)
            throws SynchronizationException {
        JsonValue query = correlationQuery(linkQualifier);
        if (query == null) {
            return List.of();
        }
        QueryFilter<JsonPointer> filter;
        if (query.isDefined("expressionTree")) {
            JsonValue mapped = JsonValue.json(JsonValue.object());
            // Runs the mapping with no target, so each field is compared with the value the
            // mapping would write to the target.
            objectMapping.applyProperties(source, null, mapped, null, linkQualifier, context);
            JsonValue tree = query.get("expressionTree");
            // When both any and all are present, any wins.
            boolean any = tree.isDefined("any");
            List<QueryFilter<JsonPointer>> terms = new ArrayList<>();
            for (String field : tree.get(any ? "any" : "all").asList(String.class)) {
                JsonValue value = mapped.get(new JsonPointer(field));
                // A field the mapping leaves missing or null becomes a never-true term rather than
                // a match on null. Under all it rules out every target; under any it only drops
                // that field.
                terms.add(value == null || value.isNull() ? QueryFilter.<JsonPointer>alwaysFalse()
                        : QueryFilter.equalTo(new JsonPointer(field), value.getObject()));
            }
            filter = any ? QueryFilter.or(terms) : QueryFilter.and(terms);
        } else {
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("source", source.getObject());
            bindings.put("linkQualifier", linkQualifier);
            JsonValue answer = JsonValue.json(objectMapping.execScript("correlationQuery", bindings, context));
            // A script answer without _queryFilter counts as finding no targets, not as an error.
            if (!answer.isDefined("_queryFilter")) {
                return List.of();
            }
            filter = QueryFilters.parse(answer.get("_queryFilter").asString());
        }
        QueryRequest request = Requests.newQueryRequest(objectMapping.getTargetObjectSet()).setQueryFilter(filter);
        List<JsonValue> results = new ArrayList<>();
        try {
            // Collects every target the query returns; a failed query is rethrown naming the
            // mapping.
            connectionFactory.getConnection().query(context, request, resource -> results.add(resource.getContent()));
        } catch (ResourceException e) {
            throw new SynchronizationException("Correlation query of mapping " + objectMapping.getName()
                    + " failed", e);
        }
        return results;
    }
}
