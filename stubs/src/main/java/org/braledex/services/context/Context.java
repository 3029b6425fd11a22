// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import java.util.Optional;

import org.braledex.json.JsonValue;

/**
 * A link in the chain of contexts that travels with a request: each context knows its parent, and the chain ends
 * at a {@link RootContext}.
 */
public interface Context {

    /** Returns the name of this kind of context, such as {@code "root"} or {@code "security"}. */
    String getContextName();

    /** Returns the unique id of this context (the root context's id names the whole chain). */
    String getId();

    /** Returns the parent context, or {@code null} for the root context. */
    Context getParent();

    /** Returns whether this context has no parent. */
    boolean isRootContext();

    /** Returns whether this context or one of its parents is an instance of the given class. */
    boolean containsContext(Class<? extends Context> clazz);

    /** Returns whether this context or one of its parents has the given context name. */
    boolean containsContext(String contextName);

    /**
     * Returns the nearest context in the chain (this one first) that is an instance of the given class.
     *
     * @throws IllegalArgumentException if there is none
     */
    <T extends Context> T asContext(Class<T> clazz);

    /** Returns the nearest context in the chain that is an instance of the given class, if any. */
    <T extends Context> Optional<T> as(Class<T> clazz);

    /** Returns this context and its parents as JSON, from which the chain can be rebuilt. */
    JsonValue toJsonValue();
}
