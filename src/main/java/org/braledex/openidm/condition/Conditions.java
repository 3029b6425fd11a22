package org.braledex.openidm.condition;

import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.QueryFilters;
import org.braledex.util.query.QueryFilter;

/**
 * Builds {@link Condition}s from their configuration: a query filter string that the object must match.
 */
public final class Conditions {

    private Conditions() {
    }

    /**
     * Creates the condition.
     *
     * @param condition the query filter, such as {@code /department eq "sales"}
     * @param label what the condition belongs to, for error messages
     * @return the condition
     * @throws IllegalArgumentException if the filter does not parse
     */
    public static Condition newCondition(String condition, String label) {
        final QueryFilter<JsonPointer> filter;
        try {
            filter = QueryFilters.parse(condition);
        } catch (IllegalArgumentException e) {
            // The label and the filter text go into the message, so a bad condition in
            // configuration can be traced to where it is set.
            throw new IllegalArgumentException("Invalid " + label + " condition: " + condition, e);
        }
        // The filter is parsed once here and reused. The condition only tests the object's content
        // against it and never reads the context.
        return (content, context) -> filter.accept(jsonValueFilterVisitor(), content);
    }
}
