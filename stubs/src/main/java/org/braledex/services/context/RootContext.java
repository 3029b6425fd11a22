// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import java.util.UUID;

import org.braledex.json.JsonValue;

/** The first context of every chain; it has no parent. */
public final class RootContext extends AbstractContext {

    /** The name of root contexts. */
    public static final String NAME = "root";

    /** Creates a root context with a fresh id. */
    public RootContext() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Creates a root context with the given id.
     *
     * @param id the id
     */
    public RootContext(String id) {
        super(id, NAME, null);
    }

    /**
     * Restores a saved root context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public RootContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }
}
