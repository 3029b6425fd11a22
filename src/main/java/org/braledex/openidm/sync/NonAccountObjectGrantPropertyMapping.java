package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This property mapping implementation determines the required value of a target
 * relationship pointer based on the value of a source field which contains
 * non-account references.
 *
 * The "source" field specifies the source pointer which may contain a single or a list of
 * non-account references. The "target" field specifies the relationship field on the target
 * object, and "targetObjectSet" the collection of the target object. The field
 * "referencedObjectType" provides the type of the referenced objects, and the optional
 * "referencedObjectField" (default "_id") the id field of the referenced objects.
 * "mappingName" names the application account mapping whose reverse mapping is processed.
 *
 * For each non-account reference the matching assignment is looked up and a relationship
 * reference to it is added to the target field. References granted by assignments whose
 * non-account reference is no longer present on the source are removed, unless they are
 * conditional grants.
 */
public class NonAccountObjectGrantPropertyMapping implements PropertyMapping {

    private static final Logger logger = LoggerFactory.getLogger(NonAccountObjectGrantPropertyMapping.class);
    private final IDMConnectionFactory connectionFactory;
    private final Mappings mappings;
    private final NonAccountReferenceAssignmentProvider nonAccountReferenceAssignmentProvider;
    private final LastSyncConfigService lastSyncConfigService;
    private final String applicationAccountMappingName;

    /**
     * Target JsonPointer of target object
     */
    private final JsonPointer targetPointer;
    /**
     * Source JsonPointer of source object
     */
    private final JsonPointer sourcePointer;

    /**
     * Object set of the target object
     */
    private final String targetObjectSet;

    /**
     * Type of reference object matching the user assignments to expect lookups of.
     */
    private final String referencedObjectType;

    /**
     * ID field of reference objects
     */
    private final JsonPointer referencedObjectField;

    static final String REF_OBJECT_TYPE_FIELD = "referencedObjectType";
    static final String REFERENCED_OBJECT_FIELD = "referencedObjectField";
    /**
     * Page size used when reading the target relationship field from the repository.
     */
    static final int TARGET_REF_PAGE_SIZE = 2000;

    public static final String PROPERTY_MAPPING_SOURCE_FIELD = "source";
    public static final String PROPERTY_MAPPING_TARGET_FIELD = "target";

    public NonAccountObjectGrantPropertyMapping(IDMConnectionFactory connectionFactory, Mappings mappings,
            NonAccountReferenceAssignmentProvider nonAccountReferenceAssignmentProvider,
            LastSyncConfigService lastSyncConfigService, JsonValue config) {
        this.connectionFactory = connectionFactory;
        this.mappings = mappings;
        this.nonAccountReferenceAssignmentProvider = nonAccountReferenceAssignmentProvider;
        this.lastSyncConfigService = lastSyncConfigService;
        // Source, target, referenced object type, target object set and mapping name are all
        // required. A missing one fails construction.
        this.sourcePointer = config.get(PROPERTY_MAPPING_SOURCE_FIELD).required().as(JsonValueFunctions.pointer());
        this.targetPointer = config.get(PROPERTY_MAPPING_TARGET_FIELD).required().as(JsonValueFunctions.pointer());
        this.referencedObjectType = config.get(REF_OBJECT_TYPE_FIELD).required().asString();
        this.targetObjectSet = config.get("targetObjectSet").required().asString();
        this.applicationAccountMappingName = config.get("mappingName").required().asString();
        // The referenced object id field defaults to "_id" when not configured.
        this.referencedObjectField = config.get(REFERENCED_OBJECT_FIELD).defaultTo("_id")
                .as(JsonValueFunctions.pointer());
    }

