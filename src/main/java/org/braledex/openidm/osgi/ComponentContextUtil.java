package org.braledex.openidm.osgi;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;

/**
 * Helpers for component properties.
 */
public final class ComponentContextUtil {

    private ComponentContextUtil() {
    }

    /**
     * Returns a modifiable copy of the component's properties, for example to register a service with them plus
     * properties of its own.
     *
     * @param context the component context
     * @return a new dictionary holding the same keys and values
     */
    public static Dictionary<String, Object> getModifiableProperties(ComponentContext context) {
        final Dictionary<String, Object> properties = context.getProperties();
        final Hashtable<String, Object> copy = new Hashtable<>();
        // When the context has no properties, the result is an empty, still modifiable dictionary.
        if (properties != null) {
            for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
                final String key = keys.nextElement();
                copy.put(key, properties.get(key));
            }
        }
        return copy;
    }

    /**
     * Builds service or component properties from alternating keys and values, for example
     * {@code componentProperties("openidm.router.prefix", "internal/user/*")}. Pairs whose value is null are left out,
     * since a dictionary cannot hold null.
     *
     * @param keyValuePairs keys (strings) and values, alternating
     * @return the properties
     * @throws IllegalArgumentException if the count is odd or a key is not a string
     */
    public static Dictionary<String, Object> componentProperties(Object... keyValuePairs) {
        // Checking the length first keeps i + 1 in range inside the loop. For example, ("a", 1,
        // "b") is rejected with 3 items.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Expected key/value pairs, got " + keyValuePairs.length + " items");
        }
        final Hashtable<String, Object> properties = new Hashtable<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A null key fails instanceof too, so it is rejected the same way.
            if (!(keyValuePairs[i] instanceof String)) {
                throw new IllegalArgumentException("Property key at position " + i + " is not a string: "
                        + keyValuePairs[i]);
            }
            // Hashtable.put throws NullPointerException on a null value. For example, ("a", 1,
            // "b", null) yields {a=1}.
            if (keyValuePairs[i + 1] != null) {
                properties.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
            }
        }
        return properties;
    }
}
