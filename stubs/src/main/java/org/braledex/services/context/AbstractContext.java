// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.braledex.json.JsonValue;

/**
 * Base for contexts. A context keeps its own state in {@link #data}; {@link #toJsonValue()} writes that state
 * together with the class name, name, id and the saved parent, and the {@code (JsonValue, ClassLoader)}
 * constructor reads it back.
 */
public abstract class AbstractContext implements Context {

    static final String ATTR_CLASS = "class";
    static final String ATTR_NAME = "name";
    static final String ATTR_ID = "id";
    static final String ATTR_PARENT = "parent";

    private final String id;
    private final String name;
    private final Context parent;

    /** The state of this context, saved by {@link #toJsonValue()}; always a JSON object. */
    protected final JsonValue data;

    /**
     * Creates a context below the given parent, with a fresh id.
     *
     * @param parent the parent context, or {@code null} for a root context
     * @param name the context name
     */
    protected AbstractContext(Context parent, String name) {
        this(UUID.randomUUID().toString(), name, parent);
    }

    /**
     * Creates a context with the given id.
     *
     * @param id the id
     * @param name the context name
     * @param parent the parent context, or {@code null} for a root context
     */
    protected AbstractContext(String id, String name, Context parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
        this.data = json(object());
    }

    /**
     * Rebuilds a context, and its parents, from the JSON written by {@link #toJsonValue()}.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader which loads the saved context classes
     */
    protected AbstractContext(JsonValue savedContext, ClassLoader classLoader) {
        this.id = savedContext.get(ATTR_ID).asString();
        this.name = savedContext.get(ATTR_NAME).asString();
        JsonValue savedParent = savedContext.get(ATTR_PARENT);
        this.parent = savedParent.isNull() ? null : loadFromJson(savedParent, classLoader);
        Map<String, Object> state = new LinkedHashMap<>();
        for (String key : savedContext.keys()) {
            if (!ATTR_CLASS.equals(key) && !ATTR_NAME.equals(key) && !ATTR_ID.equals(key)
                    && !ATTR_PARENT.equals(key)) {
                state.put(key, savedContext.get(key).copy().getObject());
            }
        }
        this.data = json(state);
    }

    /**
     * Rebuilds a saved context chain: loads the class named in the saved JSON and calls its
     * {@code (JsonValue, ClassLoader)} constructor.
     *
     * @param savedContext the JSON written by {@link Context#toJsonValue()}
     * @param classLoader the class loader which loads the context classes
     * @return the rebuilt context
     * @throws IllegalArgumentException if the context cannot be rebuilt
     */
    public static Context loadFromJson(JsonValue savedContext, ClassLoader classLoader) {
        String className = savedContext.get(ATTR_CLASS).asString();
        if (className == null) {
            throw new IllegalArgumentException("Saved context has no class: " + savedContext);
        }
        try {
            Class<? extends Context> clazz = Class.forName(className, true, classLoader).asSubclass(Context.class);
            Constructor<? extends Context> constructor = clazz.getDeclaredConstructor(JsonValue.class, ClassLoader.class);
            constructor.setAccessible(true);
            return constructor.newInstance(savedContext, classLoader);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Unable to restore context " + className, e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Unable to restore context " + className, e);
        }
    }

    @Override
    public String getContextName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Context getParent() {
        return parent;
    }

    @Override
    public boolean isRootContext() {
        return parent == null;
    }

    @Override
    public boolean containsContext(Class<? extends Context> clazz) {
        return as(clazz).isPresent();
    }

    @Override
    public boolean containsContext(String contextName) {
        return find(contextName) != null;
    }

    @Override
    public <T extends Context> T asContext(Class<T> clazz) {
        return as(clazz).orElseThrow(() -> new IllegalArgumentException(
                "No context of type " + clazz.getName() + " found"));
    }

    @Override
    public <T extends Context> Optional<T> as(Class<T> clazz) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (clazz.isInstance(context)) {
                return Optional.of(clazz.cast(context));
            }
        }
        return Optional.empty();
    }

    private Context find(String contextName) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (contextName.equals(context.getContextName())) {
                return context;
            }
        }
        return null;
    }

    @Override
    public JsonValue toJsonValue() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put(ATTR_CLASS, getClass().getName());
        saved.put(ATTR_NAME, name);
        saved.put(ATTR_ID, id);
        saved.put(ATTR_PARENT, parent == null ? null : parent.toJsonValue().getObject());
        for (String key : data.keys()) {
            saved.put(key, data.get(key).copy().getObject());
        }
        return json(saved);
    }

    @Override
    public String toString() {
        return toJsonValue().toString();
    }
}
