package org.braledex.openidm.schema;

import static org.braledex.json.JsonPointer.ptr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import javax.script.ScriptException;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.services.context.Context;

/**
 * One property of an object schema (a managed or internal object's {@code schema.properties.<name>}), read from its
 * JSON-schema configuration.
 *
 * <p>For a property of {@code "type": "array"} the type and the relationship settings ({@code reverseRelationship},
 * {@code reversePropertyName}, {@code validate}, {@code resourceCollection}, ...) are read from {@code items}; a
 * setting missing there is looked up on the property itself. {@link #getType()} is the type of the value, or of
 * the elements for an array, and {@link #isArray()} tells whether the property holds a list.
 *
 * <p>Settings read, with their defaults: {@code title}; {@code type} (a string, or a list of strings where
 * {@code "null"} makes the property nullable); {@code nullable} (false); {@code returnByDefault} (false for a
 * relationship, else true); {@code scope} ({@code "private"} makes the property private); {@code validate}
 * (false); {@code reverseRelationship} (false) and {@code reversePropertyName}; {@code resourceCollection} (a list
 * of {@code {path, notify, query, conditionalAssociationField, ...}}); {@code notifySelf} (false);
 * {@code notifyRelationships} (a list of field names); {@code conditionalAssociation} (false);
 * {@code relationshipGrantTemporalConstraintsEnforced} (false); {@code isConditional} (false);
 * {@code isTemporalConstraint} (false); {@code isVirtual} (false) with {@code queryConfig}; {@code default};
 * {@code encryption} ({@code {cipher, key, purpose}}); {@code onStore}, a script run before the object is stored.
 *
 * <p>Instances are immutable.
 */
public class SchemaField {

    /** The cipher of an encrypted property that names none. */
    private static final String DEFAULT_CIPHER = "AES/CBC/PKCS5Padding";

    /** The wildcard field: all fields returned by default. */
    public static final JsonPointer FIELD_ALL = new JsonPointer("*");

    /** The wildcard of all relationship fields, as one token: {@code *_ref}. */
    public static final JsonPointer FIELD_ALL_RELATIONSHIPS = new JsonPointer("*_ref");

    /** The reference field of a relationship value. */
    public static final JsonPointer FIELD_REFERENCE = new JsonPointer("_ref");

    /** The empty field: the whole object. */
    public static final JsonPointer FIELD_EMPTY = ptr("");

    /** The field of the whole object (the empty pointer, written "/"); a table maps the full object under it. */
    public static final JsonPointer FIELD_SLASH = new JsonPointer();

    /** Matches the fields that hold relationships. */
    public static final Predicate<SchemaField> isRelationship = SchemaField::isRelationship;

    /** Matches the fields whose referenced objects have a field pointing back. */
    public static final Predicate<SchemaField> schemaFieldHasReverseRelationship = SchemaField::hasReverseRelationship;

    /** The JSON type of a field's value (of its elements, for an array). */
    public enum SchemaFieldType {
        STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY, RELATIONSHIP, NULL,
        /** No type is given: any value. */
        ANY;

        /**
         * Names are matched without regard to case. The root locale keeps a default locale such as
         * Turkish from changing how "integer" is upper-cased.
         */
        static SchemaFieldType of(String type, JsonValue where) {
            try {
                return valueOf(type.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // An unknown name is reported against the type value in the configuration instead
                // of as IllegalArgumentException.
                throw new JsonValueException(where, "Unknown schema type '" + type + "'");
            }
        }
    }

    /**
     * One target collection of a relationship field whose grant depends on a condition held by the objects of
     * that collection ({@code resourceCollection[].conditionalAssociationField}).
     */
    public static final class GranteeConditionalAssociationState {
        private final ResourcePath resourceCollection;
        private final String conditionFieldName;

        /**
         * Creates the state.
         *
         * @param resourceCollection the collection of the granting objects, such as {@code managed/role}
         * @param conditionFieldName the field of those objects that holds the condition
         */
        public GranteeConditionalAssociationState(ResourcePath resourceCollection, String conditionFieldName) {
            this.resourceCollection = resourceCollection;
            this.conditionFieldName = conditionFieldName;
        }

        public ResourcePath getResourceCollection() {
            return resourceCollection;
        }

        public String getConditionFieldName() {
            return conditionFieldName;
        }
    }

