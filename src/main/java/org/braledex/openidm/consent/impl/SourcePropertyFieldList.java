/*
 * Lists the schema fields that a mapping's properties name directly as their source: each
 * property's source string is parsed as a JSON pointer, looked up in the source schema and emitted
 * as an attribute/title map, with unknown fields dropped.
 */
package org.braledex.openidm.consent.impl;

import static org.braledex.openidm.consent.impl.ConsentServiceV1.attributeAndTitle;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.sync.ObjectMapping;

/**
 * Extracts a list of fields by assuming that the source property in a mapping config names a field of the
 * source object set schema.
 */
class SourcePropertyFieldList implements
        BiFunction<ObjectMapping, Schema, Stream<Map<String, Object>>> {

    private static final Predicate<JsonValue> sourceNotNull = JsonValue::isNotNull;
    /**
     * Combined after sourceNotNull with and(), which short-circuits, so asString is only reached
     * for non-null values.
     */
    private static final Predicate<JsonValue> sourceNotEmpty = source -> !source.asString().isEmpty();
    /**
     * Sources starting with an underscore, such as "_id", are excluded.
     */
    private static final Predicate<JsonValue> sourceNotUnderscore = source -> !source.asString().startsWith("_");

    @Override
    public Stream<Map<String, Object>> apply(ObjectMapping mapping, Schema schema) {
        return mapping.getConfig().get("properties").stream()
                .map(property -> property.get("source"))
                .filter(sourceNotNull.and(sourceNotEmpty).and(sourceNotUnderscore))
                .map(JsonValue::asString)
                .map(JsonPointer::new)
                .map(schema::getField)
                .flatMap(Optional::stream)
                .map(attributeAndTitle);
    }
}
