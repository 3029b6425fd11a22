package org.braledex.openidm.schema.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.openidm.util.JsonUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The schema of an object type, built from its JSON schema ({@code properties}, {@code order}, {@code required},
 * {@code title}). A component factory: the object services make one instance per object type with the properties
 * {@code resourceCollection} (such as {@code managed/user}), {@value EnhancedConfig#JSON_CONFIG_PROPERTY} (the
 * schema as JSON text) and, optionally, {@code allowsRelationshipCreation}; each instance is registered as a
 * {@link Schema} service with those properties, which is how the schema service finds it.
 */
@Component(name = ObjectSchema.FACTORY, factory = ObjectSchema.FACTORY, service = Schema.class)
public class ObjectSchema implements Schema {

    /** The component factory name. */
    public static final String FACTORY = "org.braledex.openidm.internal.schema";

    private final ResourcePath resourcePath;
    private final JsonValue schema;
    private final boolean allowsRelationshipCreation;
    private final Map<JsonPointer, SchemaField> fields;
    private final Map<JsonPointer, SchemaField> orderedFields;
    private final List<String> requiredFields;

    @Activate
    public ObjectSchema(@Reference ScriptRegistry scriptRegistry, @Reference CryptoService cryptoService,
            Map<String, Object> properties)
            throws ScriptException {
        // The schema's name is the last segment of this path, so "managed/user" gives "user".
        this.resourcePath = ResourcePath.valueOf((String) properties.get("resourceCollection"));
        this.schema = JsonUtil.parseStringified((String) properties.get(EnhancedConfig.JSON_CONFIG_PROPERTY));
        // Only a Boolean true enables relationship creation; an absent value or another type, such
        // as the string "true", counts as false.
        this.allowsRelationshipCreation = Boolean.TRUE.equals(properties.get("allowsRelationshipCreation"));
        final Map<JsonPointer, SchemaField> all = new LinkedHashMap<>();
        // A schema without "properties" yields no fields. Fields keep the order in which keys()
        // yields the property names.
        for (String name : schema.get("properties").defaultTo(Collections.emptyMap()).keys()) {
            all.put(JsonPointer.ptr(name), new SchemaField(name, schema.get("properties").get(name),
                    scriptRegistry, cryptoService, resourcePath.toString()));
        }
        this.fields = Collections.unmodifiableMap(all);
        // the order given first, then the other properties as they stand
        final Map<JsonPointer, SchemaField> ordered = new LinkedHashMap<>();
        // Names in "order" that are not properties are skipped. A repeated name keeps its first
        // position, because putting an existing key again does not move it in a LinkedHashMap.
        for (JsonValue name : schema.get("order").defaultTo(Collections.emptyList())) {
            final JsonPointer pointer = JsonPointer.ptr(name.asString());
            if (all.containsKey(pointer)) {
                ordered.put(pointer, all.get(pointer));
            }
        }
        // Properties not listed in "order" follow in declaration order. For example, properties a,
        // b, c with order [c, x] give c, a, b.
        all.forEach(ordered::putIfAbsent);
        this.orderedFields = Collections.unmodifiableMap(ordered);
        // A missing "required" gives an empty list rather than null.
        this.requiredFields = Collections.unmodifiableList(
                schema.get("required").defaultTo(Collections.emptyList()).asList(String.class));
    }

    @Override
    public String getName() {
        return resourcePath.leaf();
    }

    @Override
    public String getTitle() {
        return schema.get("title").asString();
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public boolean allowsRelationshipCreation() {
        return allowsRelationshipCreation;
    }

    @Override
    public Map<JsonPointer, SchemaField> getFields() {
        return fields;
    }

    @Override
    public Map<JsonPointer, SchemaField> getOrderedFields() {
        return orderedFields;
    }

    @Override
    public List<String> getRequiredFields() {
        return requiredFields;
    }

    @Override
    public JsonValue asJsonValue() {
        // Callers get a copy, so their edits leave the schema held here unchanged.
        return schema.copy();
    }

    /** The single relationship fields: the object holds the reference itself. */
    @Override
    public List<JsonPointer> getOwnRelationshipFields() {
        // Arrays of relationships are left out; only single references qualify.
        return fields.values().stream().filter(f -> f.isRelationship() && !f.isArray())
                .map(SchemaField::getPointer).collect(Collectors.toList());
    }

    @Override
    public Set<SchemaField> getArrayFields() {
        // A LinkedHashSet keeps the fields in declaration order.
        return fields.values().stream().filter(SchemaField::isArray)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Map<JsonPointer, SchemaField> getRelationshipSchemaFields() {
        // Keys come from a map, so the merge function never has to pick; the LinkedHashMap keeps
        // field order.
        return fields.entrySet().stream().filter(e -> e.getValue().isRelationship())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }
}