    @Override
    public void apply(JsonValue sourceObject, JsonValue oldSource, JsonValue targetObject, JsonValue oldTarget,
            String linkQualifier, Context context) throws SynchronizationException {
        try {
            // Gather the values used to determine attribute state
            Set<String> sourcePtrValueSet = new HashSet<>();
            // A missing source field leaves the set empty. Every previously granted,
            // non-conditional reference is then eligible for removal.
            if (sourceObject.get(sourcePointer) != null && sourceObject.get(sourcePointer).isNotNull()) {
                JsonValue val = sourceObject.get(sourcePointer);
                if (val.isList()) {
                    // A list element that is not a String makes asList throw a JsonValueException,
                    // which apply wraps into a SynchronizationException.
                    sourcePtrValueSet.addAll(val.asList(String.class));
                } else if (val.isString()) {
                    sourcePtrValueSet.add(val.asString());
                } else {
                    logger.debug("Source values must be a String or array of Strings. Source value: {}", val);
                    throw new SynchronizationException("Source object attribute " + sourcePointer.toString()
                            + " must be a String or array, instead found " + val.getClass().getName());
                }
            }

            // A missing last sync configuration for the target collection fails the whole mapping.
            // The last sync and effective assignment field names come only from this
            // configuration.
            LastSyncConfig lastSyncConfig = lastSyncConfigService.getLastSyncConfig(targetObjectSet)
            .orElseThrow(
                    () -> new SynchronizationException("Unable to find required last sync configuration"
                    + "for " + targetObjectSet));

            // populate state fields and filter out assignments by linkQualifier and mapping
            instantiateTargetRefState(context, targetObject, linkQualifier,
                    lastSyncConfig.getLastSyncField(), lastSyncConfig.getEffectiveAssignmentsField())
                        . // generate required references and add new target ptr values
                    thenAsync(grantMissingNonAccountRefs(context, sourcePtrValueSet))
                        . // determine reference lists to be removed
                    thenAsync(revokeGrantsForRemovedNonAccountRefs(sourcePtrValueSet))
                        .  // build and store new target object ptr state
                    then(buildNewTargetPtrValue())
                        .
                    thenOnResult(newTargetPtrValue -> targetObject.put(targetPointer,
                            JsonValue.array(newTargetPtrValue.toArray())))
                .getOrThrow();
        } catch (ResourceException | JsonValueException | InterruptedException ex) {
            // Resource, JSON and interruption failures from any pipeline step surface as one
            // SynchronizationException.
            throw new SynchronizationException(ex);
        }
    }

    /**
     * Builds the initial reference state of the target ptr field of this property mapping.
     * @param context The request context
     * @param targetObject The target object containing the reference field
     * @param linkQualifier The processing link qualifier
     * @param lastSyncField The name of the last sync field
     * @param effectiveAssignmentsField The name of the effective assignments field
     * @return Promise of an object describing the original target attribute state together with the relevant
     * last sync and effective assignment states.
     */
    private Promise<TargetReferenceStates, ResourceException> instantiateTargetRefState(Context context,
            JsonValue targetObject, String linkQualifier, String lastSyncField, String effectiveAssignmentsField) {
        // The reverse of the application account mapping supplies the outbound mapping name. That
        // name is used to filter both the last sync and the effective assignments.
        return mappings.reverseMappingForMappingName(applicationAccountMappingName)
                .then(ObjectMapping::getName)
                .thenAsync(outboundMappingName ->
                    // Store opening state
                    getTargetPtrValue(context, targetObject)
                    .then(TargetReferenceStates::new)
                    .thenAsync(targetRefStates ->
                        // Store current effective assignments reference state
                        getFilteredEffectiveAssignments(targetObject, linkQualifier, outboundMappingName,
                                effectiveAssignmentsField).then(targetRefStates::setEffectiveAssignmentsState)
                    )
                    .thenAsync(targetRefStates ->
                    // Gather last sync and assignment grants that are relevant to this mapping and linkQualifier
                        getFilteredLastSyncedAssignments(targetObject, linkQualifier, outboundMappingName,
                                lastSyncField, effectiveAssignmentsField).then(targetRefStates::setLastSyncAssignmentsState)
                    )
                );
    }

    /**
     * A utility method to provide the initial state of the target object's reference field for this
     * mapping, which is reused throughout the rest of apply.
     * @param context The request context required for API reads
     * @param targetObject The target object who's attribute state is required
     * @return The initial attribute state of the target object's reference field
     */
    private Promise<Set<JsonValue>, ResourceException> getTargetPtrValue(Context context, JsonValue targetObject) {
        // check for data, if none to be found then check if the object has yet to be created
        if (targetObject.get(targetPointer) != null) {
            // Asserting the value is already present due to the presence of the field.
            return Promises.newResultPromise(targetObject.get(targetPointer)
                    .copy()
                    .as(JsonValueFunctions.setOf(Function.identity())));
        } else if (targetIsNotCreated(targetObject)) {
            // Target instance is newly created, we know the target field will be empty so it's best to
            // avoid excessive calls to the repository.
            return Promises.newResultPromise(Collections.emptySet());
        } else {
            // The target exists but its field was not loaded, so the current edges are read from
            // the repository.
            return retrieveTargetPtrReferences(context, targetObject);
        }
    }

