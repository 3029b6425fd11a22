/*
 * Decides, for one managed identity linked to one system account, whether out-of-band changes on
 * the account are a conflict, a change to pull back into the managed object, or nothing to act on.
 * assessChangeSensitiveSituation gathers the last-known and intended states and builds the set of
 * fields to check. For each field it fetches the direct relationship edges, then sends the field
 * to either an account-attribute assessment or a non-account-reference assessment. Those
 * assessments weigh removals against override assignments, role-granted assignments and assignment
 * weights. The decrypted managed object is shared state: relationship query results are stored on
 * it, so later lookups for the same relationship property reuse the first result.
 */
package org.braledex.openidm.sync;

import static java.util.function.Predicate.not;
import static org.braledex.openidm.sync.BaseAssignmentProcessor.assignmentMatchesLinkQualifier;
import static org.braledex.openidm.sync.EffectiveAssignmentProcessor.assignmentBelongsToMapping;
import static org.braledex.openidm.sync.Situation.CONFIRMED;
import static org.braledex.openidm.sync.Situation.SOURCE_TARGET_CONFLICT;
import static org.braledex.openidm.sync.Situation.TARGET_CHANGED;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.sync.ChangeDetectionFactory.MappingDirection;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for running change detection on managed identity synchronization executions.
 *
 */
public class ChangeDetectionImpl implements ChangeDetection {

    private static final Logger logger = LoggerFactory.getLogger(ChangeDetectionImpl.class);
    /**
     * Empty-string value returned as the filtered current state of a single-valued reference field
     * that has no usable value.
     */
    private static final JsonValue EMPTY_JSON_VALUE_STRING = JsonValue.json("");
    /**
     * Provisioner property flags passed to provisionerPropertiesToIgnore; account attributes
     * carrying them are left out of the fields compared.
     */
    private static final List<String> provisionerFlagsToIgnore =
            List.of("NOT_READABLE", "NOT_UPDATEABLE", "NOT_RETURNED_BY_DEFAULT");
    static final Predicate<JsonValue> isList = JsonValue::isList;
    private static final Predicate<JsonValue> nonNull = Objects::nonNull;
    /**
     * nonNull is tested first, so isList is never invoked on a null reference when
     * getFilteredCurrentState passes it a possibly-null state value.
     */
    private static final Predicate<JsonValue> nonNullList = nonNull.and(isList);
    private final Context context;
    private final IDMConnectionFactory connectionFactory;
    private final ChangeDetectionStateProvider changeDetectionStateProvider;
    private final NonAccountReferenceInfoProvider nonAccountReferenceInfoProvider;
    private final ObjectMapping systemAccountMapping;
    private final ObjectMapping managedIdentityMapping;
    private final ProvisionerConfigProvider provisionerConfigProvider;
    /**
     * Holds the decrypted managed object; retrieveRelationshipReferences writes query results into
     * it, so its content grows during an assessment.
     */
    private final JsonValue managedIdentityObject;
    /**
     * Current state of the linked account, used without decryption; it is the third state compared
     * for each field.
     */
    private final JsonValue systemAccountObject;
    private final String linkQualifier;
    /**
     * Property on the managed object under which getLastSyncAssignments reads per-mapping
     * last-sync data.
     */
    private final String lastSyncField;
    /**
     * Name read both inside the last-sync data and directly on the managed object, where it holds
     * the current effective assignments.
     */
    private final String effectiveAssignmentsField;
    private final ChangeDetectionFactory.MappingDirection mappingDirection;
    static final String ASSIGNMENT_TYPE_FIELD = "type";
    /**
     * Type value that marks an assignment as an override; only overrides that are also directly
     * referenced are used.
     */
    static final String ASSIGNMENT_TYPE_OVERRIDE = "__OVERRIDE__";
    static final String ASSIGNMENTS = "assignments";
    /**
     * Fallback relationship property for fields that have no reference-typed property mapping.
     */
    static final JsonPointer ASSIGNMENTS_PTR = JsonPointer.ptr(ASSIGNMENTS);
    /**
     * Checked before isTypeOverride in getOverrideAssignment, so the type comparison only runs on
     * assignments that define a type.
     */
    private static final Predicate<JsonValue> assignmentHasTypeDefined =
            assignment -> assignment.isDefined(ASSIGNMENT_TYPE_FIELD);
    private static final Predicate<JsonValue> isTypeOverride =
            assignment -> assignment.get(ASSIGNMENT_TYPE_FIELD).asString().equals(
                    ASSIGNMENT_TYPE_OVERRIDE);

