package org.braledex.openidm.sync;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * The ids, and values where queried, of one page of a reconciliation query.
 */
public class ResultIterable implements Iterable<ResultEntry> {
    /**
     * Insertion order keeps the ids in query order.
     */
    private final Map<String, JsonValue> results = new LinkedHashMap<>();

    ResultIterable(Map<String, JsonValue> results) {
        // Copies the entries, so later changes to the caller's map do not reach this page.
        this.results.putAll(results);
    }

    /**
     * @return the ids of the page, in query order
     */
    public Collection<String> getAllIds() {
        return results.keySet();
    }

    @Override
    public Iterator<ResultEntry> iterator() {
        return results.entrySet().stream().map(e -> new ResultEntry(e.getKey(), e.getValue())).iterator();
    }
}