    /**
     * Retrieves a list of effective assignments that could lead to a state derived from them being present in the
     * field represented by this property mapping instance.
     * @param targetObject the target object containing ptr field
     * @param linkQualifier the process linkQualifier
     * @param outboundMappingName the name of the inbound mapping's reverse mapping
     * @param effectiveAssignmentsField The name of the effective assignments field
     * @return A list of assignment objects that potentially contain attributes which would result in
     * a relationship state being present on the target object which this mapping governs
     */
    private Promise<List<JsonValue>, ResourceException> getFilteredEffectiveAssignments(JsonValue targetObject,
            String linkQualifier, String outboundMappingName, String effectiveAssignmentsField) {
        List<JsonValue> effectiveAssignmentList = new ArrayList<>();
        for (JsonValue effectiveAssignment :
                targetObject.get(effectiveAssignmentsField).defaultTo(json(array()))) {
            if (assignmentIsRelevant(linkQualifier, outboundMappingName).test(effectiveAssignment)) {
                if (assignmentIsValid().test(effectiveAssignment)) {
                    effectiveAssignmentList.add(effectiveAssignment);
                } else {
                    logger.debug("Assignment found which does not contain a single attribute or multivalued "
                            + "attribute with a single entry: {}", effectiveAssignment);
                    // A single relevant assignment that is not exactly one attribute with one
                    // String value fails the whole mapping. It is not skipped.
                    return Promises.newExceptionPromise(new
                            SynchronizationException("Assignment with non account reference for attribute"
                            + sourcePointer.toString() + " found. Assignments with non account object references must "
                            + "only contain a single attribute with a single reference"));
                }
            }
        }
        return Promises.newResultPromise(effectiveAssignmentList);
    }

    /**
     * Obtains the last sync assignment list associated to the outbound mapping and filters it to
     * assignments relevant to the source ptr and the processing link qualifier.
     * @param targetObject The target object containing the reference state
     * @param linkQualifier The link qualifier used to process this cycle
     * @param outboundMappingName the reverse mapping name of the applicable inbound mapping
     * @param lastSyncField The name of the last sync field
     * @param effectiveAssignmentsField The name of the effective assignments field
     * @return in-order list of relevant assignments for the last sync state
     */
    private Promise<List<JsonValue>, ResourceException> getFilteredLastSyncedAssignments(JsonValue targetObject,
            String linkQualifier, String outboundMappingName, String lastSyncField, String effectiveAssignmentsField) {
        return Promises.newResultPromise(getLastSyncAssignments(targetObject, outboundMappingName, lastSyncField,
                    effectiveAssignmentsField)
                .stream()
                .filter(assignmentIsRelevant(linkQualifier, outboundMappingName))
                .collect(Collectors.toList()));
    }

    /**
     * Performs relationship reference "add" diff calculation and adds new references to be added to the object state.
     * @param context The processing request context
     * @param sourceNonAccountRefs The processing source ptr resolved reference values
     * @return Remapped state containing required "adds"
     */
    private AsyncFunction<TargetReferenceStates, TargetReferenceStates, ResourceException> grantMissingNonAccountRefs(
            Context context, Set<String> sourceNonAccountRefs) {
        return targetRefStates ->
                findUnsatisfiedReferences(context, targetRefStates, sourceNonAccountRefs)
                .then(targetRefStates::setToBeAddedRefs);
    }

