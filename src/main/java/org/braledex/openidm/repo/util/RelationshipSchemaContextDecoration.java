package org.braledex.openidm.repo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;

/**
 * Adds to a request's context the {@link RelationshipSchemaContext} that tells the repository which relationship
 * fields of an object type the request's fields ask for.
 */
public final class RelationshipSchemaContextDecoration {

    private RelationshipSchemaContextDecoration() {
    }

    /**
     * Returns the context with a {@link RelationshipSchemaContext} for the fields: a relationship field is asked for
     * when a field names it or names {@code *_ref} or {@code *_ref/*}; it is expanded when a field names one of its
     * sub-fields (such as {@code roles/*} or {@code roles/name}) or {@code *_ref/*}; it is a singleton when the schema
     * does not make it an array.
     *
     * @param context the request's context
     * @param schema the object type's schema; with none, the context is returned as it is
     * @param fields the request's fields
     * @return the context to send the request with
     */
    public static Context addRelationshipSchemaContext(Context context, Schema schema, List<JsonPointer> fields) {
        if (schema == null) {
            return context;
        }
        final List<String> requested = new ArrayList<>();
        final List<String> expanded = new ArrayList<>();
        final List<String> singletons = new ArrayList<>();
        final boolean expandAll = fields.contains(RelationshipUtil.EXPAND_RELATIONSHIPS_ALL_PTR);
        final boolean all = expandAll || fields.contains(SchemaField.FIELD_ALL_RELATIONSHIPS);
        for (Map.Entry<JsonPointer, SchemaField> relationship : schema.getRelationshipSchemaFields().entrySet()) {
            final String name = relationship.getKey().leaf();
            final boolean named = fields.stream().anyMatch(field -> !field.isEmpty() && name.equals(field.get(0)));
            if (all || named) {
                requested.add(name);
            }
            if (expandAll || fields.stream().anyMatch(field -> field.size() > 1 && name.equals(field.get(0)))) {
                expanded.add(name);
            }
            if (!relationship.getValue().isArray()) {
                singletons.add(name);
            }
        }
        return new RelationshipSchemaContext(context, requested, expanded, singletons);
    }
}
