/*
 * Computes profile completeness as the share of schema leaf fields that hold a value in a stored
 * object. The public entry point picks top-level schema properties that are both user-editable and
 * viewable, and hands each one to a recursive walker. The walker descends into object-typed
 * fields. At every other field it bumps a schema counter, bumps a resource counter when the object
 * has a value there, and records true or false at the field's pointer. The two counters then
 * become a percentage.
 */
package org.braledex.openidm.profile.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

public final class ProfileUtil {
    public static final String COMPLETENESS_ATTRIBUTE = "completeness";
    public static final String PROPERTIES_ATTRIBUTE = "properties";
    private static final int HUNDRED_PERCENT = 100;

    /**
     *  Protecting the ProfileUtil constructor.
     */
    private ProfileUtil() {}

    /**
     * Determine how much of the schema of this managed object type is
     * actually populated with data for this user.
     */
    public static JsonValue calculateProfileCompleteness(JsonValue resourceObject, JsonValue schemaObject) {

        // AtomicInteger serves as a mutable counter that the lambdas below can update, since
        // captured locals must be effectively final.
        final AtomicInteger resourceCount = new AtomicInteger(0);
        final AtomicInteger schemaCount = new AtomicInteger(0);

        final JsonValue properties = json(object());

        // Both flags must be present and true; a field missing either one is left out of both
        // counts and out of the properties map.
        schemaObject.get(PROPERTIES_ATTRIBUTE).stream()
                .filter(field -> (field.isDefined("userEditable") && field.get("userEditable").asBoolean())
                        && (field.isDefined("viewable") && field.get("viewable").asBoolean()))
                .forEach(field -> {
                    final JsonPointer pointer = field.getPointer();
                    countEditableAndViewableFields(field,
                            pointer.relativePointer(pointer.size() > 1 ? 1 : 0), resourceObject, resourceCount,
                            schemaCount, properties);
                });
        // Worked example: 3 populated fields out of 4 counted gives 3f / 4f * 100 = 75.0. With no
        // counted fields, 0f / 0f makes the completeness NaN.
        return json(object(
                field(COMPLETENESS_ATTRIBUTE, resourceCount.floatValue() / schemaCount.floatValue() * HUNDRED_PERCENT),
                field(PROPERTIES_ATTRIBUTE, properties)));
    }

    /**
     * RECURSIVE METHOD.
     *
     * Descend through the schema, counting those fields that are available for the user and how many of those are populated.
     */
    private static void countEditableAndViewableFields(JsonValue schemaField, JsonPointer pointer, JsonValue resourceObject,
            AtomicInteger resourceCount, AtomicInteger schemaCount, JsonValue properties) {
        final String type = schemaField.get("type").asString();
        // An object-typed field adds no count itself; only its leaves count, and its children are
        // not filtered by userEditable or viewable again.
        if ("object".equals(type)) {
            schemaField.get(PROPERTIES_ATTRIBUTE).stream()
                    .forEach(prop -> {
                        JsonPointer currPointer = pointer;
                        currPointer = currPointer.child(prop.getPointer().leaf());
                        countEditableAndViewableFields(prop, currPointer, resourceObject, resourceCount, schemaCount, properties);
                    });
        } else {
            schemaCount.incrementAndGet();
            boolean fieldSet = false;
            if (resourceObject.get(pointer) != null) {
                resourceCount.incrementAndGet();
                fieldSet = true;
            }
            // Every counted leaf gets an entry, so the properties document lists unset fields as
            // false as well as set ones as true.
            properties.putPermissive(pointer, fieldSet);
        }
    }
}