    /**
     * For each of the source non account or object reference values provided this method:
     * <ul>
     *     <li>Skips the value if it is already present in the last sync or effective assignment state</li>
     *     <li>Otherwise looks up the matching assignment and, if one exists, builds a relationship reference
     *     to it</li>
     * </ul>
     * Each reference returned from this function will be added, there is no "filtering" action afterwards.
     * @param context The request context, necessary for assignment lookups
     * @param targetReferenceStates the current target reference states
     * @param sourceNonAccountRefs the non account/object reference values to be added
     * @return Promise of the references to be added to the target. The lookups are performed one after another.
     */
    private Promise<Set<JsonValue>, ResourceException> findUnsatisfiedReferences(Context context,
            TargetReferenceStates targetReferenceStates, Set<String> sourceNonAccountRefs) {
        return lookupTargetPtrResourceCollection()
                .then(targetPtrResourceCollection -> {
                    Set<JsonValue> refsToAdd = new HashSet<>();
                    for (String nonAccountRef : sourceNonAccountRefs) {
                        // A reference already mapped by a last synced or currently effective
                        // assignment is skipped. Only references with no known assignment trigger
                        // a provider lookup.
                        if (targetReferenceStates.isNonAccountRefPresent(nonAccountRef)) {
                            continue;
                        }
                        // Look up the assignment and build the relationship reference for it
                        try {
                            // Lookups run one at a time, blocking on each promise. An empty
                            // Optional from the provider means no assignment exists, and nothing
                            // is added for that reference.
                            lookupAssignmentForNAOReference(context).apply(nonAccountRef)
                                    .thenOnResult(assignmentId ->
                                            assignmentId.map(buildRelationshipRef(targetPtrResourceCollection))
                                                    .ifPresent(refsToAdd::add)
                                    ).getOrThrow();
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag before converting the interruption into
                            // a synchronization failure.
                            Thread.currentThread().interrupt();
                            throw new SynchronizationException(ex);
                        }
                    }
                    return refsToAdd;
                });
    }

    /**
     * Provides a function for performing processing on non-account references to reference grants to be removed
     * from the target object.
     * @param sourceNonAccountRefs a set of reference fields that should be present from the latest resolution cycle
     * @return A function to be applied to a {@link TargetReferenceStates}
     */
    private AsyncFunction<TargetReferenceStates, TargetReferenceStates, ResourceException>
            revokeGrantsForRemovedNonAccountRefs(Set<String> sourceNonAccountRefs) {
        return targetReferenceStates ->
               // Build reference id map and map references to determine Ids not in reference set
               buildReferenceMap(targetReferenceStates.originalTargetPtrState)
               // this can produce a diff of references that should be removed based
               // on received assignments from last sync data
               .then(findRelationshipRefsToRemove(targetReferenceStates, sourceNonAccountRefs))
               // Update state only with new values
               .then(targetReferenceStates::setToBeDeletedRefs);
    }

    /**
     * Groups edges by id to build a simple lookup respective of id value.
     * @param referenceSet The set of JSON edge references
     * @return A map of references accessible by their id value
     */
    private Promise<Map<String, List<JsonValue>>, ResourceException> buildReferenceMap(Set<JsonValue> referenceSet) {
        // Several edges may share one reference id, so each id maps to a list of edges rather than
        // to a single edge.
        return Promises.newResultPromise(referenceSet
                .stream()
                .collect(
                        Collectors.groupingBy(
                                getRefId(),
                                Collectors.toList()
                        )
                )
        );
    }

    /**
     * Returns the mapping function to generate a consistent reference id from a possible existing edge reference.
     * @return The function used to stream reference ids
     */
    private java.util.function.Function<JsonValue, String> getRefId() {
        // Prefers the explicit _refResourceId. Otherwise it takes the last path segment of _ref,
        // so "managed/role/abc" gives "abc". An edge with neither field fails in required().
        return edge -> edge.isDefined("_refResourceId") ? edge.get("_refResourceId").asString()
                : resourcePath(edge.get("_ref").required().asString()).leaf();
    }

    /**
     * Generates a function that can provide a diff of old and new reference state to be removed from
     * the target ptr.
     * @param referenceStates The processed target reference states which are used to determine
     *                        changes since the last processed value.
     * @param sourceNonAccountRefs the computed set of expected non-account/object reference values
     * @return The function for determining refs that should be removed
     */
    private Function<Map<String, List<JsonValue>>, Set<JsonValue>, ResourceException> findRelationshipRefsToRemove(
            TargetReferenceStates referenceStates, Set<String> sourceNonAccountRefs) {
        // Converts the assignments to revoke into their ids. Each id selects the existing target
        // edges whose reference id equals it. Ids with no matching edge are dropped, and edges
        // marked as conditional grants are kept.
        return referenceMap ->
                referenceStates.findAssignmentsWithoutMatchingRef(sourceNonAccountRefs)
                        .stream()
                        .map(NonAccountObjectGrantPropertyMapping::getAssignmentId)
                        .filter(referenceMap::containsKey)
                        .map(referenceMap::get)
                        .flatMap(Collection::stream)
                        .filter(relationshipGrantIsNotConditional())
                        .collect(Collectors.toSet());
    }