    /**
     * Decrypts the managed object once, so every later comparison sees plain values; a
     * JsonException from decryption surfaces as SynchronizationException. Only the two field names
     * are kept from lastSyncConfig.
     */
    public ChangeDetectionImpl(Context context, IDMConnectionFactory connectionFactory,
            ChangeDetectionStateProvider changeDetectionStateProvider,
            NonAccountReferenceInfoProvider nonAccountReferenceInfoProvider,
            ObjectMapping systemAccountMapping,
            ObjectMapping managedIdentityMapping, JsonValue managedIdentityObject,
            JsonValue systemAccountObject,
            LastSyncConfig lastSyncConfig, String linkQualifier,
            ChangeDetectionFactory.MappingDirection mappingDirection,
            DecryptionFunction decryptionFunction,
            ProvisionerConfigProvider provisionerConfigProvider)
            throws SynchronizationException {
        this.context = context;
        this.connectionFactory = connectionFactory;
        this.changeDetectionStateProvider = changeDetectionStateProvider;
        this.nonAccountReferenceInfoProvider = nonAccountReferenceInfoProvider;
        this.systemAccountMapping = systemAccountMapping;
        this.managedIdentityMapping = managedIdentityMapping;
        this.provisionerConfigProvider = provisionerConfigProvider;
        try {
            this.managedIdentityObject = decryptionFunction.decrypt(managedIdentityObject);
        } catch (JsonException je) {
            throw new SynchronizationException(je);
        }
        this.systemAccountObject = systemAccountObject;
        this.linkQualifier = linkQualifier;
        this.lastSyncField = lastSyncConfig.getLastSyncField();
        this.effectiveAssignmentsField = lastSyncConfig.getEffectiveAssignmentsField();
        this.mappingDirection = mappingDirection;
    }

    /**
     * Returns SOURCE_TARGET_CONFLICT at the first conflicting field, otherwise TARGET_CHANGED if
     * any field reported it, otherwise CONFIRMED, so an empty field set gives CONFIRMED. For
     * example, field results CONFIRMED and TARGET_CHANGED give TARGET_CHANGED. Fields come from a
     * HashSet, so the order in which they are assessed is not fixed.
     */
    @Override
    public Situation assessChangeSensitiveSituation() throws SynchronizationException {
        try {
            JsonValue lastKnownState = changeDetectionStateProvider
                    .getLastKnownState(context, managedIdentityMapping,
                            managedIdentityObject, linkQualifier);
            JsonValue intendedState = changeDetectionStateProvider
                    .getIntendedState(context, managedIdentityMapping,
                            managedIdentityObject, linkQualifier);
            Set<JsonPointer> nonAccountObjRefFields = getNAOReferencePointers();
            Set<Situation> changedFieldSituations = new HashSet<>();
            // Ignored properties only remove account attributes; reference fields are added back
            // afterwards in fieldsToDetectChangesOn.
            Set<JsonPointer> fieldsToIgnore = provisionerConfigProvider
                    .provisionerPropertiesToIgnore(context,
                            managedIdentityMapping.getTargetObjectSet(), systemAccountObject,
                            provisionerFlagsToIgnore);

            for (JsonPointer field : fieldsToDetectChangesOn(nonAccountObjRefFields,
                    fieldsToIgnore)) {
                JsonValue lastKnownValue = lastKnownState.get(field);
                JsonValue intendedValue = intendedState.get(field);
                JsonValue currentValue = systemAccountObject.get(field);
                // Skips only fields absent from all three states; a field missing from just one or
                // two of them is still assessed.
                if (lastKnownValue == null && intendedValue == null && currentValue == null) {
                    logger.debug("All states are empty are for field {}", field);
                    continue;
                }

                // Groups the edges by the id of the referenced object, so the key set holds the
                // directly referenced ids. An edge without _refResourceId makes required() throw.
                // This call may also run the query and store its result on the managed object.
                Map<String, List<JsonValue>> relationshipRefs =
                        retrieveRelationshipReferences(field).stream()
                                .collect(Collectors.groupingBy(
                                edge -> edge.get("_refResourceId").required().asString(),
                                Collectors.toList()));

                Situation changedFieldSituation;
                // Reference fields first drop current values that point to objects neither known
                // before nor confirmed valid, so such values are not treated as account changes.
                if (nonAccountObjRefFields.contains(field)) {
                    JsonValue readableCurrentRefs =
                            getFilteredCurrentState(field, lastKnownValue, intendedValue,
                                    currentValue);
                    changedFieldSituation =
                            assessNAORefFieldSituation(field, lastKnownValue, intendedValue,
                                    readableCurrentRefs, relationshipRefs);
                } else {
                    changedFieldSituation =
                            assessAccountAttributeSituation(field, lastKnownValue, intendedValue,
                                    currentValue, relationshipRefs);
                }
                // A conflict ends the loop at once, and later fields are neither queried nor
                // assessed.
                if (changedFieldSituation.equals(SOURCE_TARGET_CONFLICT)) {
                    return changedFieldSituation;
                }
                changedFieldSituations.add(changedFieldSituation);
            }
            return (changedFieldSituations.contains(TARGET_CHANGED)) ? TARGET_CHANGED : CONFIRMED;
        } catch (ResourceRuntimeException e) {
            if (e.getCause() instanceof SynchronizationException) {
                throw (SynchronizationException) e.getCause();
            }
            throw new SynchronizationException(e.getCause());
        }
    }

