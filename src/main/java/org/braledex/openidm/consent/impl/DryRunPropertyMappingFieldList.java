/*
 * Finds which source schema fields a mapping's properties consume by running each property mapping
 * against a fake source whose every value is its own field pointer wrapped in "!!" markers.
 * Markers that reach the target, even inside script output, are split out, matched back to schema
 * fields without regard to case and emitted as attribute/title maps. A property that fails to
 * apply has its wrapped source value copied straight to the target instead.
 */
package org.braledex.openidm.consent.impl;

import static java.util.stream.Collectors.toMap;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.JsonValueFunctions.pointer;
import static org.braledex.openidm.consent.impl.ConsentServiceV1.attributeAndTitle;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.sync.DefaultPropertyMapping;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.openidm.sync.SynchronizationException;
import org.braledex.services.context.RootContext;

/**
 * Invokes a dry run of each property mapping on the given schema in order to determine which fields are included
 * in the specified mapping.
 */
class DryRunPropertyMappingFieldList implements
        BiFunction<ObjectMapping, Schema, Stream<Map<String, Object>>> {

    /**
     * Marker that brackets each pointer so it can still be recovered after a transform joins it
     * with or embeds it in other text.
     */
    static final String DELIMITER = "!!";
    private static final Pattern delimiterPattern = Pattern.compile(DELIMITER);
    private static final Function<SchemaField, String> wrapSchemaFieldNameWithDelimiter
            = field -> (DELIMITER + ptr(field.getName()).getValue() + DELIMITER);

    @Override
    public Stream<Map<String, Object>> apply(ObjectMapping mapping, Schema schema) {
        // For a schema field named mail, the fake source holds the string "!!/mail!!" under that
        // field's name.
        JsonValue mockSource = json(schema.getFields().values().stream()
                .collect(toMap(SchemaField::getName, wrapSchemaFieldNameWithDelimiter)));
        // One target object collects the output of every property in turn.
        JsonValue target = json(object());

        JsonValue properties = mapping.getConfig().get("properties").expect(List.class);
        for (JsonValue propertyConfig : properties) {
            DefaultPropertyMapping property = new DefaultPropertyMapping(propertyConfig);
            try {
                property.apply(mockSource,
                        json(object()),
                        target,
                        target,
                        "default",
                        new RootContext());
            } catch (SynchronizationException e) {
                // The property couldn't be applied; copy the wrapped source value to the target directly.
                target.put(propertyConfig.get("target").as(pointer()),
                        mockSource.get(propertyConfig.get("source").as(pointer())));
            }
        }

        Function<JsonPointer, Optional<SchemaField>> getCaseInsensitiveSchemaField
                = jsonPointer -> schema.getFields().entrySet().stream()
                .filter(entry -> entry.getKey().getValue().equalsIgnoreCase(jsonPointer.getValue()))
                .map(Map.Entry::getValue)
                .findFirst();

        // Only string values of the target are scanned. If a script joins two values into
        // "!!/givenName!! !!/sn!!", splitting gives "", "/givenName", " " and "/sn", and the
        // startsWith("/") filter keeps the two pointers; pointers with no matching schema field
        // are dropped.
        return target.stream()
                .filter(JsonValue::isString)
                .map(JsonValue::asString)
                .flatMap(delimiterPattern::splitAsStream)
                .filter(s -> s.startsWith("/"))
                .map(JsonPointer::new)
                .map(getCaseInsensitiveSchemaField)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(attributeAndTitle);
    }
}