    /**
     * Uses a paged query to retrieve all potential target object references to other
     * objects governed by this field.
     * @param context The request context
     * @param targetObject The target object from which references are gathered
     * @return A complete listing of all references on the object
     */
    private Promise<Set<JsonValue>, ResourceException> retrieveTargetPtrReferences(Context context, JsonValue targetObject) {
        Set<JsonValue> queryResults = new HashSet<>();
        // Builds the relationship collection path from the target collection, object id and field
        // leaf. For example, "managed/user", "u1" and "roles" give "managed/user/u1/roles".
        ResourcePath resourcePath = resourcePath(targetObjectSet)
                .child(targetObject.get("_id").asString())
                .child(targetPointer.leaf());
        logger.debug("Attempting to retrieve {} relationships for target object {}",
                resourcePath.leaf(), resourcePath.parent());
        QueryRequest queryRequest = Requests.newQueryRequest(resourcePath)
                .setQueryFilter(QueryFilter.alwaysTrue())
                .setPageSize(TARGET_REF_PAGE_SIZE);
        // All pages are gathered into one set of edge contents. A query failure is wrapped as a
        // SynchronizationException, and the set is returned only once paging has finished.
        return connectionFactory.pagedQueryAsync(context, queryRequest, result -> queryResults.add(result.getContent()))
                .thenCatchAsync(e -> newExceptionPromise(new SynchronizationException(e)))
                .then(ignored -> queryResults);
    }

    /**
     * Responsible for generating the final target reference state value from the processed supplied
     * {@link TargetReferenceStates} and returning this as a set of raw reference value JSON objects.
     * @return The function to generate the new target pointer value
     */
    private Function<TargetReferenceStates, Set<JsonValue>, ResourceException> buildNewTargetPtrValue() {
        return targetReferenceStates -> {

            // Additions are applied before removals. A reference present in both sets ends up
            // removed.
            Set<JsonValue> newTargetPtrValue = new HashSet<>(targetReferenceStates.originalTargetPtrState);

            logger.debug("Relationship references to be added: {}", targetReferenceStates.toBeAddedRefs);
            newTargetPtrValue.addAll(targetReferenceStates.toBeAddedRefs);

            logger.debug("Relationship references to be removed: {}", targetReferenceStates.toBeDeletedRefs);
            // Removal relies on JsonValue equality between the original edges and those selected
            // for deletion, since both come from the same original state.
            newTargetPtrValue.removeAll(targetReferenceStates.toBeDeletedRefs);

            logger.debug("Resulting {} field state: {}", targetPointer.leaf(), newTargetPtrValue);
            return newTargetPtrValue;
        };
    }

    // ------------------------------------- PIPELINE METHODS -----------------------------------------------

    /**
     * Identifies the resource collection of the references held in the target field.
     * @return The promise of the pipeline step
     */
    private Promise<String, ResourceException> lookupTargetPtrResourceCollection() {
        // The collection holding the granted objects is the target object set of the mapping
        // registered for this non-account source field.
        return mappings.mappingForNonAccountObject(applicationAccountMappingName, sourcePointer)
                .then(ObjectMapping::getTargetObjectSet);
    }

    /**
     * For use with promises, this method provides an implementation of the pipeline method
     * to retrieve an assignment id for a given non account or object reference if one exists.
     * @param context The request context
     * @return The associated assignment id for a given non account or object reference  if one exists.
     */
    private java.util.function.Function<String, Promise<Optional<String>, ResourceException>>
            lookupAssignmentForNAOReference(Context context) {
        return nonAccountObjectRef -> {
            logger.debug("Looking up assignment for non-account object reference {} on field {}",
                    nonAccountObjectRef, sourcePointer.leaf());
            return nonAccountReferenceAssignmentProvider
                    .assignmentIdForNonAccountObjectReference(context, nonAccountObjectRef,
                            applicationAccountMappingName, sourcePointer);
        };
    }