    private final String name;
    private final JsonPointer pointer;
    private final JsonValue fieldSchema;
    private final SchemaFieldType type;
    private final boolean array;
    private final boolean nullable;
    private final boolean returnedByDefault;
    private final boolean privateField;
    private final boolean validationRequired;
    private final boolean reverseRelationship;
    private final String reversePropertyName;
    private final List<ResourcePath> resourceCollectionPaths;
    private final List<JsonValue> resourceCollectionConfigs;
    private final List<ResourcePath> notifiedResourceCollectionPaths;
    private final boolean selfNotified;
    private final List<JsonPointer> notifyRelationships;
    private final boolean conditional;
    private final boolean temporalConstraint;
    private final boolean grantTemporalConstraintsEnforced;
    private final List<GranteeConditionalAssociationState> granteeConditionalAssociationState;
    private final List<ResourcePath> grantorConditionalAssociationState;
    private final JsonValue virtualPropertyQueryConfig;
    private final ScriptEntry onStore;
    private final CryptoService cryptoService;

    /**
     * Reads a field from its configuration; an {@code onStore} script in it is not run.
     *
     * @param name the property name
     * @param fieldSchema the property's JSON schema
     * @throws JsonValueException if the configuration is not valid
     */
    public SchemaField(String name, JsonValue fieldSchema) {
        this(name, fieldSchema, null, null);
    }

    /**
     * Reads a field from its configuration, with its {@code onStore} script compiled and its {@code encryption}
     * done by the crypto service.
     *
     * @param name the property name
     * @param fieldSchema the property's JSON schema
     * @param scriptRegistry compiles the {@code onStore} script
     * @param cryptoService encrypts the value of a property with {@code encryption}
     * @param resourceCollection the object type, such as {@code managed/user}, which names the script
     * @throws JsonValueException if the configuration is not valid
     * @throws ScriptException if the {@code onStore} script does not compile
     */
    public SchemaField(String name, JsonValue fieldSchema, ScriptRegistry scriptRegistry,
            CryptoService cryptoService, String resourceCollection) throws ScriptException {
        // The script is compiled only when onStore is an object; any other value leaves no script.
        // The script's name joins collection, property and onStore, for example
        // managed/user/password/onStore.
        this(name, fieldSchema, fieldSchema.get("onStore").isMap()
                ? scriptRegistry.takeScript(fieldSchema.get("onStore"), resourceCollection + "/" + name + "/onStore")
                : null, cryptoService);
    }