    /**
     * Returns CONFIRMED when ChangedField reports no account changes or only equivalent ones.
     * Otherwise the conflict check depends on the value's shape. A change that does not conflict
     * becomes TARGET_CHANGED only for outbound mappings and only when a direct override assignment
     * exists to take it in.
     */
    private Situation assessAccountAttributeSituation(JsonPointer field, JsonValue lastKnownValue,
            JsonValue intendedValue, JsonValue currentValue,
            Map<String, List<JsonValue>> relationshipRefs) {
        ChangedField changedField =
                new ChangedField(field, lastKnownValue, intendedValue, currentValue);
        // Field was changed out of band, and then the sync was undone, or there was no actual
        // change to the output data
        boolean noConflictsDetected =
                changedField.hasNoSystemAccountChanges() || changedField.hasEquivalentChanges();
        if (noConflictsDetected) {
            return CONFIRMED;
        }
        // Only current effective assignments for this mapping and link qualifier that name this
        // field are considered.
        JsonValue assignmentsForField = assignmentsForAttribute(field);
        // handle list of scalar values
        if (changedField.isListOfScalar()) {
            if (listAccountAttributeHasConflicts(changedField, assignmentsForField,
                    relationshipRefs.keySet())) {
                return SOURCE_TARGET_CONFLICT;
            }
            // handle non-scalar values in a list
        } else if (changedField.isList()) {
            if (nonScalarListAccountAttributeHasConflicts(changedField, assignmentsForField,
                    relationshipRefs.keySet())) {
                return SOURCE_TARGET_CONFLICT;
            }
            // Handle all other values
        } else if (singletonAccountAttributeHasConflicts(changedField, assignmentsForField,
                relationshipRefs)) {
            return SOURCE_TARGET_CONFLICT;
        }
        // If this is an inbound sync, the target should get updated regardless.
        if (mappingDirection.equals(MappingDirection.OUTBOUND)
                && getOverrideAssignment(assignmentsForField,
                relationshipRefs.keySet()).isPresent()
                && changedField.hasNonEquivalentSystemChanges()) {
            return TARGET_CHANGED;
        }
        return CONFIRMED;
    }

    /**
     * Lists of non-scalar elements conflict whenever the managed side changed as well. Otherwise
     * their removals are checked the same way as for scalar lists.
     */
    private boolean nonScalarListAccountAttributeHasConflicts(ChangedField changedField,
            JsonValue currentAssignments, Set<String> directAssignmentIdSet) {
        // If both sides have changed just flag a conflict, otherwise check the removals as for
        // any other list.
        if (changedField.hasManagedIdentityChanges()) {
            logger.debug("Conflicting changes detected for {}, linked to {}, "
                            + "on field {}, changes made to both objects", systemObjectResPath(),
                    managedObjectResPath(), changedField.getField());
            return true;
        }
        return listAccountAttributeHasConflicts(changedField, currentAssignments,
                directAssignmentIdSet);
    }