    /**
     * Generates a relationship reference to a resource id within the given collection.
     * @param resourceCollection The collection name
     * @return the relationship reference
     */
    private static java.util.function.Function<String, JsonValue> buildRelationshipRef(String resourceCollection) {
        // For example, collection "managed/assignment" and id "a1" give {"_ref":
        // "managed/assignment/a1"}.
        return resourceId -> json(object(field("_ref", resourcePath(resourceCollection).child(resourceId).toString())));
    }

    /**
     * Helper method to streamline fetching of last sync effective assignments.
     * @param targetObject the target object
     * @param outboundMappingName the name of the processed outbound mapping
     * @param lastSyncField The name of the last sync field
     * @param effectiveAssignmentsField The name of the effective assignments field
     * @return The last sync assignments for the given outbound mapping
     */
    private JsonValue getLastSyncAssignments(
            JsonValue targetObject, String outboundMappingName, String lastSyncField, String effectiveAssignmentsField) {
        // Missing last sync data or a missing entry for the mapping yields an empty list, not an
        // error.
        return targetObject.get(lastSyncField)
                .defaultTo(json(object()))
                .get(outboundMappingName)
                .get(effectiveAssignmentsField)
                .defaultTo(json(array()));
    }

    // ------------------------- PREDICATES ----------------------------

    /**
     * Generates a predicate that returns true for assignments matching a link qualifier and mapping
     * and containing an attribute for the source field.
     * @param linkQualifier The expected link qualifier
     * @param mappingName The expected mapping name
     * @return The predicate that returns true if all elements of an assignment match the requirements of this mapping
     */
    private Predicate<JsonValue> assignmentIsRelevant(String linkQualifier, String mappingName) {
        return EffectiveAssignmentProcessor.assignmentBelongsToMapping(mappingName)
                .and(EffectiveAssignmentProcessor.assignmentMatchesLinkQualifier(linkQualifier))
                .and(attributesContainField());
    }

    private Predicate<JsonValue> attributesContainField() {
        // Matches the attribute name against the last segment of the source pointer. A nested
        // source pointer is therefore compared by its leaf only.
        return assignment -> assignment
                .get("attributes")
                .defaultTo(json(array()))
                .stream()
                .anyMatch(attribute -> attribute.get("name").asString().equals(sourcePointer.leaf()));
    }

    /**
     * Combined validation of a given assignment.
     * @return The passing predicate combination.
     */
    private static Predicate<JsonValue> assignmentIsValid() {
        return assignmentHasSingleAttribute().and(assignmentAttributeMeetsCriteria());
    }

    /**
     * Generates a predicate that ensures that an assignment has a defined list of attributes with only a single
     * attribute.
     * @return The predicate for testing
     */
    private static Predicate<JsonValue> assignmentHasSingleAttribute() {
        // Attributes that are missing count as an empty list, so such an assignment fails this
        // check.
        return assignment -> assignment.get("attributes").defaultTo(
            json(array())).asList().size() == 1;
    }

    /**
     * Generates a predicate that ensures that an assignment attribute value is usable.
     * @return The predicate for testing
     */
    private static Predicate<JsonValue> assignmentAttributeMeetsCriteria() {
        return assignment -> {
            // Reading element 0 depends on the single-attribute check running first, which the
            // and() combination guarantees.
            JsonValue attributeValue = assignment.get("attributes").get(0).get("value");
            // Accepts either a String or a one-element list holding a String as the reference
            // value.
            return attributeValue.isString()
                    || (attributeValue.isList()
                            && attributeValue.asList().size() == 1
                            && attributeValue.get(0).isString());
        };
    }

    /**
     * Builds a predicate which determines whether a grant can be removed from a target reference
     * field. Conditional grants are never removed by this mapping.
     * @return predicate which returns false if a relationship is marked as conditional
     */
    private static Predicate<JsonValue> relationshipGrantIsNotConditional() {
        return edgeData -> {
            JsonValue refProps = edgeData.get("_refProperties");
            // Only a _grantType of exactly "conditional" protects an edge. Edges without
            // _refProperties are removable.
            if (refProps.isDefined("_grantType") && refProps.get("_grantType").asString().equals("conditional")) {
                logger.debug("Conditional relationship to {} will not be removed, {}",
                        edgeData.get("_ref").asString(), edgeData);
                return false;
            }
            return true;
        };
    }


