/*
 * Copies one value from a source object into a target object. A condition may gate the copy, a
 * transform script may reshape the value and a default may replace a null. apply checks the
 * condition first, then reads the value at the source pointer, runs the transform, falls back to
 * the default and writes the result at the target pointer. Conditions and transforms that are
 * scripts both run through exec.
 */
package org.braledex.openidm.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilters;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;
import org.braledex.util.query.JsonValueFilterVisitor;

/**
 * A property mapping from its configuration: {@code target} (required), {@code source} (the whole source when
 * absent or empty), {@code condition} (a query filter on the source, or a script), {@code transform} (a script
 * given {@code source}, the source value) and {@code default} (used when the value is null).
 */
public class DefaultPropertyMapping implements PropertyMapping {
    private final JsonValue config;
    private final JsonPointer sourcePointer;
    private final JsonPointer targetPointer;

    public DefaultPropertyMapping(JsonValue config) {
        this.config = config;
        String source = config.get("source").asString();
        // An absent or empty source leaves the pointer null, which apply reads as the whole source
        // object.
        this.sourcePointer = source == null || source.isEmpty() ? null : new JsonPointer(source);
        // Construction fails when target is missing.
        this.targetPointer = new JsonPointer(config.get("target").required().asString());
    }

    @Override
    public void apply(JsonValue source, JsonValue oldSource, JsonValue target, JsonValue oldTarget,
            String linkQualifier, Context context) throws SynchronizationException {
        if (!conditionHolds(source, oldSource, target, linkQualifier, context)) {
            return;
        }
        JsonValue value = sourcePointer == null ? source : source.get(sourcePointer);
        // A path missing from the source gives a null value, which a transform or the default may
        // still replace.
        Object result = value == null ? null : value.getObject();
        if (hasTransformScript()) {
            Map<String, Object> bindings = new HashMap<>();
            bindings.put("source", result);
            bindings.put("linkQualifier", linkQualifier);
            result = exec(config.get("transform"), bindings, context);
        }
        // The default applies after the transform, so a transform returning null also falls back
        // to it. With no default, a null is written at the target.
        if (result == null && config.isDefined("default")) {
            result = config.get("default").getObject();
        }
        target.putPermissive(targetPointer, result);
    }

    private boolean conditionHolds(JsonValue source, JsonValue oldSource, JsonValue target, String linkQualifier,
            Context context) throws SynchronizationException {
        JsonValue condition = config.get("condition");
        if (condition.isNull()) {
            return true;
        }
        if (condition.isString()) {
            // A string condition is a query filter tested against the new source only, not against
            // the target or old source.
            return QueryFilters.parse(condition.asString())
                    .accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), source);
        }
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("object", source.getObject());
        bindings.put("oldSource", oldSource == null ? null : oldSource.getObject());
        bindings.put("target", target.getObject());
        bindings.put("linkQualifier", linkQualifier);
        // Only a Boolean true passes: a script returning null, "true" or 1 skips the property.
        return Boolean.TRUE.equals(exec(condition, bindings, context));
    }

    private Object exec(JsonValue script, Map<String, Object> bindings, Context context)
            throws SynchronizationException {
        try {
            // The script is named after the target, e.g. sync:property:/mail, and a failure
            // becomes a SynchronizationException.
            return Scripts.newScript(script, "sync:property:" + targetPointer).exec(bindings, context);
        } catch (ScriptException e) {
            throw new SynchronizationException("Script of property " + targetPointer + " failed", e);
        }
    }

    @Override
    public boolean hasTransformScript() {
        // An explicit "transform": null counts as no transform.
        return config.isDefined("transform") && config.get("transform").isNotNull();
    }

    @Override
    public Optional<JsonPointer> getSourcePointer() {
        return Optional.ofNullable(sourcePointer);
    }

    @Override
    public Optional<JsonPointer> getTargetPointer() {
        return Optional.of(targetPointer);
    }
}