    /**
     * A single value conflicts when the managed side also changed, or when there is no directly
     * referenced override. With an override, the role-granted assignments decide: if there are
     * none, only a removed value missing from the override conflicts; if there are some, the
     * override must outweigh each of them. For example, override weight 10 against role weights 5
     * and 10 conflicts, because 10 is not strictly greater than 10.
     */
    private boolean singletonAccountAttributeHasConflicts(ChangedField changedField,
            JsonValue currentAssignments,
            Map<String, List<JsonValue>> relationshipRefs) {
        if (changedField.hasManagedIdentityChanges()) {
            logger.debug("Conflicting changes detected for {}, linked to {}, "
                            + "on field {}, changes made to both objects", systemObjectResPath(),
                    managedObjectResPath(), changedField.getField());
            return true;
        }
        return getOverrideAssignment(currentAssignments,
                relationshipRefs.keySet())
                .map(overrideAssignment -> {

                    // Assignments whose id has no direct relationship edge are treated as granted
                    // through roles.
                    List<JsonValue> roleBasedAssignments = currentAssignments
                            .stream()
                            .filter(assignment -> !relationshipRefs.containsKey(getObjectId(assignment)))
                            .collect(Collectors.toList());

                    if (roleBasedAssignments.isEmpty()) {
                        // Without non-equivalent removals the result is false, so the change is
                        // not a conflict.
                        return changedField.getNonEquivalentSystemRemovals()
                                .map(overrideAssignmentContainsRemovedSingletonValue(
                                        changedField.getField(), overrideAssignment))
                                .orElse(false);
                    } else if (!assignmentHasHighestWeight(overrideAssignment, roleBasedAssignments)) {
                        logger.debug("Conflict detected for {}, linked to {}, on field {}. No "
                                        + "override assignment is present to incorporate changes "
                                        + "into",
                                systemObjectResPath(), managedObjectResPath(),
                                changedField.getField());
                        return true;
                    }

                    return false;
                }).orElseGet(() -> {
                    logger.debug("Conflict detected for {}, linked to {}, on field {}. No "
                                    + "override assignment is present to incorporate changes into",
                            systemObjectResPath(), managedObjectResPath(),
                            changedField.getField());
                    return true;
                });
    }

    /**
     * Searches only assignments whose id is absent from relationshipRefs; a directly referenced
     * assignment that holds the removed value does not count here.
     */
    private boolean anyRemovedValueWasNotDirectlyGranted(JsonPointer field, JsonValue removedValues,
            JsonValue currentAssignments, Set<String> relationshipRefs) {
        return currentAssignments.stream()
                .filter(assignment -> !relationshipRefs.contains(getObjectId(assignment)))
                .anyMatch(anyAttributeForFieldContainsRemovedValue(field, removedValues));
    }

    /**
     * Returns the first assignment, in list order, whose type is __OVERRIDE__ and whose _id is
     * among the directly referenced ids; overrides granted through roles are ignored.
     */
    @VisibleForTesting
    static Optional<JsonValue> getOverrideAssignment(JsonValue assignments,
            Set<String> directAssignmentIds) {
        return assignments.stream().filter(assignmentHasTypeDefined.and(isTypeOverride).and(
                isDirectAssignment(directAssignmentIds))).findFirst();
    }

    /**
     * Uses the same no-change shortcut as account attributes, but an outbound non-equivalent
     * change becomes TARGET_CHANGED without needing an override assignment.
     */
    private Situation assessNAORefFieldSituation(JsonPointer field, JsonValue lastKnownValue,
            JsonValue intendedValue, JsonValue currentValue,
            Map<String, List<JsonValue>> relationshipRefs) {
        ChangedField changedField =
                new ChangedField(field, lastKnownValue, intendedValue, currentValue);
        // Field was changed out of band, and then the sync was undone, or there was no actual
        // change to the output data
        if (changedField.hasNoSystemAccountChanges() || changedField.hasEquivalentChanges()) {
            return CONFIRMED;
        }
        if (naoRefFieldHasConflicts(changedField, relationshipRefs)) {
            return SOURCE_TARGET_CONFLICT;
        }
        // If this is an inbound sync, the target should get updated regardless.
        if (mappingDirection.equals(MappingDirection.OUTBOUND)
                && changedField.hasNonEquivalentSystemChanges()) {
            return TARGET_CHANGED;
        }
        return CONFIRMED;
    }