    private SchemaField(String name, JsonValue fieldSchema, ScriptEntry onStore, CryptoService cryptoService) {
        this.onStore = onStore;
        this.cryptoService = cryptoService;
        // An empty name is refused because its pointer would be the empty pointer, which means the
        // whole object.
        if (name == null || name.isEmpty()) {
            throw new JsonValueException(fieldSchema, "A schema property needs a name");
        }
        if (fieldSchema == null || !fieldSchema.isMap()) {
            throw new JsonValueException(fieldSchema, "The schema of property '" + name + "' must be an object");
        }
        this.name = name;
        this.pointer = ptr(name);
        // Kept as a copy, so this field and the caller's configuration do not share one value.
        this.fieldSchema = fieldSchema.copy();

        final JsonValue schema = this.fieldSchema;
        // type may be a single string or a list of strings.
        final List<String> types = typeNames(schema.get("type"));
        // This is the first type other than "null"; for ["null", "string"] it is "string".
        final String primaryType = firstNonNull(types);
        this.array = "array".equals(primaryType);
        final JsonValue items = schema.get("items");
        if (array) {
            // The element type comes from items.type. With no items object, or no type in it, any
            // element is allowed.
            final String itemType = items.isMap() ? firstNonNull(typeNames(items.get("type"))) : null;
            this.type = itemType == null ? SchemaFieldType.ANY : SchemaFieldType.of(itemType, items.get("type"));
        } else if (primaryType != null) {
            this.type = SchemaFieldType.of(primaryType, schema.get("type"));
        } else {
            // No type at all means ANY, while a type made only of "null" (such as ["null"]) means
            // NULL.
            this.type = types.isEmpty() ? SchemaFieldType.ANY : SchemaFieldType.NULL;
        }
        // A "null" in the type list makes the property nullable whatever the nullable setting
        // says.
        this.nullable = types.contains("null") || schema.get("nullable").defaultTo(false).asBoolean();
        // Relationships, including arrays of them, are not returned unless asked for; every other
        // type is. An explicit returnByDefault overrides either default.
        this.returnedByDefault = schema.get("returnByDefault").defaultTo(type != SchemaFieldType.RELATIONSHIP)
                .asBoolean();
        // Any other scope, or none, leaves the property public.
        this.privateField = "private".equals(schema.get("scope").asString());

        // Relationship settings: under items for an array, else on the property itself.
        final JsonValue relationship = array && items.isMap() ? items : schema;
        // Through setting(), a key missing from items falls back to the property itself.
        this.validationRequired = setting(relationship, "validate").defaultTo(false).asBoolean();
        this.reverseRelationship = setting(relationship, "reverseRelationship").defaultTo(false).asBoolean();
        this.reversePropertyName = setting(relationship, "reversePropertyName").asString();
        // Checked after the fallback, so reversePropertyName may be given either under items or on
        // the property.
        if (reverseRelationship && (reversePropertyName == null || reversePropertyName.isEmpty())) {
            throw new JsonValueException(schema, "Property '" + name
                    + "' has a reverse relationship but no reversePropertyName");
        }
        this.selfNotified = setting(relationship, "notifySelf").defaultTo(false).asBoolean();
        this.grantTemporalConstraintsEnforced =
                setting(relationship, "relationshipGrantTemporalConstraintsEnforced").defaultTo(false).asBoolean();

        final List<ResourcePath> paths = new ArrayList<>();
        final List<JsonValue> configs = new ArrayList<>();
        final List<ResourcePath> notified = new ArrayList<>();
        final List<GranteeConditionalAssociationState> grantee = new ArrayList<>();
        final JsonValue collections = setting(relationship, "resourceCollection");
        if (collections.isNotNull()) {
            // A missing or null resourceCollection means no collections; any other value that is
            // not a list is an error.
            if (!collections.isList()) {
                throw new JsonValueException(collections, "resourceCollection of property '" + name
                        + "' must be a list");
            }
            for (JsonValue collection : collections) {
                final String path = collection.get("path").asString();
                // A collection entry without a path cannot be resolved, so it is rejected instead
                // of skipped.
                if (path == null) {
                    throw new JsonValueException(collection, "A resourceCollection of property '" + name
                            + "' has no path");
                }
                final ResourcePath resourcePath = ResourcePath.valueOf(path);
                // paths and configs are filled together, so index i of one matches index i of the
                // other; getResourceCollectionConfigFor relies on this.
                paths.add(resourcePath);
                configs.add(collection);
                if (collection.get("notify").defaultTo(false).asBoolean()) {
                    notified.add(resourcePath);
                }
                final String conditionField = collection.get("conditionalAssociationField").asString();
                // An empty conditionalAssociationField counts as none.
                if (conditionField != null && !conditionField.isEmpty()) {
                    grantee.add(new GranteeConditionalAssociationState(resourcePath, conditionField));
                }
            }
        }
        // The lists are wrapped as unmodifiable, so the getters can hand them out directly without
        // breaking immutability.
        this.resourceCollectionPaths = Collections.unmodifiableList(paths);
        this.resourceCollectionConfigs = Collections.unmodifiableList(configs);
        this.notifiedResourceCollectionPaths = Collections.unmodifiableList(notified);
        this.granteeConditionalAssociationState = Collections.unmodifiableList(grantee);
        // With conditionalAssociation, every referenced collection is a grantor target, and this
        // list is the same one as resourceCollectionPaths.
        this.grantorConditionalAssociationState = setting(relationship, "conditionalAssociation")
                .defaultTo(false).asBoolean() ? resourceCollectionPaths : Collections.emptyList();

        final List<JsonPointer> notify = new ArrayList<>();
        // notifyRelationships defaults to none. Each name becomes a pointer, so "roles" gives
        // /roles.
        for (JsonValue relationshipName : setting(relationship, "notifyRelationships")
                .defaultTo(Collections.emptyList())) {
            notify.add(ptr(relationshipName.asString()));
        }
        this.notifyRelationships = Collections.unmodifiableList(notify);

        // These three settings are read only from the property itself, never from items.
        this.conditional = schema.get("isConditional").defaultTo(false).asBoolean();
        this.temporalConstraint = schema.get("isTemporalConstraint").defaultTo(false).asBoolean();
        final JsonValue queryConfig = schema.get("queryConfig");
        // The property is virtual only when isVirtual is true and queryConfig is an object; either
        // one alone leaves it null.
        this.virtualPropertyQueryConfig = schema.get("isVirtual").defaultTo(false).asBoolean() && queryConfig.isMap()
                ? queryConfig : null;
    }

    private static List<String> typeNames(JsonValue type) {
        if (type.isNull()) {
            return Collections.emptyList();
        }
        // A single type string becomes a list of one, and a list keeps its order.
        return type.isList() ? type.asList(String.class) : Collections.singletonList(type.asString());
    }

