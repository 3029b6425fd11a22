/*
 * Computes the relationship field values of a grantee resource that come from conditional grants.
 * For each relationship field named in the schema state, each configured grantor collection is
 * queried, and a grantor whose stored condition the grantee vertex satisfies yields a conditional
 * relationship. Four public entry points each return a function that fills one fresh JSON array
 * per field: first with direct relationships taken from the invocation or read from storage, then
 * with conditional ones appended by the query handlers. The per-field setters are collected and
 * applied together only at the end, so every condition is evaluated against the vertex as it was
 * passed in. On the update paths a field is rewritten only when the recomputed array differs from
 * the current state.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.JsonValueFunctions;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.condition.Conditions;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Implementation of ConditionalRelationshipGranteeProcessor, see Interface for usage description.
 */
public class ConditionalRelationshipGranteeProcessorImpl implements ConditionalRelationshipGranteeProcessor {

    /**
     * Matches a relationship only when its _refProperties._grantType equals "conditional". Direct
     * relationships never match, which keeps the duplicate checks and lookups below limited to
     * conditional entries.
     */
    private final static Predicate<JsonValue> relationshipIsConditionallyGranted =
            relationship -> "conditional".equals(relationship.get("_refProperties").get("_grantType").asString());
    /**
     * Stateless visitor shared by all instances; it answers whether a grantor's condition filter
     * references any pointer in a given set.
     */
    private static final QueryFilterVisitor<Boolean, Set<JsonPointer>, JsonPointer> dependentFieldsVisitor = new DependentFieldsVisitor();
    private final ResourcePath granteeResourcePath;
    private final ConnectionFactory connectionFactory;
    private final ConditionalRelationshipUtil conditionalRelationshipUtil;
    /**
     * Keyed by the grantee's relationship field name. Each value lists the grantor collections
     * that can grant into that field, together with the name of the grantor property that holds
     * the condition text.
     */
    private final Map<String, Collection<SchemaField.GranteeConditionalAssociationState>> conditionalAssociationSchemaState;

    /**
     * Constructor to create an instance of the processor.
     * @param granteeResourcePath                       resource path of the grantee resource collection
     * @param conditionalAssociationSchemaState         schema extracted state for conditional associations on the grantee resource collection's schema
     * @param connectionFactory                         connection factory instance
     * @param conditionalRelationshipUtil               instance of relationship util
     */
    public ConditionalRelationshipGranteeProcessorImpl(ResourcePath granteeResourcePath,
                                                       Map<String, Collection<SchemaField.GranteeConditionalAssociationState>> conditionalAssociationSchemaState,
                                                       ConnectionFactory connectionFactory,
                                                       ConditionalRelationshipUtil conditionalRelationshipUtil) {
        this.granteeResourcePath = granteeResourcePath;
        this.conditionalAssociationSchemaState = conditionalAssociationSchemaState;
        this.connectionFactory = connectionFactory;
        this.conditionalRelationshipUtil = conditionalRelationshipUtil;
    }

    @Override
    public Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeCreated(ConditionalGrantorContext context) {
        // The returned function runs later against the vertex about to be stored. It throws
        // BadRequestException when the invocation supplies conditional relationships for any
        // configured field.
        return toBeCreatedGranteeVertex -> {
            // Holds one setter per relationship field. None is applied until all fields are
            // computed, so conditions checked for later fields still see the vertex as received.
            FieldSettingFunctionAggregator fieldSettingFunctionAggregator = new FieldSettingFunctionAggregator();
            for (Map.Entry<String, Collection<SchemaField.GranteeConditionalAssociationState>> fieldEntry : conditionalAssociationSchemaState.entrySet()) {
                // Fresh for each field. Direct relationships are added first, and the grantor
                // handlers then append conditional ones to this same array.
                JsonValue relationshipFieldStateAggregator = json(array());
                // Must run before the handlers. It fills the aggregator with the invocation's
                // direct relationships and relies on the aggregator being empty on entry to detect
                // conditional entries.
                processCreateInvocationDirectRelationships(toBeCreatedGranteeVertex, relationshipFieldStateAggregator, fieldEntry.getKey());
                for (SchemaField.GranteeConditionalAssociationState associationFieldState : fieldEntry.getValue()) {
                    QueryResourceHandler conditionalGrantorHandler = conditionalGrantorHandler(context, toBeCreatedGranteeVertex, associationFieldState.getResourceCollection(),
                            associationFieldState.getConditionFieldName(), relationshipFieldStateAggregator);
                    // applyHandler yields a function of a connection. withConnection supplies one
                    // from the factory, and that call is what runs the grantor query through the
                    // handler.
                    withConnection(context.applyHandler(associationFieldState.getResourceCollection(), associationFieldState.getConditionFieldName(), conditionalGrantorHandler));
                }
                // An empty aggregate leaves the field as the invocation gave it, whether absent or
                // an empty list. Otherwise the field is replaced by the direct plus conditional
                // relationships.
                fieldSettingFunctionAggregator.addConsumer(
                        relationshipFieldStateAggregator.asList().isEmpty()
                                ? java.util.function.Function.identity()
                                : activeGranteeFunction(relationshipFieldStateAggregator, fieldEntry.getKey()));
            }
            // Applies the setters in the order the fields were iterated. With no schema state the
            // vertex is returned unchanged.
            return fieldSettingFunctionAggregator.apply(toBeCreatedGranteeVertex);
        };
    }

