package org.braledex.openidm.relationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.query.QueryFilter;

/**
 * Holds, for the length of one request and the signals it sends, the conditional grantors of each collection
 * (the objects whose condition field is set), so that each grantee processed reads them once. The grantors are
 * read as the system, so that a caller who may not see a grantor's condition still gets its grants right.
 */
public class ConditionalGrantorContext extends AbstractContext {

    /**
     * The cached lists are never refreshed. A grantor created or changed after the first query for
     * a key is not seen through this context.
     */
    private final Map<String, List<ResourceResponse>> grantors = new HashMap<>();

    public ConditionalGrantorContext(Context parent) {
        super(parent, "conditionalGrantor");
    }

    /**
     * Returns a function that hands each grantor of {@code grantorCollection} that defines
     * {@code conditionField} to the handler, querying them on first use.
     *
     * @param grantorCollection the grantors' collection, such as {@code managed/role}
     * @param conditionField the grantors' condition field
     * @param handler receives the grantors
     * @return the function, given a connection
     */
    public Function<Connection, Void, ResourceException> applyHandler(ResourcePath grantorCollection,
            String conditionField, QueryResourceHandler handler) {
        return connection -> {
            // The key joins the collection and the condition field, for example
            // "managed/role#condition". The same collection with another condition field is
            // queried on its own.
            final String key = grantorCollection + "#" + conditionField;
            List<ResourceResponse> cached = grantors.get(key);
            // An empty result is cached as an empty list, so a collection with no grantors is
            // queried once, not on every call.
            if (cached == null) {
                // ArrayList.add always returns true, so the query always reads every grantor,
                // whatever the handler later does.
                final List<ResourceResponse> found = new ArrayList<>();
                // the grantors are read as the system, whatever the caller may see of them
                connection.query(ContextUtil.createInternalContext(), Requests.newQueryRequest(grantorCollection)
                        .setQueryFilter(QueryFilter.present(new JsonPointer(conditionField))), found::add);
                grantors.put(key, found);
                cached = found;
            }
            for (ResourceResponse grantor : cached) {
                // A handler returning false stops only this pass. The cache keeps every grantor
                // for the next caller.
                if (!handler.handleResource(grantor)) {
                    break;
                }
            }
            return null;
        };
    }
}
