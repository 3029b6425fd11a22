package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Context holding resource-specific meta data which should be attached to the context chain.
 * As the context is attached to the current context, the meta data will then
 * be available in subsequent context instances downstream.
 */
public class MetaContext extends AbstractContext {
    /**
     * Context name used when chaining; the data key below is also "meta" but is a separate
     * literal.
     */
    private static final String NAME = "meta";

    /**
     * Constructs a new meta context using the provided parent and meta data.
     *
     * @param parent the parent context to construct the new meta context within.
     * @param content the meta data to be available in this context.
     */
    public MetaContext(Context parent, JsonValue content) {
        super(parent, NAME);
        // getMetaData and the saved-context constructor read this same data entry, so the key must
        // match everywhere.
        data.put("meta", content);
    }

    /**
     * Constructs a new context using the provided, previously-saved context.
     *
     * @param savedContext The previously saved context.
     * @param classLoader A classloader that will be used to deserialize this context.
     */
    public MetaContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    /**
     * @return the meta data defined in this context or {@code null} if there is none.
     */
    public JsonValue getMetaData() {
        // Returns null when no "meta" entry exists, for example in a restored context saved
        // without one.
        return data.get("meta");
    }
}
