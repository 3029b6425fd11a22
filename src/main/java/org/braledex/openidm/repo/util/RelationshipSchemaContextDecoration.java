package org.braledex.openidm.repo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;

/**
 * Adds to a read or query the {@link RelationshipSchemaContext} that tells the repository which relationship
 * fields of the object type the request's fields ask for.
 */
public final class RelationshipSchemaContextDecoration {

    private RelationshipSchemaContextDecoration() {
    }

    /**
     * Decorates the context. No fields, {@code *} and the empty field ask for the relationship fields returned
     * by default; {@code *_ref} for all of them; {@code roles} for one; {@code roles/name}, {@code roles/*} or
     * {@code *_ref/*} also for the fields of the referenced objects (expanded).
     *
     * @param context the context of the request
     * @param schema the schema of the object type; with none, the context is returned as it is
     * @param fields the fields the request asks for
     * @return the decorated context, or the context itself if no relationship field is asked for
     */
    public static Context addRelationshipSchemaContext(Context context, Schema schema,
            Collection<JsonPointer> fields) {
        // Without a schema there are no relationship fields to name.
        if (schema == null) {
            return context;
        }
        final Map<JsonPointer, SchemaField> relationships = schema.getRelationshipSchemaFields();
        final Set<String> requested = new LinkedHashSet<>();
        final Set<String> expanded = new LinkedHashSet<>();
        // Asking for no fields is treated like asking for "*".
        final List<JsonPointer> asked = fields.isEmpty() ? List.of(SchemaField.FIELD_ALL) : new ArrayList<>(fields);
        for (JsonPointer field : asked) {
            if (field.isEmpty() || field.equals(SchemaField.FIELD_ALL)) {
                relationships.values().stream().filter(SchemaField::isReturnedByDefault)
                        .forEach(f -> requested.add(f.getName()));
            } else if (field.get(0).equals(SchemaField.FIELD_ALL_RELATIONSHIPS.get(0))) {
                relationships.values().forEach(f -> requested.add(f.getName()));
                if (field.size() > 1) {
                    relationships.values().forEach(f -> expanded.add(f.getName()));
                }
            } else if (relationships.containsKey(new JsonPointer(field.get(0)))) {
                requested.add(field.get(0));
                // A second token starting with "_ref", such as in "roles/_ref", asks for reference
                // data only, so the field is not expanded. "roles/name" is expanded.
                if (field.size() > 1 && !field.get(1).startsWith("_ref")) {
                    expanded.add(field.get(0));
                }
            }
        }
        // With no relationship field asked for, no context is added at all.
        if (requested.isEmpty()) {
            return context;
        }
        final Set<String> singletons = new LinkedHashSet<>();
        // Singletons are taken from every relationship field of the type, whether it was asked for
        // or not.
        relationships.values().stream().filter(f -> !f.isArray()).forEach(f -> singletons.add(f.getName()));
        return new RelationshipSchemaContext(context, requested, expanded, singletons);
    }
}
