package org.braledex.openidm.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueTraverseFunction;
import org.braledex.json.resource.ResourcePath;
import org.braledex.util.Function;

/**
 * Utility class for common schema-related operations.
 */
public final class SchemaUtil {

    /** Script key collection. */
    private static final String KEY_ONSTORE = "onStore";
    private static final String KEY_ONRETRIEVE = "onRetrieve";
    private static final String KEY_ONVALIDATE = "onValidate";
    /**
     * Matching is exact and case-sensitive. Set.of gives an immutable set, so the stripped keys
     * cannot change at runtime.
     */
    private static final Collection<String> SCRIPT_KEYS =
            Set.of(KEY_ONSTORE, KEY_ONRETRIEVE, KEY_ONVALIDATE);

    /**
     * This is a static utility class and is not instantiated.
     */
    private SchemaUtil() {
    }

    /**
     * Pairs a notified relationship pointer with whether that field is an array, so callers need
     * not look the field up again.
     */
    public static final class NotifiedRelationshipState {
        private final JsonPointer relationshipField;
        private final boolean isCollection;
        public NotifiedRelationshipState(final JsonPointer relationshipField, final boolean isCollection) {
            this.relationshipField = relationshipField;
            this.isCollection = isCollection;
        }
        public JsonPointer getRelationshipField(){
            return relationshipField;
        }
        public boolean isCollection(){
            return isCollection;
        }
    }

    /**
     * Returns an unmodifiable map which represents the state of relationship fields in
     * the provided schema which define one or more {@code notifyRelationships} entries, using the field name
     * containing the relationship and an unmodifiable list of the relationships that are notified, including their
     * collection state.
     * @param schema The schema to construct the notified relationship state for.
     * @return An unmodifiable map {@link JsonPointer} to the field on the schema and the unmodifiable list of
     * {@link NotifiedRelationshipState}s.
     */
    public static Map<JsonPointer, List<NotifiedRelationshipState>> getNotifiedRelationshipsState(final Schema schema) {
        final Map<JsonPointer, List<NotifiedRelationshipState>> tempNotify = new HashMap<>();
        for (final Map.Entry<JsonPointer, SchemaField> schemaEntry : schema.getFields().entrySet()) {
            final List<JsonPointer> notifiedRelationships = schemaEntry.getValue().getNotifyRelationships();
            for (final JsonPointer relPtr : notifiedRelationships) {
                // Every notifyRelationships entry must be a relationship field that declares a
                // reverse relationship. A single bad entry fails the whole map build rather than
                // being skipped.
                if (!isReverseRelationship(relPtr, schema)) {
                    throw new IllegalStateException("notifyRelationships entry " + relPtr
                            + " in schemaField " + (schemaEntry.getKey().toString())
                            + " is not defined as a reverse relationship in the schema.");
                }
                // A field listing itself is rejected.
                if (schemaEntry.getKey().equals(relPtr)) {
                    throw new IllegalStateException("notifyRelationshipsEntry " + relPtr
                            + " in schemaField " + (schemaEntry.getKey().toString())
                            + " are identical. A field cannot notify itself upon change.");
                }
            }
            // Fields with no notifications get no key, so an absent key means "notifies nothing".
            if (notifiedRelationships.size() > 0) {
                List<NotifiedRelationshipState> notifiedRelationshipStateList = notifiedRelationships.stream()
                                .map(notifiedRelationship -> schema.getField(notifiedRelationship)
                                        .map(SchemaField::isArray)
                                        .map(isArray -> new NotifiedRelationshipState(notifiedRelationship, isArray))
                                        .orElseThrow(() ->
                                                new IllegalStateException("Notified relationship " + notifiedRelationship
                                                + " for " + schemaEntry.getKey() + " is not defined in the schema")))
                        .collect(Collectors.toList());
                tempNotify.put(schemaEntry.getKey(), Collections.unmodifiableList(notifiedRelationshipStateList));
            }
        }
        return Collections.unmodifiableMap(tempNotify);
    }

    private static boolean isReverseRelationship(final JsonPointer candidate, final Schema schema) {
        // The null check guards the dereference below, because getRelationshipFields() may list a
        // pointer that getFields() does not hold.
        return schema.getRelationshipFields().contains(candidate)
                && schema.getFields().get(candidate) != null
                && schema.getFields().get(candidate).hasReverseRelationship();
    }

    /** Returns a function that strips the following scripting keywords onStore, onRetrieve and onValidate. */
    public static Function<JsonValue, JsonValue, JsonValueException> scriptStripped() {
        // The function is stateless, so one shared instance serves all callers.
        return ScriptStrippingFunction.instance;
    }

    /** Traverse function which removes script keys from JSON objects. */
    private static final class ScriptStrippingFunction extends JsonValueTraverseFunction {
        private static final Function<JsonValue, JsonValue, JsonValueException> instance = new ScriptStrippingFunction();

        private ScriptStrippingFunction() {
            // Non-container values are passed through unchanged.
            super(Function.identity());
        }

        @Override
        protected Object traverseMap(JsonValue value) {
            // apply() recurses into every kept value, so script keys are removed at any depth. For
            // example, {"a":{"onStore":1,"b":2},"onRetrieve":3} becomes {"a":{"b":2}}.
            final Map<String, Object> result = JsonValue.object(value.size());
            // copy every non-script key, traversing its value
            for (String key : value.keys()) {
                if (!SCRIPT_KEYS.contains(key)) {
                    result.put(key, apply(value.get(key)).getObject());
                }
            }
            return result;
        }
    }

    /**
     * Given a {@link ResourcePath} and object provider keyed by {@link ResourcePath}, attempts to iterate the
     * provided {@link ResourcePath} from most to least specific until an object is found matching a provided
     * {@link ResourcePath}.
     *
     * <p>This can be used to retrieve an object from a hash map using reverse resource path traversal, or to
     * move conditionally up the provided {@link ResourcePath} until a result is found (for example, if an
     * object provided is only supplied for the "root" of a particular {@link ResourcePath}.
     *
     * @param resourcePath the resourcePath to reverse resolve
     * @param objectProvider a resourcePath-keyed object provider
     * @return an optionally found object
     * @param <T> the type of object
     */
    public static <T> Optional<T> retrieveByReverseResourcePathTraversal(final ResourcePath resourcePath,
                                                                           final java.util.function.Function<ResourcePath, T> objectProvider) {
        // For "managed/user/42", the provider is asked for managed/user/42, then managed/user,
        // then managed. The empty root is never asked. The provider must return null on a miss.
        ResourcePath path = ResourcePath.resourcePath(resourcePath.toString());
        while (!path.isEmpty()){
            final T object = objectProvider.apply(path);
            if (object != null) {
                return Optional.of(object);
            } else {
                path = path.parent();
            }
        }
        return Optional.empty();
    }
}