    @Override
    public Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdated(ConditionalGrantorContext context,
                                                                                                   String granteeId,
                                                                                                   BiConsumer<JsonPointer, Object> relationshipStateConsumer) {
        // Unlike creation, an invocation may carry conditional relationships here. They are not
        // copied into the aggregator, but they still count as current state for the comparison at
        // the end.
        return toBeUpdatedGranteeVertex -> {
            FieldSettingFunctionAggregator fieldSettingFunctionAggregator = new FieldSettingFunctionAggregator();
            for (Map.Entry<String, Collection<SchemaField.GranteeConditionalAssociationState>> fieldEntry : conditionalAssociationSchemaState.entrySet()) {
                JsonValue relationshipFieldStateAggregator = json(array());
                // Yields the state used for the comparison: the invocation's list if one was
                // given, otherwise the stored relationships, which are also reported to
                // relationshipStateConsumer.
                final JsonValue currentRelationshipState = processInvocationOrExistingRelationships(context, granteeId, toBeUpdatedGranteeVertex,
                        relationshipFieldStateAggregator, fieldEntry.getKey(), relationshipStateConsumer
                );
                for (SchemaField.GranteeConditionalAssociationState associationFieldState : fieldEntry.getValue()) {
                    QueryResourceHandler conditionalGrantorHandler = conditionalGrantorHandler(context, toBeUpdatedGranteeVertex, associationFieldState.getResourceCollection(),
                            associationFieldState.getConditionFieldName(), relationshipFieldStateAggregator);
                    // This handler ignores the current state and re-derives every conditional
                    // grant from the grantor conditions. A grant whose condition no longer holds
                    // is therefore dropped from the new array.
                    withConnection(context.applyHandler(associationFieldState.getResourceCollection(), associationFieldState.getConditionFieldName(), conditionalGrantorHandler));
                }
                // The field write is skipped when RelationshipEqualityHash finds the recomputed
                // array equal to the current state, so an unchanged field is left untouched.
                fieldSettingFunctionAggregator.addConsumer(consumerStateForUpdate(currentRelationshipState, relationshipFieldStateAggregator, fieldEntry.getKey()));
            }
            return fieldSettingFunctionAggregator.apply(toBeUpdatedGranteeVertex);
        };
    }