    /**
     * Only non-equivalent removals can conflict; additions alone return false. A removal conflicts
     * when there is no direct override, when the override lacks any removed value, or when a
     * role-granted assignment still supplies a removed value. For example, removing a and b while
     * the override holds only a conflicts, because the override cannot keep b.
     */
    private boolean listAccountAttributeHasConflicts(ChangedField changedField,
            JsonValue currentAssignments, Set<String> relationshipRefs) {
        return changedField
                .getNonEquivalentSystemRemovals()
                .map(removals -> getOverrideAssignment(currentAssignments, relationshipRefs)
                        .map(overrideAssignment -> {
                            if (!overrideAssignmentContainsAllRemovedValues(changedField.getField(),
                                    overrideAssignment, removals)) {
                              logger.debug("Override assignment does not contain all removed values: "
                                  + "{}", removals);
                                return true;
                            } else if (anyRemovedValueWasNotDirectlyGranted(
                                    changedField.getField(), removals, currentAssignments,
                                    relationshipRefs)) {
                                logger.debug("Removed value(s) were granted through a role(s)");
                                return true;
                            }
                            return false;
                        }).orElseGet(() -> {
                          logger.debug("Conflict detected for {}, linked to {}, on field {}. No "
                                          + "override assignment is present to incorporate changes "
                                          + "into",
                                  systemObjectResPath(), managedObjectResPath(),
                                  changedField.getField());
                            return true;
                        })
                )
                .orElse(false);
    }

    /**
     * The override must be strictly heavier than every role-based assignment. Missing weights
     * count as 0, so an override without a weight never beats a role assignment without one. An
     * empty list passes.
     */
    private boolean assignmentHasHighestWeight(JsonValue overrideAssignment,
            List<JsonValue> roleBasedAssignments) {
        int overrideAssignmentWeight = overrideAssignment.get("weight").defaultTo(0).asInteger();

        return roleBasedAssignments.stream()
                .map(roleBasedAssignment -> roleBasedAssignment.get("weight").defaultTo(0).asInteger())
                .allMatch(assignmentWeight -> assignmentWeight < overrideAssignmentWeight);
    }

    /**
     * A single-valued reference changed on both sides conflicts outright. In other cases only
     * removals rejected by hasInvalidNAORefRemovals conflict, and no removals means no conflict.
     */
    private boolean naoRefFieldHasConflicts(ChangedField changedField,
            Map<String, List<JsonValue>> relationshipRefs) {
        // If this a singleton nao reference and both sides changed - this is a conflict
        if (changedField.isSingleton() && changedField.hasManagedIdentityChanges()) {
          return true;
        }
        return changedField.getNonEquivalentSystemRemovals().map(
                hasInvalidNAORefRemovals(changedField.getField(), relationshipRefs)).orElse(false);
    }

    /**
     * Reads the current effective assignments that name the field and keeps those whose values
     * include a removed reference. It reports a conflict if any of them is not a direct,
     * unconditional grant.
     */
    private Function<JsonValue, Boolean> hasInvalidNAORefRemovals(
            JsonPointer field, Map<String, List<JsonValue>> relationshipRefs) {
        return removals ->
                assignmentsForAttribute(field).stream()
                        .filter(anyAttributeForFieldContainsRemovedValue(field, removals))
                        .map(getObjectId())
                        .anyMatch(assignmentWasNotDirectlyGranted(relationshipRefs));
    }

    /**
     * The or evaluates the conditional check only when the id has a direct reference, so
     * relationshipRefs.get never returns null inside it.
     */
    private static Predicate<String> assignmentWasNotDirectlyGranted(
            Map<String, List<JsonValue>> relationshipRefs) {
        return not(assignmentHasDirectReference(relationshipRefs))
                .or(isDirectReferenceConditionallyGranted(relationshipRefs));
    }

    private static Predicate<String> assignmentHasDirectReference(
            Map<String, List<JsonValue>> relationshipRefs) {
      return relationshipRefs::containsKey;
    }

    /**
     * One edge with a conditional grant among several edges to the same id is enough to make the
     * grant count as conditional.
     */
    private static Predicate<String> isDirectReferenceConditionallyGranted(
            Map<String, List<JsonValue>> relationshipRefs) {
      return assignmentId -> relationshipRefs
                .get(assignmentId).stream()
                .anyMatch(relationshipGrantIsConditional());
    }