    private static String firstNonNull(List<String> types) {
        // An empty list, or one holding only "null", gives null.
        return types.stream().filter(t -> !"null".equals(t)).findFirst().orElse(null);
    }

    /** The setting on the relationship configuration, else on the property itself. */
    private JsonValue setting(JsonValue relationship, String key) {
        // A key defined on items wins over the same key on the property.
        return relationship.isDefined(key) ? relationship.get(key) : fieldSchema.get(key);
    }

    /** Returns the property name. */
    public String getName() {
        return name;
    }

    /** Returns the property as a pointer into its object, such as {@code /roles}. */
    public JsonPointer getPointer() {
        return pointer;
    }

    /** Returns the property's title, or null. */
    public String getTitle() {
        return fieldSchema.get("title").asString();
    }

    /** Returns the type of the value, or of the elements for an array. */
    public SchemaFieldType getType() {
        return type;
    }

    /** Returns a copy of the property's JSON schema as configured. */
    public JsonValue getFieldSchema() {
        // A fresh copy on each call, so callers cannot change the schema this field was built
        // from.
        return fieldSchema.copy();
    }

    /** Tells whether the property holds a list. */
    public boolean isArray() {
        return array;
    }

    /** Tells whether the property (or each of its elements) is a relationship. */
    public boolean isRelationship() {
        return type == SchemaFieldType.RELATIONSHIP;
    }

    /** Tells whether the property is returned when the request does not ask for it by name. */
    public boolean isReturnedByDefault() {
        return returnedByDefault;
    }

    /** Tells whether the property is hidden from external requests ({@code "scope": "private"}). */
    public boolean isPrivate() {
        return privateField;
    }

    /** Tells whether the property may hold null (an array is otherwise shown as empty instead of null). */
    public boolean isNullable() {
        return nullable;
    }

    /** Tells whether relationship values of the property must be validated. */
    public boolean isValidationRequired() {
        return validationRequired;
    }

    /** Tells whether the referenced objects have a field pointing back ({@link #getReversePropertyName()}). */
    public boolean hasReverseRelationship() {
        return reverseRelationship;
    }

    /** Returns the field of the referenced objects that points back, or null. */
    public String getReversePropertyName() {
        return reversePropertyName;
    }

    /** Returns the collections the relationship may reference, in configured order. */
    public Collection<ResourcePath> getResourceCollectionPaths() {
        return resourceCollectionPaths;
    }

    /**
     * Returns a copy of the {@code resourceCollection} entry (path, notify, query, ...) of the given collection.
     *
     * @param resourceCollection the collection
     * @return the entry, or empty when the relationship does not reference that collection
     */
    public Optional<JsonValue> getResourceCollectionConfigFor(ResourcePath resourceCollection) {
        // A linear search where the first match wins, so a collection listed twice always yields
        // its first entry.
        for (int i = 0; i < resourceCollectionPaths.size(); i++) {
            if (resourceCollectionPaths.get(i).equals(resourceCollection)) {
                // Copied, so the caller cannot change the stored entry.
                return Optional.of(resourceCollectionConfigs.get(i).copy());
            }
        }
        return Optional.empty();
    }

    /** Returns the referenced collections whose objects are notified of changes ({@code notify: true}). */
    public Collection<ResourcePath> getNotifiedResourceCollectionPaths() {
        return notifiedResourceCollectionPaths;
    }

    /** Tells whether the object holding the property is notified when the relationship changes. */
    public boolean isSelfNotified() {
        return selfNotified;
    }

    /** Returns the relationship fields notified when this property changes; empty when none. */
    public List<JsonPointer> getNotifyRelationships() {
        return notifyRelationships;
    }

    /** Tells whether the property holds the condition of conditional grants. */
    public boolean isConditional() {
        return conditional;
    }

    /** Tells whether the property holds the temporal constraint of its object. */
    public boolean isTemporalConstraint() {
        return temporalConstraint;
    }

    /** Tells whether the temporal constraints of the relationship's grants are enforced. */
    public boolean isRelationshipGrantTemporalConstraintsEnforced() {
        return grantTemporalConstraintsEnforced;
    }

    /** Returns the referenced collections that grant this relationship conditionally; empty when none. */
    public Collection<GranteeConditionalAssociationState> getGranteeConditionalAssociationState() {
        return granteeConditionalAssociationState;
    }

    /**
     * Returns the collections this relationship grants to conditionally ({@code conditionalAssociation: true});
     * empty when the relationship is not conditional.
     */
    public Collection<ResourcePath> getGrantorConditionalAssociationState() {
        return grantorConditionalAssociationState;
    }