    @Override
    public Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdatedOnSignalReceipt(Context context,
                                                                                                                  String granteeId,
                                                                                                                  Set<JsonPointer> propertiesToMatch,
                                                                                                                  BiConsumer<JsonPointer, Object> relationshipStateConsumer) {
        // Same flow as the plain update, except that stored grants can be kept without
        // re-evaluating their condition when the changed properties cannot affect it.
        return toBeUpdatedGranteeVertex -> {
            FieldSettingFunctionAggregator fieldSettingFunctionAggregator = new FieldSettingFunctionAggregator();
            for (Map.Entry<String, Collection<SchemaField.GranteeConditionalAssociationState>> fieldEntry : conditionalAssociationSchemaState.entrySet()) {
                JsonValue relationshipFieldStateAggregator = json(array());
                final JsonValue currentRelationshipState = processInvocationOrExistingRelationships(context, granteeId, toBeUpdatedGranteeVertex,
                        relationshipFieldStateAggregator, fieldEntry.getKey(), relationshipStateConsumer
                );
                for (SchemaField.GranteeConditionalAssociationState associationFieldState : fieldEntry.getValue()) {
                    // A stored grant survives either when its grantor's condition mentions none of
                    // propertiesToMatch, or when the grantee still satisfies that condition.
                    Predicate<ResourceResponse> grantorDoesNotDependOnProperties =
                            grantorDoesNotDependOnProperties(associationFieldState.getConditionFieldName(), propertiesToMatch);
                    Predicate<ResourceResponse> granteeSatisfiesGrantorCondition =
                            granteeSatisfiesGrantorCondition(context, associationFieldState.getConditionFieldName(), toBeUpdatedGranteeVertex);
                    // This handler variant also refuses to create a new grant to the resource the
                    // signal came from; see
                    // grantorIdDoesNotMatchResourceIdReferredToByNotifyingRelationship.
                    QueryResourceHandler conditionalGrantorHandler = signalReceiptConditionalGrantorHandler(context,
                            associationFieldState.getResourceCollection(), relationshipFieldStateAggregator, currentRelationshipState,
                            grantorDoesNotDependOnProperties, granteeSatisfiesGrantorCondition);
                    // The plain Context is narrowed to ConditionalGrantorContext here, so callers
                    // must pass a context chain that contains one.
                    withConnection(context.asContext(ConditionalGrantorContext.class).applyHandler(associationFieldState.getResourceCollection(),
                            associationFieldState.getConditionFieldName(), conditionalGrantorHandler));
                }
                // Compared against the stored or invocation state, so a signal that changes no
                // grant leaves the field as it was.
                fieldSettingFunctionAggregator.addConsumer(consumerStateForUpdate(currentRelationshipState, relationshipFieldStateAggregator, fieldEntry.getKey()));
            }
            return fieldSettingFunctionAggregator.apply(toBeUpdatedGranteeVertex);
        };
    }

    @Override
    public Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdatedInProcessing(ConditionalGrantorContext context,
                                                                                                              Set<JsonPointer> propertiesToMatch) {
        // Works only from the vertex itself. No stored relationships are read, and no relationship
        // state is reported to a consumer.
        return granteeVertex -> {
            FieldSettingFunctionAggregator fieldSettingFunctionAggregator = new FieldSettingFunctionAggregator();
            for (Map.Entry<String, Collection<SchemaField.GranteeConditionalAssociationState>> fieldEntry : conditionalAssociationSchemaState.entrySet()) {
                JsonValue relationshipFieldStateAggregatorList = json(array());
                // Returns the field value as given, or an empty array when the field is absent, so
                // a missing field compares as empty.
                JsonValue currentRelationshipState = processInvocationDirectRelationships(granteeVertex, relationshipFieldStateAggregatorList, fieldEntry.getKey());
                for (SchemaField.GranteeConditionalAssociationState associationFieldState : fieldEntry.getValue()) {
                    Predicate<ResourceResponse> grantorDoesNotDependOnProperties =
                            grantorDoesNotDependOnProperties(associationFieldState.getConditionFieldName(), propertiesToMatch);
                    Predicate<ResourceResponse> granteeSatisfiesGrantorCondition =
                            granteeSatisfiesGrantorCondition(context, associationFieldState.getConditionFieldName(), granteeVertex);
                    // Uses the same retention rule as the signal path, but without the
                    // origin-resource exclusion.
                    QueryResourceHandler conditionalGrantorHandler = inProcessingConditionalGrantorHandler(
                            associationFieldState.getResourceCollection(), relationshipFieldStateAggregatorList, currentRelationshipState,
                            grantorDoesNotDependOnProperties, granteeSatisfiesGrantorCondition);
                    withConnection(context.applyHandler(associationFieldState.getResourceCollection(), associationFieldState.getConditionFieldName(), conditionalGrantorHandler));
                }
                // With an absent field and no matching grantors, both sides are empty arrays and
                // the field stays absent.
                fieldSettingFunctionAggregator.addConsumer(consumerStateForUpdate(currentRelationshipState, relationshipFieldStateAggregatorList, fieldEntry.getKey()));
            }
            return fieldSettingFunctionAggregator.apply(granteeVertex);
        };
    }

