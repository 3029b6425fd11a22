package org.braledex.openidm.filter;

import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.FilterCondition;
import org.braledex.json.resource.QueryFilters;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conditions under which a router filter acts on a request: a script that returns true, or a query filter that
 * the request (as JSON: {@code method}, {@code path}, {@code content}, ...) matches.
 */
public final class FilterConditions {
    private static final Logger logger = LoggerFactory.getLogger(FilterConditions.class);

    private FilterConditions() {
    }

    /**
     * @param script run with the bindings {@code request} and {@code context}; the request matches when it
     *        returns {@code true}
     * @return the condition
     */
    public static FilterCondition matchScript(ScriptEntry script) {
        // A new bindings map is built for each request, so nothing a script stores in it carries
        // over to the next request.
        return (context, request) -> {
            final Map<String, Object> bindings = new HashMap<>();
            bindings.put("request", request.toJsonValue().getObject());
            bindings.put("context", context.toJsonValue().getObject());
            try {
                // Only a Boolean true result matches; null, the string "true" or any other value
                // counts as no match.
                return Boolean.TRUE.equals(script.exec(bindings, context));
            } catch (ScriptException e) {
                // A script that throws ScriptException is logged and treated as no match, so the
                // filter does not act and the request goes on. Other exceptions are not caught
                // here.
                logger.warn("Filter condition script {} failed", script.getName(), e);
                return false;
            }
        };
    }

    /**
     * @param queryFilter a query filter over the request, such as {@code /content/mail pr}
     * @return the condition
     */
    public static FilterCondition matchQueryFilter(String queryFilter) {
        // The filter is parsed once, when the condition is created, so a malformed filter fails
        // here and not on each request.
        final QueryFilter<JsonPointer> filter = QueryFilters.parse(queryFilter);
        // The filter runs against the request's JSON form, so a pointer such as /content/mail
        // addresses the request body.
        return (context, request) -> filter.accept(jsonValueFilterVisitor(), request.toJsonValue());
    }
}