    /** Tells whether the property is a virtual property computed from relationships ({@code queryConfig}). */
    public boolean definesVirtualPropertyQueryConfig() {
        return virtualPropertyQueryConfig != null;
    }

    /**
     * Returns a copy of the virtual property's {@code queryConfig} (with {@code referencedRelationshipFields}, ...).
     *
     * @return the configuration; a JSON null when {@link #definesVirtualPropertyQueryConfig()} is false
     */
    public JsonValue getVirtualPropertyQueryConfig() {
        // Returns a JSON null rather than a Java null, so callers can test it with isNull().
        return virtualPropertyQueryConfig != null ? virtualPropertyQueryConfig.copy() : new JsonValue(null);
    }

    /**
     * Returns the value given to the property when an object is stored without it.
     *
     * @param content the object being stored
     * @return a copy of the configured {@code default}, or null when the property has none
     */
    public JsonValue getDefaultValue(JsonValue content) {
        // Copied on each call, so an object that is given the default and then changed does not
        // change the schema.
        return fieldSchema.isDefined("default") ? fieldSchema.get("default").copy() : null;
    }

    /** Tells whether the property's value is stored encrypted. */
    public boolean isEncrypted() {
        // Only an object counts as an encryption setting; a boolean or a string does not.
        return fieldSchema.get("encryption").isMap();
    }

    /** Returns a copy of the encryption settings ({@code cipher}, {@code key}, {@code purpose}); a JSON null when none. */
    public JsonValue getEncryptionConfiguration() {
        return fieldSchema.get("encryption").copy();
    }

    /**
     * Readies the property's value before the object is stored: runs the property's {@code onStore} script, if it
     * has one, which sees {@code object}, {@code value} (the property's value), {@code property},
     * {@code resourceName}, {@code request} and {@code context}, and whose result becomes the property's value;
     * then encrypts a value not yet encrypted when the property has {@code encryption} ({@code cipher}, and
     * {@code purpose} or the key alias {@code key}).
     *
     * @param context the request's context
     * @param request the request that stores the object
     * @param resourceName the object's path, such as {@code managed/user/42}
     * @param object the object about to be stored, changed in place
     * @throws ResourceException if the script fails
     */
    public void onStore(Context context, Request request, ResourcePath resourceName, JsonValue object)
            throws ResourceException {
        // The script runs first, so its result is the value that gets encrypted.
        if (onStore != null) {
            runOnStore(context, request, resourceName, object);
        }
        // Read after the script, because the script may have replaced the value.
        final JsonValue value = object.get(name);
        // Skipped when no crypto service was given (as with the two-argument constructor), when
        // the value is null or missing, or when it is already encrypted, so storing an object
        // again does not encrypt it twice.
        if (cryptoService != null && isEncrypted() && value.isNotNull() && !cryptoService.isEncrypted(value)) {
            final JsonValue encryption = getEncryptionConfiguration();
            final String cipher = encryption.get("cipher").defaultTo(DEFAULT_CIPHER).asString();
            try {
                // A string purpose takes precedence; otherwise the key setting is used as the key
                // alias.
                object.put(name, (encryption.get("purpose").isString()
                        ? cryptoService.encrypt(value, cipher,
                                Purpose.purpose(encryption.get("purpose").asString(), DataEncryptionKey.class))
                        : cryptoService.encrypt(value, cipher, encryption.get("key").asString())).getObject());
            } catch (JsonException e) {
                // An encryption failure becomes a 500 that names the property, such as
                // managed/user/42/password.
                throw new InternalServerErrorException("Unable to encrypt " + resourceName + "/" + name, e);
            }
        }
    }

    private void runOnStore(Context context, Request request, ResourcePath resourceName, JsonValue object)
            throws ResourceException {
        final Map<String, Object> bindings = new HashMap<>();
        // The script gets the object itself, not a copy, so changes it makes to other properties
        // are stored too.
        bindings.put("object", object);
        // The value is passed as the plain Java value, not as a JsonValue.
        bindings.put("value", object.get(name).getObject());
        bindings.put("property", name);
        bindings.put("resourceName", resourceName.toString());
        bindings.put("request", request);
        bindings.put("context", context);
        try {
            // Whatever the script returns replaces the property's value.
            object.put(name, onStore.exec(bindings, context));
        } catch (ScriptException e) {
            // A script error becomes a 500 carrying the script's name.
            throw new InternalServerErrorException(onStore.getName() + " failed: " + e.getMessage(), e);
        }
    }
}
