package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Tells direct relationships from conditionally granted ones ({@code _refProperties._grantType} is
 * {@code conditional}), finds both kinds of an object's relationship field, and builds the grantor processor of
 * an object type.
 */
public class ConditionalRelationshipUtil {

    /**
     * Read from and written to _refProperties of each relationship value.
     */
    static final String GRANT_TYPE = "_grantType";
    static final String CONDITIONAL = "conditional";

    /**
     * Returns the grantor processor of the object type: one that does nothing when its schema names no
     * conditional grantees.
     *
     * @param schema the object type's schema
     * @param connectionFactory reaches the grantees
     * @param objectPath the object type's path, such as {@code internal/role}
     * @return the processor
     */
    public static ConditionalRelationshipGrantorProcessor conditionalRelationshipGrantorProcessor(Schema schema,
            IDMConnectionFactory connectionFactory, ResourcePath objectPath) {
        // Maps each grantor relationship field to the grantee collections it may hold. Each entry
        // is filled in grant.
        final Map<String, Collection<ResourcePath>> grantorState = schema.grantorConditionalAssociationState();
        if (grantorState.isEmpty()) {
            // Nothing to grant, so no connection is ever opened.
            return new ConditionalRelationshipGrantorProcessor() {
                public org.braledex.util.Function<JsonValue, JsonValue, ResourceException>
                        conditionalRelationshipGrantorCreated(Context context) {
                    return value -> value;
                }

                public org.braledex.util.Function<JsonValue, JsonValue, ResourceException>
                        conditionalRelationshipGrantorUpdated(Context context, String id, JsonValue oldValue) {
                    return value -> value;
                }
            };
        }
        final ConditionalRelationshipUtil util = new ConditionalRelationshipUtil();
        final String conditionField = schema.getConditionalFieldName();
        return new ConditionalRelationshipGrantorProcessor() {
            public org.braledex.util.Function<JsonValue, JsonValue, ResourceException>
                    conditionalRelationshipGrantorCreated(Context context) {
                return value -> {
                    // One connection per call, closed by try-with-resources even when grant
                    // throws.
                    try (Connection connection = connectionFactory.getConnection()) {
                        return util.grant(connection, context, objectPath, null, value, conditionField,
                                grantorState);
                    }
                };
            }

            public org.braledex.util.Function<JsonValue, JsonValue, ResourceException>
                    conditionalRelationshipGrantorUpdated(Context context, String id, JsonValue oldValue) {
                return value -> {
                    // Conditions are compared as plain objects. An unchanged condition keeps the
                    // value as given, and grantees that changed meanwhile are not re-matched here.
                    if (Objects.equals(value.get(conditionField).getObject(),
                            oldValue.get(conditionField).getObject())) {
                        return value;
                    }
                    try (Connection connection = connectionFactory.getConnection()) {
                        return util.grant(connection, context, objectPath, id, value, conditionField,
                                grantorState);
                    }
                };
            }
        };
    }

    /**
     * Sets each grantor field of the value to its direct relationships plus one conditional relationship to each
     * grantee that meets the value's condition.
     */
    private JsonValue grant(Connection connection, Context context, ResourcePath objectPath, String id,
            JsonValue value, String conditionField, Map<String, Collection<ResourcePath>> grantorState)
            throws ResourceException {
        final JsonValue condition = value.get(conditionField);
        // A missing or non-string condition matches no grantee, so each field keeps only its
        // direct relationships.
        final QueryFilter<org.braledex.json.JsonPointer> filter = condition.isString()
                ? QueryFilters.parse(condition.asString()) : QueryFilter.alwaysFalse();
        for (Map.Entry<String, Collection<ResourcePath>> entry : grantorState.entrySet()) {
            final JsonValue relationships = json(array());
            final JsonValue given = value.get(entry.getKey());
            // Conditional entries in the incoming list are dropped and computed again below. Only
            // the direct ones are kept.
            if (given.isList()) {
                given.stream().filter(this::isRelationshipDirect).forEach(r -> relationships.add(r.getObject()));
            } else if (id != null) {
                findDirectAndConditionalRelationshipsForResource(connection, context, objectPath.toString(), id,
                        entry.getKey(), r -> relationships.add(r.getContent().getObject()) != null, r -> true);
            }
            // Only _id is requested, since each grantee becomes a reference of the form
            // collection/id.
            for (ResourcePath granteeCollection : entry.getValue()) {
                connection.query(context, Requests.newQueryRequest(granteeCollection).setQueryFilter(filter)
                        .addField("_id"), grantee -> relationships.add(object(
                                field("_ref", granteeCollection.child(grantee.getId()).toString()),
                                field("_refProperties", object(field(GRANT_TYPE, CONDITIONAL))))) != null);
            }
            // Replaces the whole field: direct relationships first, then conditional ones in the
            // order of the collections.
            value.put(entry.getKey(), relationships.getObject());
        }
        return value;
    }

    /**
     * @param relationship a relationship value
     * @return whether it was given directly rather than granted by a condition
     */
    public boolean isRelationshipDirect(JsonValue relationship) {
        // The constant comes first, so a missing grant type counts as direct rather than failing.
        return !CONDITIONAL.equals(relationship.get("_refProperties").get(GRANT_TYPE).asString());
    }

    /**
     * Hands the relationships of an object's field to one handler or the other, as each is direct or
     * conditional.
     */
    public void findDirectAndConditionalRelationshipsForResource(Connection connection, Context context,
            String resourceCollection, String resourceId, String relationshipField, QueryResourceHandler direct,
            QueryResourceHandler conditional) throws ResourceException {
        // The alwaysTrue filter lists every relationship in the field. Each handler's result
        // decides whether the query continues.
        connection.query(context, Requests.newQueryRequest(
                        ResourcePath.valueOf(resourceCollection).child(resourceId).child(relationshipField))
                        .setQueryFilter(QueryFilter.alwaysTrue()),
                relationship -> isRelationshipDirect(relationship.getContent())
                        ? direct.handleResource(relationship)
                        : conditional.handleResource(relationship));
    }
}