    /**
     * Each call takes a connection from the factory and hands it to the function. The function's
     * result, or its ResourceException, is passed straight back to the caller.
     */
    private <S> S withConnection(Function<Connection, S, ResourceException> function) throws ResourceException {
        return function.apply(connectionFactory.getConnection());
    }

    /**
     * Negated form used by the update handlers to keep grants whose conditions the changed
     * properties cannot affect.
     */
    private static Predicate<ResourceResponse> grantorDoesNotDependOnProperties(String conditionalFieldName, Set<JsonPointer> properties) {
        return grantorDependsOnProperties(conditionalFieldName, properties).negate();
    }

    /**
     * Parses the grantor's condition field as a query filter and walks it with the shared visitor.
     * Example: condition /department eq "sales" gives true for properties {/department} and false
     * for {/title}. It is static and package-visible, so it needs no instance state.
     */
    static Predicate<ResourceResponse> grantorDependsOnProperties(String conditionalFieldName, Set<JsonPointer> properties) {
        return grantor -> grantor.getContent().get(conditionalFieldName).as(JsonValueFunctions.queryFilter()).accept(dependentFieldsVisitor, properties);
    }

    /**
     * Replaces the named field with the aggregated array. The value returned by put becomes the
     * input of the next setter in the chain.
     */
    private java.util.function.Function<JsonValue, JsonValue> activeGranteeFunction(JsonValue relationshipFieldStateAggregator, String granteeRelationshipField) {
        return granteeVertex -> granteeVertex.put(granteeRelationshipField, relationshipFieldStateAggregator);
    }

    private java.util.function.Function<JsonValue, JsonValue> consumerStateForUpdate(JsonValue currentRelationshipState,
                                                                                     JsonValue relationshipFieldStateAggregator,
                                                                                     String granteeRelationshipField) {
        // The equality check decides between leaving the vertex alone and writing the recomputed
        // array, so an unchanged field gives an identity step.
        if (RelationshipEqualityHash.relationshipFieldStateEqual(currentRelationshipState, relationshipFieldStateAggregator)) {
            return java.util.function.Function.identity();
        }
        else {
            return activeGranteeFunction(relationshipFieldStateAggregator, granteeRelationshipField);
        }
    }

    private JsonValue processInvocationOrExistingRelationships(Context context,
                                                               String granteeId,
                                                               JsonValue toBeUpdatedGrantee,
                                                               JsonValue relationshipAggregator,
                                                               String granteeRelationshipField,
                                                               BiConsumer<JsonPointer, Object> relationshipStateConsumer)
            throws ResourceException {
        JsonValue currentRelationshipState = toBeUpdatedGrantee.get(granteeRelationshipField);
        // An explicit list in the invocation takes precedence over storage. Only its direct
        // entries go into the aggregator, while the full list, including conditional entries,
        // becomes the current state.
        if (currentRelationshipState.isList()) {
            //If invocation has explicitly specified relationships set the currentRelationshipState as invocation
            //and aggregate the earlier current direct relationships as well in the invocation result.
            aggregateDirectRelationships(relationshipAggregator, currentRelationshipState);
            return currentRelationshipState;
        }
        // Collects everything found in storage for this field; it serves both as the current state
        // and as the value reported to the consumer.
        JsonValue currentRelationships = json(array());
        // Queries the stored relationships of this grantee field over a connection from the
        // factory. Results from the first handler go to both the current state and the aggregator;
        // results from the second go only to the current state.
        conditionalRelationshipUtil.findDirectAndConditionalRelationshipsForResource(connectionFactory.getConnection(), context,
                granteeResourcePath.toString(),
                granteeId,
                granteeRelationshipField,
                resource -> {
                    currentRelationships.add(resource.getContent().asMap());
                    // Returns the result of List.add as the handler's flag for continuing the
                    // query.
                    return relationshipAggregator.asList().add(resource.getContent().asMap());
                },
                resource -> {
                    currentRelationships.add(resource.getContent().asMap());
                    // Returns true so the query keeps delivering the remaining relationships.
                    return true;
                });
        // Nothing is reported when storage holds no relationships for the field.
        if (!currentRelationships.asList().isEmpty()) {
            relationshipStateConsumer.accept(ptr(granteeRelationshipField), currentRelationships);
        }
        return currentRelationships;
    }

