package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.Pair;

/**
 * What the reference handlers share: the reference properties the mappings configure, and the fields of stored
 * references.
 */
final class ReferenceUtils {

    /** In a legacy reference value, the relationship object it stands for. */
    static final JsonPointer REFERENCE_OBJ_PTR = new JsonPointer("_refObject");
    /** In an object from the directory, the name of its collection with {@code _} for {@code /}. */
    static final JsonPointer SCHEMA_PTR = new JsonPointer("_schema");
    /** In a spec reference value, the object it points at. */
    static final JsonPointer TARGET_PTR = new JsonPointer("_target");

    /**
     * genericMapping is scanned before explicitMapping. A collection named in both gets one inner
     * map, so an explicit property replaces a generic one of the same name.
     */
    private static final String[] MAPPINGS = { "genericMapping", "explicitMapping" };

    private ReferenceUtils() {
    }

    /**
     * Names the property that holds the references of a multi-collection property to one collection.
     *
     * @param propertyName the property, such as {@code owner}
     * @param resourceCollection the collection, such as {@code managed/user}
     * @return the name, such as {@code owner_managed_user}
     */
    static String createCollectionTypePropertyName(String propertyName, String resourceCollection) {
        // Only '/' is replaced: members with managed/role gives members_managed_role.
        return propertyName + "_" + resourceCollection.replace('/', '_');
    }

    /**
     * Tells whether the origin is the second end of an edge.
     *
     * @param edge the edge
     * @param originResourceCollection the origin's collection
     * @param originResourceId the origin's id
     * @param originPropertyName the origin's property
     * @return whether the edge's second end is the origin's property
     */
    static boolean isReferenceSecondResource(JsonValue edge, String originResourceCollection, String originResourceId,
            String originPropertyName) {
        // All three fields must match, and a field the edge lacks never equals the origin's value.
        // The origin arguments must not be null, because equals is called on them.
        return originResourceCollection.equals(
                edge.get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString())
                && originResourceId.equals(edge.get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString())
                && originPropertyName.equals(edge.get(RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR).asString());
    }

    /**
     * Finds the reference properties of every object mapping.
     *
     * @param resourceMappings the repository's {@code resourceMapping}
     * @param objectMappingConsumer receives each object mapping of {@code genericMapping} and {@code explicitMapping}
     * @return the direct references and the reverse references, each by collection and then by property name
     */
    static Pair<ConcurrentHashMap<String, Map<String, ReferenceProperty>>,
            ConcurrentHashMap<String, Map<String, ReferenceProperty>>> determineFieldsWithReferences(
            JsonValue resourceMappings, Consumer<JsonValue> objectMappingConsumer) {
        // Both results are concurrent maps. SchemaTypeHandler keeps these instances and clears and
        // refills them in place after each config patch.
        final ConcurrentHashMap<String, Map<String, ReferenceProperty>> references = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, Map<String, ReferenceProperty>> reverseReferences = new ConcurrentHashMap<>();
        for (String mapping : MAPPINGS) {
            final JsonValue objectMappings = resourceMappings.get(mapping);
            for (String collection : objectMappings.keys()) {
                final JsonValue objectMapping = objectMappings.get(collection);
                // The consumer sees every object mapping, including ones with no reference
                // property, before their properties are scanned.
                objectMappingConsumer.accept(objectMapping);
                final JsonValue properties = objectMapping.get("properties");
                for (String name : properties.keys()) {
                    if (ReferenceProperty.isReference(properties.get(name))) {
                        // The inner maps are LinkedHashMaps, so properties keep the order they
                        // have in the configuration.
                        final ReferenceProperty property = new ReferenceProperty(name, properties.get(name));
                        (property.isReverseReference ? reverseReferences : references)
                                .computeIfAbsent(collection, key -> new LinkedHashMap<>()).put(name, property);
                    }
                }
            }
        }
        return Pair.of(references, reverseReferences);
    }

    /**
     * Returns the schema of an object mapping's reference properties: each a relationship field, an array when it
     * is multi-valued.
     *
     * @param objectMapping the object mapping
     * @return its schema
     */
    static Schema newReferencePropertySchema(JsonValue objectMapping) {
        // Insertion order follows the configuration, and getOrderedFields returns the fields in
        // that order.
        final Map<JsonPointer, SchemaField> fields = new LinkedHashMap<>();
        final JsonValue properties = objectMapping.get("properties");
        for (String name : properties.keys()) {
            if (ReferenceProperty.isReference(properties.get(name))) {
                final Map<String, Object> relationship = object(field("type", "relationship"));
                // A missing isMultiValued counts as single-valued and gives one relationship
                // field. Otherwise the field is an array whose items are relationships.
                fields.put(new JsonPointer(name), new SchemaField(name,
                        properties.get(name).get("isMultiValued").defaultTo(false).asBoolean()
                                ? json(object(field("type", "array"), field("items", relationship)))
                                : json(relationship)));
            }
        }
        // The schema takes its name from the last token of the object mapping's pointer, which is
        // the key the mapping sits under.
        return new ReferencePropertySchema(objectMapping.getPointer().leaf(), fields);
    }

    /**
     * Returns a new random id.
     *
     * @return the id
     */
    static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /** The schema of an object mapping's reference properties, all of them relationship fields. */
    private static final class ReferencePropertySchema implements Schema {
        private final String name;
        private final Map<JsonPointer, SchemaField> fields;

        ReferencePropertySchema(String name, Map<JsonPointer, SchemaField> fields) {
            this.name = name;
            // Callers get a read-only view. The map passed in is built locally by
            // newReferencePropertySchema and is not kept anywhere else.
            this.fields = Collections.unmodifiableMap(fields);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public ResourcePath getResourcePath() {
            return ResourcePath.resourcePath(name);
        }

        @Override
        public Map<JsonPointer, SchemaField> getFields() {
            return fields;
        }

        @Override
        public Map<JsonPointer, SchemaField> getOrderedFields() {
            // The same map serves both methods, because its iteration order is the insertion order
            // of the LinkedHashMap.
            return fields;
        }

        @Override
        public List<String> getRequiredFields() {
            // No reference property is required.
            return Collections.emptyList();
        }

        @Override
        public JsonValue asJsonValue() {
            final Map<String, Object> properties = new LinkedHashMap<>();
            // The result is keyed by field name rather than by pointer, and each value is that
            // field's own schema.
            fields.forEach((pointer, field) -> properties.put(field.getName(), field.getFieldSchema().getObject()));
            return json(object(field("properties", properties)));
        }

        @Override
        public List<JsonPointer> getOwnRelationshipFields() {
            // Each call returns a new list, so callers may change it.
            return new ArrayList<>(fields.keySet());
        }

        @Override
        public Set<SchemaField> getArrayFields() {
            // Only multi-valued reference properties are arrays. Each call builds a new set.
            final Set<SchemaField> arrays = new HashSet<>();
            fields.values().stream().filter(SchemaField::isArray).forEach(arrays::add);
            return arrays;
        }

        @Override
        public Map<JsonPointer, SchemaField> getRelationshipSchemaFields() {
            return fields;
        }
    }
}
