package org.braledex.openidm.repo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;

/**
 * Tells the repository, through a {@link RelationshipSchemaContext}, which relationship fields of an object type a
 * read or query asks for.
 */
public final class RelationshipSchemaContextDecoration {

    private RelationshipSchemaContextDecoration() {
    }

    /**
     * Adds the relationship fields that the request's fields ask for: by name ({@code roles}), all of them
     * ({@code *_ref}), or those returned by default when no field or {@code *} is asked for. A field asked for with
     * a sub-path ({@code roles/name}, {@code roles/*}) is expanded: the referenced objects come with their fields.
     *
     * @param context the request's context
     * @param schema the schema of the object type
     * @param fields the fields the request asks for
     * @return the context with a {@link RelationshipSchemaContext} added
     */
    public static Context addRelationshipSchemaContext(Context context, Schema schema,
            Collection<JsonPointer> fields) {
        final boolean all = fields.contains(SchemaField.FIELD_ALL_RELATIONSHIPS);
        final boolean byDefault = fields.isEmpty() || fields.contains(SchemaField.FIELD_ALL);
        final List<String> requested = new ArrayList<>();
        final List<String> expanded = new ArrayList<>();
        final List<String> singletons = new ArrayList<>();
        for (SchemaField field : schema.getRelationshipSchemaFields().values()) {
            final String name = field.getName();
            final boolean named = fields.stream().anyMatch(f -> !f.isEmpty() && name.equals(f.get(0)));
            if (all || named || (byDefault && field.isReturnedByDefault())) {
                requested.add(name);
                if (fields.stream().anyMatch(f -> f.size() > 1 && name.equals(f.get(0)))) {
                    expanded.add(name);
                }
                if (!field.isArray()) {
                    singletons.add(name);
                }
            }
        }
        return new RelationshipSchemaContext(context, requested, expanded, singletons);
    }
}