    /**
     * Handler used on create and on plain update. It appends a new conditional grant for each
     * grantor whose condition the grantee satisfies, unless the aggregator already holds a
     * conditional grant to that grantor.
     */
    QueryResourceHandler conditionalGrantorHandler(Context context,
                                                   JsonValue granteeVertex,
                                                   ResourcePath grantorResourcePath,
                                                   String grantorConditionField,
                                                   JsonValue relationshipAggregator) {
        return grantorResource -> {
            // The duplicate check comes first in the and() chain, so the condition is only
            // evaluated for grantors that are not already granted.
            if (grantorNotPresentInAggregatedRelationships(relationshipAggregator)
                    .and(granteeSatisfiesGrantorCondition(context, grantorConditionField, granteeVertex)).test(grantorResource)) {
                relationshipAggregator.add(newRelationshipToGrantor(grantorResourcePath, grantorResource.getId()));
            }
            // Always returns true, so the query keeps delivering grantors even when one is
            // skipped.
            return true;
        };
    }

    private QueryResourceHandler inProcessingConditionalGrantorHandler(ResourcePath grantorResourcePath,
                                                                       JsonValue relationshipAggregator,
                                                                       JsonValue currentRelationshipState,
                                                                       Predicate<ResourceResponse> grantorDoesNotDependOnProperties,
                                                                       Predicate<ResourceResponse> granteeSatisfiesGrantorCondition) {

        // Existing grants are looked up only among the conditional entries of the current state,
        // so a direct relationship to the same grantor does not count.
        return grantorResource -> {
            //If the grantor is already granted in the current relationship state ,check if it needs to included in the
            //new set of transactional relationships to retain the relationship.
            grantorFoundInCurrentRelationships(grantorResource.getContent(), currentRelationshipState).ifPresentOrElse(relationshipState -> {
                //Retain the already granted grantor relationship if either:
                //1. The relationship does not depend on properties which are to be updated.
                //2. The grantor relationship satisfies the grantor's condition in the transactional state.
                if (grantorDoesNotDependOnProperties.or(granteeSatisfiesGrantorCondition).test(grantorResource)) {
                    // The stored relationship object is reused as it is, keeping whatever
                    // properties it already had, rather than being replaced by a freshly built
                    // one.
                    relationshipAggregator.add(relationshipState);
                }
            }, () -> {
                //If not present in old relationships check if we have a transactional relationship to be retained.
                if (grantorNotPresentInAggregatedRelationships(relationshipAggregator).and(granteeSatisfiesGrantorCondition).test(grantorResource)) {
                    // When there is no stored grant to this grantor, one is created only if the
                    // grantee now satisfies the condition and no conditional grant to it is
                    // already aggregated.
                    relationshipAggregator.add(newRelationshipToGrantor(grantorResourcePath, grantorResource.getId()));
                }
            });
            return true;
        };
    }

    private QueryResourceHandler signalReceiptConditionalGrantorHandler(Context context,
                                                                        ResourcePath grantorResourcePath,
                                                                        JsonValue relationshipAggregator,
                                                                        JsonValue currentRelationshipState,
                                                                        Predicate<ResourceResponse> grantorDoesNotDependOnProperties,
                                                                        Predicate<ResourceResponse> granteeSatisfiesGrantorCondition) {

        // Uses the same retention rule as the in-processing handler. The difference is in the
        // new-grant branch, which also skips the grantor whose id equals the origin resource id
        // carried by the context.
        return grantorResource -> {
            //If the grantor is already granted in the current relationship state ,check if it needs to included in the
            //new set of transactional relationships to retain the relationship.
            grantorFoundInCurrentRelationships(grantorResource.getContent(), currentRelationshipState).ifPresentOrElse(relationshipState -> {
                //Retain the already granted grantor relationship if either:
                //1. The relationship does not depend on properties which are to be updated.
                //2. The grantor relationship satisfies the grantor's condition in the transactional state.
                if (grantorDoesNotDependOnProperties.or(granteeSatisfiesGrantorCondition).test(grantorResource)) {
                    relationshipAggregator.add(relationshipState);
                }
            }, () -> {
                //If not present in old relationships check if we have a transactional relationship to be retained.
                if (grantorIdDoesNotMatchResourceIdReferredToByNotifyingRelationship(context)
                        .and(grantorNotPresentInAggregatedRelationships(relationshipAggregator)).and(granteeSatisfiesGrantorCondition).test(grantorResource)) {
                    relationshipAggregator.add(newRelationshipToGrantor(grantorResourcePath, grantorResource.getId()));
                }
            });
            return true;
        };
    }

