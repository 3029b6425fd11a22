// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import static org.braledex.json.JsonValue.object;

import java.util.Map;

import org.braledex.json.JsonValue;

/** A context holding free attributes, shared by everything downstream of it. */
public final class AttributesContext extends AbstractContext {

    private static final String ATTRIBUTES = "attributes";

    /**
     * Creates an empty attributes context.
     *
     * @param parent the parent context
     */
    public AttributesContext(Context parent) {
        super(parent, "attributes");
        data.put(ATTRIBUTES, object());
    }

    /**
     * Restores a saved attributes context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public AttributesContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
        if (data.get(ATTRIBUTES).isNull()) {
            data.put(ATTRIBUTES, object());
        }
    }

    /** Returns the attributes, as a live, modifiable map. */
    public Map<String, Object> getAttributes() {
        return data.get(ATTRIBUTES).asMap();
    }
}
