package org.braledex.openidm.relationship;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.DateUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Predicate Factory for {@link Predicate}s which are responsible for determining if the temporal constraints for relationship
 * fields (edges) and vertexes is in effect.
 */
@Component(name = TemporalConstraintsPredicateFactory.NAME, service = { TemporalConstraintsPredicateFactory.class})
public class TemporalConstraintsPredicateFactory {
    /** The class name. */
    public static final String NAME =
        "org.braledex.openidm.relationship.temporalconstraintspredicatefactory";

    private final SchemaService schemaService;

    // A missing field, a non-list value or an empty list counts as "no constraints", so the value
    // is treated as in effect rather than filtered out.
    private static final Predicate<JsonValue> constraintNotAListOrIsEmpty =
        Predicate.not(JsonValue::isList).or(constraints -> constraints.asList().isEmpty());

    @Activate
    public TemporalConstraintsPredicateFactory(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    /**
     * Produces a {@link Predicate} which considers the edge and the vertex on the other edge of the specified relationship
     * field against the temporal constraints currently in effect. If the temporal constraints are not in effect, or are
     * no longer in effect, then this will filter out {@link ResourceResponse}s passed into it, otherwise letting them
     * through. These ResponseResources should be edges though vertexes for the relationship field specified.
     * @param originResourceCollection The collection of the relationship's origin vertex
     * @param fieldState The state of the relationship field
     */
    Predicate<ResourceResponse> predicateForRelationshipField(ResourcePath originResourceCollection,
        VirtualPropertyRelationshipFieldState fieldState) {
        return edgeAndReferredToVertexPredicate(originResourceCollection, fieldState.getRelationshipFieldName());
    }

    /**
     * Produces a {@link BiPredicate} which considers the vertex identified by the provides {@link ResourceResponse} against
     * the state of the temporal constraints for that vertexes state.
     * If the temporal constraints are not in effect or no longer in effect, it will return false. Otherwise it will
     * return true.
     */
    BiPredicate<ResourcePath, ResourceResponse> predicateForPrimordialRelationshipField() {
        return primordialVertexPredicate();
    }

    private Predicate<ResourceResponse> edgeAndReferredToVertexPredicate(ResourcePath originResourceCollection,
        JsonPointer relationshipField) {
        return edgePredicate(originResourceCollection, relationshipField)
            .and(vertexPredicate());
    }

    private Predicate<ResourceResponse> edgePredicate(ResourcePath originResourceCollection,
        JsonPointer relationshipField) {
        // The decision is made once, when the predicate is built, from the origin collection's
        // schema. If enforcement is off for this field, every edge passes without its content
        // being read.
        return temporalConstraintsEnforcedOnRelationshipField(originResourceCollection, relationshipField)
            ? response -> edgeTemporalConstraintInEffect(response.getContent())
            : response -> true;
    }

    // Only the first entry of the edge's temporalConstraints list is checked; any later entries
    // are ignored. If there is no "_refProperties" or no "temporalConstraints", the edge is
    // treated as in effect.
    static boolean edgeTemporalConstraintInEffect(JsonValue edgeState) {
        return constraintNotAListOrIsEmpty
            .or(constraints -> nowInDuration(constraints.get(0)))
            .test(edgeState.get("_refProperties").get("temporalConstraints"));
    }

    private Predicate<ResourceResponse> vertexPredicate() {
        return edgeResponse -> {
            // The edge must carry "_refResourceCollection"; required() throws if it is absent, so
            // the query must have returned that field.
            ResourcePath resourceCollection = ResourcePath.resourcePath(edgeResponse.getContent()
                .get("_refResourceCollection").required().asString());
            // If the referred-to collection has no schema, or its schema names no temporal
            // constraint field, the vertex passes.
            return vertexTemporalConstraintsField(resourceCollection)
                .map(vertexTemporalConstraintsInEffect(edgeResponse.getContent()))
                .orElse(true);
        };
    }

    private BiPredicate<ResourcePath, ResourceResponse> primordialVertexPredicate() {
        return (refResourceCollection, vertexResponse) ->
            vertexTemporalConstraintsField(refResourceCollection)
                .map(vertexTemporalConstraintsInEffect(vertexResponse.getContent()))
                .orElse(true);
    }

     // Empty when the collection has no schema or the schema defines no temporal constraint field
     // name.
     private Optional<String> vertexTemporalConstraintsField(ResourcePath resourceCollection) {
         return schemaService
             .getSchema(resourceCollection)
             .flatMap(Schema::temporalConstraintFieldName);
    }

    private boolean temporalConstraintsEnforcedOnRelationshipField(ResourcePath resourceCollection,
        JsonPointer relationshipField) {
        // This is false unless the schema exists, lists the field as a relationship field and
        // marks grant temporal constraints as enforced.
        return schemaService.getSchema(resourceCollection)
            .map(Schema::getRelationshipSchemaFields)
            .map(relationshipFields -> relationshipFields.get(relationshipField))
            .map(SchemaField::isRelationshipGrantTemporalConstraintsEnforced)
            .orElse(false);
    }

    // A vertex is in effect if it has no usable constraint list, or if any one of its constraints
    // covers the current time. This differs from edges, which check only the first entry.
    private Function<String, Boolean> vertexTemporalConstraintsInEffect(JsonValue relationshipEndpointQueryState) {
         return tempConstraintFieldName -> constraintNotAListOrIsEmpty.or(
            constraints -> constraints.stream().anyMatch(TemporalConstraintsPredicateFactory::nowInDuration))
                  .test(relationshipEndpointQueryState.get(tempConstraintFieldName));
    }

    // If the "duration" is missing or not a string, the conversion throws JsonValueException, and
    // the constraint then counts as not in effect.
    private static boolean nowInDuration(JsonValue tempConstraintObject) {
        try {
            return DateUtil.getDateUtil()
                .isNowWithinInterval(tempConstraintObject.get("duration").asString());
        } catch (JsonValueException e) {
            return false;
        }
    }
}