    /**
     * Looks for an EdgeTraversalContext first and falls back to an OriginResourceContext; with
     * neither in the chain the predicate is true. Example: origin id "r1" rejects grantor "r1" and
     * accepts grantor "r2".
     */
    private Predicate<ResourceResponse> grantorIdDoesNotMatchResourceIdReferredToByNotifyingRelationship(Context context) {
        return grantorResource -> {
            String grantorId = grantorResource.getId();
            return context.as(EdgeTraversalContext.class).map(edgeTraversalContext -> !grantorId.equals(edgeTraversalContext.getOriginResourceId()))
                    .or(() -> context.as(OriginResourceContext.class).map(originResourceContext -> !grantorId.equals(originResourceContext.getOriginResourceId()))).orElse(true);
        };
    }

    /**
     * Example: path managed/role and id r1 give _ref "managed/role/r1", _refResourceId "r1",
     * _refResourceCollection "managed/role", and grant type conditional.
     */
    private JsonValue newRelationshipToGrantor(ResourcePath grantorResourcePath, String grantorId) {
        return json(object(
                field("_ref", grantorResourcePath.child(grantorId).toString()),
                field("_refResourceId", grantorId),
                field("_refResourceCollection", grantorResourcePath.toString()),
                field("_refProperties", object(
                        field("_grantType", "conditional")))
        ));
    }

    /**
     * True when no conditional entry in the aggregator points at this grantor. Direct entries to
     * the same grantor do not block a conditional one.
     */
    private Predicate<ResourceResponse> grantorNotPresentInAggregatedRelationships(JsonValue aggregatedRelationshipsList) {
        return grantorResource -> aggregatedRelationshipsList.stream()
                .noneMatch(hasRelationshipToGrantor(grantorResource.getContent()).and(relationshipIsConditionallyGranted));
    }

    /**
     * Returns the first conditional entry in the current state that points at the grantor, or
     * empty if there is none; any later matches are ignored.
     */
    private Optional<JsonValue> grantorFoundInCurrentRelationships(JsonValue grantor, JsonValue currentRelationships) {
        return currentRelationships.stream()
                .filter(hasRelationshipToGrantor(grantor).and(relationshipIsConditionallyGranted))
                .findFirst();
    }

    private Predicate<JsonValue> hasRelationshipToGrantor(JsonValue grantor) {
        // Compares the referred id with the grantor's _id only; the collection is not part of the
        // comparison.
        return relationship -> getResourceIdReferredToByRelationship(relationship).equals(grantor.get("_id").asString());
    }

    private String getResourceIdReferredToByRelationship(JsonValue relationship) {
        // Prefers _refResourceId when it is a string. Otherwise it parses _ref as a resource path
        // and takes its last element, so "managed/role/r1" gives "r1".
        return relationship.get("_refResourceId").isString()
                ? relationship.get("_refResourceId").asString()
                : relationship.get("_ref").as(JsonValueFunctions.resourcePath()).leaf();
    }

    private Predicate<ResourceResponse> granteeSatisfiesGrantorCondition(Context context, String grantorConditionField, JsonValue grantee) {
        // Builds a condition from the grantor's condition text with the "managed:relationship"
        // label and evaluates it against the grantee vertex passed in. On update paths that is the
        // vertex being written, not the stored one.
        return grantorResource -> Conditions.newCondition(grantorResource.getContent().get(grantorConditionField).required().asString(), "managed:relationship")
                .evaluate(grantee, context);
    }

    private void processCreateInvocationDirectRelationships(JsonValue grantee,
                                                            JsonValue relationshipAggregator,
                                                            String granteeRelationshipField) throws BadRequestException {
        JsonValue currentRelationshipState = grantee.get(granteeRelationshipField);
        // An absent or non-list field skips the check entirely, so a create without this field is
        // accepted.
        if (currentRelationshipState.isList()) {
            //A created grantee may only specify direct relationships; any conditional ones in the invocation are rejected.
            int previousSize = currentRelationshipState.size();
            aggregateDirectRelationships(relationshipAggregator, currentRelationshipState);
            // Example: an invocation list of three entries, one of them conditional, adds two
            // entries to the empty aggregator, so 3 differs from 2 and the create is rejected.
            if (previousSize != relationshipAggregator.asList().size()) {
                throw new BadRequestException("Instances of " + granteeResourcePath.toString() + " cannot be created with " +
                        granteeRelationshipField + " state which specified conditional relationships.");
            }
        }
    }