    /**
     * Matches attribute names against the last segment of the pointer only; an assignment without
     * attributes matches nothing.
     */
    private Predicate<JsonValue> attributesContainField(JsonPointer attributeName) {
        return assignment -> assignment.get("attributes")
                .defaultTo(JsonValue.array())
                .stream()
                .anyMatch(attribute -> attribute.get("name").asString()
                        .equals(attributeName.leaf()));
    }

    /**
     * Missing last-sync data and missing effective assignments default to an empty object and an
     * empty array, so such a managed object yields an empty list.
     */
    private List<JsonValue> getLastSyncAssignments(String mappingName) {
        return managedIdentityObject.get(lastSyncField)
                .defaultTo(JsonValue.json(JsonValue.object()))
                .get(mappingName)
                .get(effectiveAssignmentsField)
                .defaultTo(JsonValue.array())
                .stream()
                .filter(assignmentBelongsToMapping(managedIdentityMapping
                        .getName()).and(assignmentMatchesLinkQualifier(linkQualifier)))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getLastSyncAssignments, this reads the current effective assignments stored directly
     * on the managed object, keeps only those naming the attribute, and wraps them back into a
     * JsonValue list.
     */
    private JsonValue assignmentsForAttribute(JsonPointer attribute) {
        return JsonValue.json(managedIdentityObject.get(effectiveAssignmentsField)
                .stream().filter(assignmentBelongsToMapping(managedIdentityMapping
                        .getName()).and(assignmentMatchesLinkQualifier(linkQualifier))
                        .and(attributesContainField(attribute)))
                .collect(Collectors.toList()));
    }

    /**
     * Property mappings that declare both a referenced object type and a source pointer mark the
     * non-account reference fields.
     */
    private Set<JsonPointer> getNAOReferencePointers() {
        // Get all non-account object references by looking for properties that have
        // 'referencedObjectType' defined
        return systemAccountMapping.getProperties().stream()
                .filter(propertyMapping -> propertyMapping.getReferencedObjectType().isPresent()
                        && propertyMapping.getSourcePointer().isPresent())
                .map(PropertyMapping::getSourcePointer)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Field names come only from the attributes of last-synced assignments, so an attribute
     * granted after the last sync is not checked unless it is a reference field. Ignored
     * provisioner properties are removed before the reference fields are added, so reference
     * fields are always checked.
     */
    private Set<JsonPointer> fieldsToDetectChangesOn(Set<JsonPointer> nonAccountObjectRefAttributes,
            Set<JsonPointer> fieldsToIgnore) {

        Set<JsonPointer> fieldsToDetectChangesOn = getLastSyncAssignments(managedIdentityMapping
                .getName()).stream()
                .map(assignment -> assignment.get("attributes").stream()
                        .collect(Collectors.toList()))
                .flatMap(List::stream)
                .map(attribute -> attribute.get("name").as(
                        JsonValueFunctions.pointer()))
                .filter(not(fieldsToIgnore::contains))
                .collect(Collectors.toSet());
        fieldsToDetectChangesOn.addAll(nonAccountObjectRefAttributes);
        return fieldsToDetectChangesOn;
    }

    /**
     * Returns the edges of the field's relationship property. It queries only when the managed
     * object does not already hold that property, and then stores the results on it. Account
     * attributes all resolve to assignments, so they share one query per assessment. Query
     * failures are wrapped in ResourceRuntimeException for assessChangeSensitiveSituation to
     * unwrap.
     */
    private List<JsonValue> retrieveRelationshipReferences(JsonPointer changedField)
            throws ResourceRuntimeException {
        JsonPointer correspondingRelationshipField = findCorrespondingRelationshipField(
                changedField);
        if (managedIdentityObject.get(correspondingRelationshipField) == null) {
            List<JsonValue> queryResults = new ArrayList<>();
            // The path is the system account mapping's target object set, then the managed
            // object's _id, then the last segment of the relationship property.
            ResourcePath resourcePath =
                    ResourcePath.resourcePath(systemAccountMapping.getTargetObjectSet())
                            .child(managedIdentityObject.get("_id").asString())
                            .child(correspondingRelationshipField.leaf());
            logger.debug("Attempting to retrieve {} relationships for target object {}",
                    correspondingRelationshipField, resourcePath.parent());
            try {
                // An always-true filter requests every edge, and each result's content is added to
                // the list as the handler receives it.
                QueryRequest request = Requests.newQueryRequest(resourcePath)
                        .setQueryFilter(QueryFilter.alwaysTrue()).setPageSize(2000);
                connectionFactory.pagedQuery(context, request, result -> queryResults
                        .add(result.getContent()));
                managedIdentityObject.put(correspondingRelationshipField, queryResults);
                return queryResults;
            } catch (ResourceException e) {
                throw new ResourceRuntimeException(e);
            }
        }
        return managedIdentityObject.get(correspondingRelationshipField)
                .stream().collect(Collectors.toList());
    }

    /**
     * Returns the target pointer of the reference-typed property mapping whose source is this
     * field. Account attributes have no such mapping, so they resolve to assignments.
     */
    private JsonPointer findCorrespondingRelationshipField(JsonPointer field) {
        return systemAccountMapping.getProperties().stream()
                .filter(propertyMapping -> propertyMapping.getReferencedObjectType().isPresent()
                        && propertyMapping.getSourcePointer().isPresent()
                        && propertyMapping.getSourcePointer().get().equals(field)
                        && propertyMapping.getTargetPointer().isPresent())
                .map(propertyMapping -> propertyMapping.getTargetPointer().get())
                .findFirst()
                .orElse(ASSIGNMENTS_PTR);
    }

    /**
     * Compares full pointers here, unlike the leaf-only name checks elsewhere. A list value is
     * checked element by element and any other value as a single element; one match among the
     * removed values is enough.
     */
    private Predicate<JsonValue> anyAttributeForFieldContainsRemovedValue(
            JsonPointer attributeName, JsonValue values) {
        return assignment ->
                assignment.get("attributes").stream()
                        .filter(attribute -> attribute.get("name").as(
                                JsonValueFunctions.pointer())
                                .equals(attributeName))
                        .map(
                                attribute -> {
                                    JsonValue value = attribute.get("value");
                                    return value.isList()
                                            ? value.stream().collect(Collectors.toList())
                                            : Collections.singletonList(value);
                                }
                        )
                        .flatMap(List::stream)
                        .anyMatch(isContainedIn(values));
    }

    /**
     * Gathers every value of the override's attributes that carry the field's leaf name, then
     * requires each removed value to be among them; an empty removal list passes.
     */
    private boolean overrideAssignmentContainsAllRemovedValues(JsonPointer attributeName,
            JsonValue overrideAssignment, JsonValue removedValues) {
        JsonValue overrideAssignmentAttributeValues = JsonValue
                .json(overrideAssignment.get("attributes").stream()
                        .filter(attribute -> {
                            return attribute.get("name").asString().equals(attributeName.leaf());
                        })
                        .map(attribute -> attribute.get("value").stream()
                                .collect(Collectors.toList()))
                        .flatMap(List::stream)
                        .collect(Collectors.toList()));
        return removedValues.stream().allMatch(isContainedIn(overrideAssignmentAttributeValues));
    }

    /**
     * The returned function yields true, meaning a conflict, when the override cannot keep the
     * removed single value.
     */
    @SuppressWarnings("unchecked")
    private Function<JsonValue, Boolean> overrideAssignmentContainsRemovedSingletonValue(
            JsonPointer field, JsonValue overrideAssignment) {
        return removal -> {
            if (!assignmentContainsRemovedSingletonValue(field, overrideAssignment, removal)) {
                logger.debug("Conflict detected. Removed value: {}, for field {}, on {}, cannot "
                                + "be preserved because it is not present in the override "
                                + "assignment.",
                        removal, field, systemObjectResPath());
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * The override came from assignmentsForAttribute, so it has at least one attribute with this
     * name. Every such attribute's value must equal the removed value, compared by underlying
     * object.
     */
    private boolean assignmentContainsRemovedSingletonValue(JsonPointer attributeName,
            JsonValue assignment, JsonValue removedValue) {
        return assignment.get("attributes").stream()
                .filter(attribute -> attribute.get("name").asString().equals(attributeName.leaf()))
                .map(attribute -> attribute.get("value"))
                .allMatch(attributeValue -> attributeValue.getObject().equals(removedValue
                        .getObject()));
    }

    /**
     * A grant is conditional only when the edge's _refProperties define _grantType as the string
     * conditional.
     */
    private static Predicate<JsonValue> relationshipGrantIsConditional() {
        return edgeData -> {
            JsonValue refProps = edgeData.get("_refProperties");
            return refProps.isDefined("_grantType")
                    && refProps.get("_grantType").asString().equals("conditional");
        };
    }

    /**
     * Filters the current references so dangling ones do not count as account changes. A missing
     * current value becomes an empty array when either other state is a list, and an empty string
     * otherwise. Example: with current [r1, r2], last known [r1] and intended [], r1 is kept
     * without a lookup, and r2 is kept only if the provider confirms it.
     */
    private JsonValue getFilteredCurrentState(JsonPointer field, JsonValue lastKnownValue,
            JsonValue intendedValue, JsonValue currentUnfilteredValue)
            throws ResourceRuntimeException {
        // If no values exists, return the default empty value.
        if (currentUnfilteredValue == null) {
            if (nonNullList.test(lastKnownValue) || nonNullList.test(intendedValue)) {
                return JsonValue.json(JsonValue.array());
            }
            return EMPTY_JSON_VALUE_STRING;
        }

        Set<String> intendedRefs = jsonValueToStringSet(intendedValue);
        Set<String> lastSyncedRefs = jsonValueToStringSet(lastKnownValue);

        if (currentUnfilteredValue.isList()) {
            return JsonValue.json(jsonValueToStringSet(currentUnfilteredValue).stream()
                    .filter(doesReferencedObjectExist(field, lastSyncedRefs, intendedRefs))
                    .collect(Collectors.toList()));
        } else {
            // For a single-valued field, the first non-empty reference that passes is kept;
            // otherwise the empty-string value is returned.
            return jsonValueToStringSet(currentUnfilteredValue).stream()
                    .filter(not(String::isEmpty))
                    .filter(doesReferencedObjectExist(field, lastSyncedRefs, intendedRefs))
                    .findFirst()
                    .map(JsonValue::new)
                    .orElse(EMPTY_JSON_VALUE_STRING);
        }
    }

    /**
     * References already present in the last known or intended state skip the lookup. Checked
     * exceptions from the lookup are rethrown unchecked because a Predicate cannot throw them, and
     * an interrupt restores the thread's flag before wrapping.
     */
    private Predicate<String> doesReferencedObjectExist(JsonPointer field,
            Set<String> lastKnownRefs, Set<String> intendedRefs)
            throws ResourceRuntimeException {
        return nonAccountRef -> {
            if (lastKnownRefs.contains(nonAccountRef) || intendedRefs.contains(nonAccountRef)) {
                return true;
            }
            try {
                return nonAccountReferenceInfoProvider.isNonAccountObjectReferenceValid(context,
                        nonAccountRef, systemAccountMapping.getName(), field).getOrThrow();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ResourceRuntimeException(new InternalServerErrorException(e));
            } catch (ResourceException e) {
                throw new ResourceRuntimeException(e);
            }
        };
    }

    private static String getObjectId(JsonValue obj) {
        return getObjectId().apply(obj);
    }

    private static Function<JsonValue, String> getObjectId() {
        return obj -> obj.get("_id").asString();
    }

    /**
     * A null container contains nothing. Elements are compared by their underlying objects rather
     * than by JsonValue identity.
     */
    private static Predicate<JsonValue> isContainedIn(JsonValue container) {
        return potentialMember -> container != null && container.stream()
                .anyMatch(containerElement ->
                        potentialMember.getObject().equals(containerElement.getObject()));
    }

    /**
     * Inverse of isContainedIn, so with a null container every value counts as not contained.
     */
    static Predicate<JsonValue> isNotContainedIn(JsonValue container) {
        return not(isContainedIn(container));
    }

    /**
     * Null input yields an empty set; duplicates collapse and order is lost.
     */
    private static Set<String> jsonValueToStringSet(JsonValue valueToTransform) {
        return valueToTransform == null ? Collections.emptySet() : valueToTransform
                .stream().map(JsonValue::asString).collect(Collectors.toSet());
    }

    /**
     * Used only to label log messages.
     */
    private String systemObjectResPath() {
        return systemAccountMapping.getSourceObjectSet() + "/" + getObjectId(systemAccountObject);
    }

    private String managedObjectResPath() {
        return managedIdentityMapping.getSourceObjectSet() + "/" + getObjectId(
                managedIdentityObject);
    }

    /**
     * An assignment is direct when its _id is among the ids of the relationship edges gathered for
     * the field.
     */
    private static Predicate<JsonValue> isDirectAssignment(Set<String> directAssignmentIds) {
        return assignment -> directAssignmentIds.contains(getObjectId(assignment));
    }
}