    // ---------------------------- UTILITY METHODS ----------------------------

    private static String getAssignmentNonAccountRefValue(JsonValue assignment) {
        // Assumes the first attribute holds the reference value. A list value contributes only its
        // first element.
        JsonValue attributeValue = assignment.get("attributes").get(0).get("value");
        return attributeValue.isList()
                ? attributeValue.asList(String.class).get(0)
                : attributeValue.asString();
    }

    private static String getAssignmentId(JsonValue assignment) {
        return assignment.get("_id").asString();
    }

    private static boolean targetIsNotCreated(JsonValue targetObject) {
        // An object with no _id has not been stored yet, so it has no relationship edges to query.
        return !targetObject.isDefined("_id");
    }

    // ---------------------------- PROPERTY MAPPING ACCESSORS ----------------------------

    /**
     * This mapping has no transform script.
     */
    @Override
    public boolean hasTransformScript() {
        return false;
    }

    @Override
    public Optional<JsonPointer> getSourcePointer() {
        return Optional.of(sourcePointer);
    }

    @Override
    public Optional<String> getReferencedObjectType() {
        return Optional.of(referencedObjectType);
    }

    @Override
    public Optional<JsonPointer> getTargetPointer() {
        return Optional.of(targetPointer);
    }

    @Override
    public Optional<JsonPointer> getReferencedObjectField() {
        return Optional.of(referencedObjectField);
    }

    // ---------------------- PRIVATE INNER CLASSES ---------------------------
    /**
     * Holds the original, to be added and to be removed reference states of the target field together with
     * the last sync and effective assignment states. Its mutators return "this" to enable chained method calls.
     */
    private static class TargetReferenceStates {

        final Set<JsonValue> originalTargetPtrState;
        final Set<JsonValue> toBeAddedRefs;
        final Set<JsonValue> toBeDeletedRefs;

        /**
         * Last synced assignments keyed by assignment id.
         */
        private final Map<String, JsonValue> lastSyncAssignmentMap = new HashMap<>();

        /**
         * Non-account reference value of each last synced assignment, mapped to its assignment id.
         */
        private final Map<String, String> lastSyncedRefs = new HashMap<>();

        /**
         * Current effective assignments keyed by assignment id.
         */
        private final Map<String, JsonValue> effectiveAssignmentMap = new HashMap<>();

        /**
         * Non-account reference value of each effective assignment, mapped to its assignment id.
         */
        private final Map<String, String> intendedRefs = new HashMap<>();

        TargetReferenceStates(Set<JsonValue> originalTargetPtrState) {
            // Copies the incoming set so later changes to the caller's set do not alter the
            // baseline.
            this.originalTargetPtrState = new HashSet<>(originalTargetPtrState);
            toBeAddedRefs = new HashSet<>();
            toBeDeletedRefs = new HashSet<>();
        }

        private TargetReferenceStates setToBeAddedRefs(Set<JsonValue> toBeAddedRefs) {
            // Adds to the existing set instead of replacing it, so repeated calls accumulate.
            this.toBeAddedRefs.addAll(toBeAddedRefs);
            return this;
        }

        private TargetReferenceStates setToBeDeletedRefs(Set<JsonValue> toBeDeletedRefs) {
            this.toBeDeletedRefs.addAll(toBeDeletedRefs);
            return this;
        }

        private TargetReferenceStates setEffectiveAssignmentsState(List<JsonValue> effectiveAssignments) {
            effectiveAssignments.forEach(
                    assignmentStateConsumer(effectiveAssignmentMap, intendedRefs));
            return this;
        }

        private TargetReferenceStates setLastSyncAssignmentsState(List<JsonValue> lastSyncAssignments)
                throws SynchronizationException {
            for (JsonValue lastSyncAssignment : lastSyncAssignments) {
                // A last sync assignment must carry the same non-account reference value as the
                // effective assignment with the same id. Any mismatch aborts the sync rather than
                // revoking or granting against changed data.
                if (!currentAssignmentValueMatches(lastSyncAssignment)) {
                    throw new SynchronizationException("Non-account reference value for assignment "
                            + getAssignmentId(lastSyncAssignment) + " has been modified since last synchronized");
                }
                assignmentStateConsumer(lastSyncAssignmentMap, lastSyncedRefs)
                        .accept(lastSyncAssignment);
            }
            return this;
        }