    private JsonValue processInvocationDirectRelationships(JsonValue grantee, JsonValue relationshipAggregator, String granteeRelationshipField) {
        JsonValue currentRelationshipState = grantee.get(granteeRelationshipField);
        if (currentRelationshipState.isList()) {
            //If invocation has explicitly specified relationships set the currentRelationshipState as invocation
            //and aggregate the earlier current direct relationships as well in the invocation result.
            aggregateDirectRelationships(relationshipAggregator, currentRelationshipState);
        }
        // Returns an empty array instead of a null value, so the handlers and the equality check
        // always receive a list to work with.
        return currentRelationshipState.isNotNull() ? currentRelationshipState : json(array());
    }

    private void aggregateDirectRelationships(JsonValue relationshipAggregator, JsonValue currentRelationshipState) {
        // Keeps only the entries that isRelationshipDirect accepts and appends them as maps, in
        // their original order.
        relationshipAggregator.asList().addAll(currentRelationshipState
                .stream()
                .filter(conditionalRelationshipUtil::isRelationshipDirect)
                .map(JsonValue::asMap)
                .collect(Collectors.toList())
        );
    }

    private final static class FieldSettingFunctionAggregator implements java.util.function.Function<JsonValue, JsonValue> {

        /**
         * The LinkedList keeps insertion order, which fixes the order in which field setters are
         * applied.
         */
        private final List<java.util.function.Function<JsonValue, JsonValue>> aggregatedFunctions = new LinkedList<>();

        private void addConsumer(java.util.function.Function<JsonValue, JsonValue> consumerForField) {
            aggregatedFunctions.add(consumerForField);
        }

        @Override
        public JsonValue apply(JsonValue grantee) {
            // Chains the setters with andThen, starting from identity, so each setter's output is
            // the next one's input. An empty list returns the grantee unchanged.
            return aggregatedFunctions.stream()
                    .reduce(java.util.function.Function.identity(), java.util.function.Function::andThen)
                    .apply(grantee);
        }
    }

    /**
     * {@link QueryFilterVisitor} implementation which checks if a filter uses one or more of the fields provided.
     */
    private final static class DependentFieldsVisitor implements QueryFilterVisitor<Boolean, Set<JsonPointer>, JsonPointer> {

        /**
         * Returns true as soon as any part of the filter names a pointer in the set.
         */
        @Override
        public Boolean visitAndFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
            // And and or are treated alike: dependence on any sub-filter counts, whatever the
            // logical operator.
            for (QueryFilter<JsonPointer> subFilter : subFilters) {
                if (subFilter.accept(this, fields)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Boolean visitBooleanLiteralFilter(Set<JsonPointer> fields, boolean value) {
            // A literal true or false filter mentions no field, so it never depends on the given
            // properties.
            return false;
        }

        @Override
        public Boolean visitContainsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            // Leaf filters test only their field pointer against the set with Set.contains; the
            // asserted value plays no part.
            return fields.contains(field);
        }

        @Override
        public Boolean visitEqualsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitExtendedMatchFilter(Set<JsonPointer> fields, JsonPointer field, String operator, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitGreaterThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitGreaterThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitLessThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitLessThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitNotFilter(Set<JsonPointer> fields, QueryFilter<JsonPointer> subFilter) {
            // Negation does not change which fields a filter reads, so the sub-filter's answer is
            // returned unchanged.
            return subFilter.accept(this, fields);
        }

        @Override
        public Boolean visitOrFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
            // As with and, a single dependent branch makes the whole or filter dependent.
            for (QueryFilter<JsonPointer> subFilter : subFilters) {
                if (subFilter.accept(this, fields)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Boolean visitPresentFilter(Set<JsonPointer> fields, JsonPointer field) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitStartsWithFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return fields.contains(field);
        }

        @Override
        public Boolean visitComplexFilter(Set<JsonPointer> value, JsonPointer field, QueryFilter<JsonPointer> complexSubFilter) {
            // Only the complex filter's own field is tested; its nested sub-filter is not visited.
            return value.contains(field);
        }
    }
}
