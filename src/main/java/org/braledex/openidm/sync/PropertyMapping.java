package org.braledex.openidm.sync;

import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;

/**
 * One entry of a mapping's {@code properties}: how a target property is made from the source.
 */
public interface PropertyMapping {

    /**
     * Sets the target property from the source.
     *
     * @param source the source object
     * @param oldSource the source object before the change that is synchronized, or {@code null}
     * @param target the target object being built, changed in place
     * @param oldTarget the target object as it is, or {@code null}
     * @param linkQualifier the link qualifier
     * @param context the context
     * @throws SynchronizationException if the property cannot be made
     */
    void apply(JsonValue source, JsonValue oldSource, JsonValue target, JsonValue oldTarget, String linkQualifier,
            Context context) throws SynchronizationException;

    boolean hasTransformScript();

    /**
     * Either pointer can be empty, so callers must handle a mapping without one.
     */
    Optional<JsonPointer> getSourcePointer();

    Optional<JsonPointer> getTargetPointer();

    /**
     * Both referenced-object getters default to empty, so implementations that refer to no other
     * object need not override them.
     */
    default Optional<JsonPointer> getReferencedObjectField() {
        return Optional.empty();
    }

    default Optional<String> getReferencedObjectType() {
        return Optional.empty();
    }
}