        /**
         * Checks whether a reference is already covered by the last sync or effective assignment state.
         * @param nonAccountRef the reference value to check
         * @return true if the reference exists in the last synced or intended references
         */
        private boolean isNonAccountRefPresent(String nonAccountRef) {
            return lastSyncedRefs.containsKey(nonAccountRef) || intendedRefs.containsKey(nonAccountRef);
        }

        /**
         * Gives the initial state of assignment data for computing relationship state: the last sync
         * assignments, or the effective assignments if there are no last synced references.
         * @return The last sync assignments, or the effective assignments if the former is empty.
         */
        private Collection<JsonValue> getInitialAssignmentState() {
            // Keys on lastSyncedRefs being empty, not on lastSyncAssignmentMap. When no last sync
            // references exist, the current effective assignments act as the baseline for what was
            // previously granted.
            return lastSyncedRefs.isEmpty() ? effectiveAssignmentMap.values() : lastSyncAssignmentMap.values();
        }

        private Predicate<JsonValue> hasCurrentRefMatchingGrant(Set<String> currentRefs) {
            return assignment ->
                currentRefs.contains(getAssignmentNonAccountRefValue(assignment));
        }

        /**
         * Finds the most appropriate assignment data to find in the target field and compares it to
         * the desired non-account reference state to determine whether an update is required.
         * @param existingNonAccountRefs the current desired resolved reference state
         * @return List of assignments whose non-account reference value is not represented in the arg
         */
        private Collection<JsonValue> findAssignmentsWithoutMatchingRef(Set<String> existingNonAccountRefs) {
            // Returns nothing to revoke when there is no last sync assignment state and the source
            // holds no references. Otherwise, every assignment in the initial state whose
            // reference value is absent from the source set is returned. With an empty source set,
            // that means all of them.
            return lastSyncAssignmentMap.isEmpty() && existingNonAccountRefs.isEmpty() ? Collections.emptyList() :
                    getInitialAssignmentState().stream()
                    .filter(hasCurrentRefMatchingGrant(existingNonAccountRefs).negate())
                    .collect(Collectors.toList());
        }

        private boolean currentAssignmentValueMatches(JsonValue oldAssignmentState) {
            String assignmentId = getAssignmentId(oldAssignmentState);
            // An assignment id not present among the effective assignments counts as matching.
            // Only a changed value for a still-effective assignment is treated as a conflict.
            return !effectiveAssignmentMap.containsKey(assignmentId)
                || getAssignmentNonAccountRefValue(effectiveAssignmentMap.get(assignmentId))
                            .equals(getAssignmentNonAccountRefValue(oldAssignmentState));
        }

        /**
         * Returns a consumer for use with streams that will fill two maps with assignment data, one for the
         * assignments and one for their associated non-account reference values.
         * @param assignmentMap The map that contains assignment id keyed assignment data
         * @param assignmentValueIdMap The map which correlates non-account values to their assignment data id
         * @return the consumer for the iterator of assignments
         */
        private Consumer<JsonValue> assignmentStateConsumer(Map<String, JsonValue> assignmentMap,
                Map<String, String> assignmentValueIdMap) {
            return assignmentIdMapConsumer(assignmentMap)
                    .andThen(assignmentValueConsumer(assignmentValueIdMap));
        }

        private Consumer<JsonValue> assignmentIdMapConsumer(Map<String, JsonValue> assignmentIdMap) {
            // An assignment id seen twice keeps the later assignment data.
            return assignment -> assignmentIdMap.put(getAssignmentId(assignment), assignment);
        }

        private Consumer<JsonValue> assignmentValueConsumer(Map<String, String> assignmentValueMap) {
            // Keyed by reference value. Two assignments with the same value keep only the id of
            // the one processed last.
            return assignment -> assignmentValueMap.put(
                    getAssignmentNonAccountRefValue(assignment), getAssignmentId(assignment));
        }
    }
}
