/*
 * Merges changes made on a source account object into the override assignment linked to a managed
 * target object. It only does so when the target did not change in the same operation.
 * possiblyUpdateOverrideAssignment queries the target's assignments relationship for the single
 * override assignment of this mapping and decrypts it. Each of its attributes is then reconciled
 * against the source value and the decrypted lastSync state, and the assignment is patched only
 * when the reconciled attributes differ from the stored ones. The only state shared across calls
 * is the set of final configuration fields set in the constructor, so instances can be reused
 * between calls.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openidm.util.JsonUtil.jsonValueIsEqualWithoutRespectingOrder;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds each step as a promise, so failures reach the caller as a failed promise carrying a
 * SynchronizationException rather than as a thrown exception.
 */
public class OverrideAssignmentProcessorImpl implements OverrideAssignmentProcessor {

    private static final Logger logger = LoggerFactory.getLogger(OverrideAssignmentProcessorImpl.class);

    private static final String ASSIGNMENTS = "assignments";
    /**
     * Treats anything that is neither a list nor a map as a scalar, so strings, numbers, booleans
     * and null values all pass.
     */
    private static final Predicate<JsonValue> IS_SCALAR = value -> !value.isList() && !value.isMap();
    /**
     * Provisioner property flags whose attributes are left as they are, even when the source value
     * differs from the override value.
     */
    private static final List<String> provisionerFlagsToIgnore = List.of("NOT_READABLE", "NOT_RETURNED_BY_DEFAULT");

    /**
     * Package-visible so the query filter can match override assignments by their "type" field.
     */
    static final JsonPointer TYPE_PTR = JsonPointer.ptr("type");

    private final ConnectionFactory connectionFactory;
    private final LastSyncConfig lastSyncConfig;
    /**
     * Used only to build the LastSyncAssignmentProcessor that recomputes lastSync attributes.
     */
    private final String linkQualifier;
    /**
     * Serves both as the mapping value in the override query filter and as the key under the
     * target's lastSync field.
     */
    private final String linkedOutboundMappingName;
    private final DecryptionFunction decryptFunction;
    /**
     * Passed to the provisioner config provider to look up which source properties to ignore.
     */
    private final String sourceObjectSet;
    private final ProvisionerConfigProvider provisionerConfigProvider;


    /**
     * Stores its arguments without checks; a null argument only surfaces when the method that uses
     * it runs.
     */
    public OverrideAssignmentProcessorImpl(final ConnectionFactory connectionFactory, final LastSyncConfig lastSyncConfig,
                                           final String linkQualifier, final String linkedOutboundMappingName,
                                           final DecryptionFunction decryptFunction, final String sourceObjectSet,
                                           final ProvisionerConfigProvider provisionerConfigProvider) {
        this.connectionFactory = connectionFactory;
        this.lastSyncConfig = lastSyncConfig;
        this.linkQualifier = linkQualifier;
        this.linkedOutboundMappingName = linkedOutboundMappingName;
        this.decryptFunction = decryptFunction;
        this.sourceObjectSet = sourceObjectSet;
        this.provisionerConfigProvider = provisionerConfigProvider;
    }

    @Override
    public Promise<Optional<ResourceResponse>, ResourceException> possiblyUpdateOverrideAssignment(
            final Context context, final JsonValue source, final JsonValue oldTarget, final JsonValue target) {
        // Any difference between oldTarget and target skips all work and yields an empty Optional,
        // so the override assignment is never touched while the target itself is being changed.
        if (jsonValueIsEqualWithoutRespectingOrder(oldTarget, target)) { // Only process when the target has not changed.
            // The steps run in order: query for the assignment, decrypt its content, then
            // reconcile and possibly patch. An empty Optional from the query flows through the
            // decrypt step to an empty result.
            return queryOverrideAssignment(context, target.get("_id").required().asString())
                    .then(decryptOverrideAssignment())
                    .thenAsync(possiblyIntegrateSourceChanges(context, source, target));
        }
        return newResultPromise(Optional.<ResourceResponse>empty());
    }

    private Promise<Optional<ResourceResponse>, ResourceException> queryOverrideAssignment(final Context context,
                                                                                          final String targetId) {
        // The query runs against the target's assignments relationship, e.g. <managed
        // collection>/<target id>/assignments.
        ResourcePath queryTarget = overrideAssignmentQueryTarget(targetId);
        // Filled by the query's result handler; it is read only inside the step that runs after
        // the query completes.
        List<ResourceResponse> responseList = new ArrayList<>();
        // Restricts the query to the mapping's override assignments and asks for the "attributes"
        // field, which the later steps read.
        QueryRequest queryRequest = Requests.newQueryRequest(queryTarget)
                .setQueryFilter(overrideAssignmentQueryFilter(linkedOutboundMappingName))
                .addField("attributes");
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, responseList::add))
                .thenAsync(queryResponse -> {
                    // Exactly one match is returned. No match means there is nothing to update.
                    // Two or more matches fail with a message such as "Illegal state: 2 responses
                    // for query …".
                    if (responseList.size() == 1) {
                        return newResultPromise(Optional.of(responseList.get(0)));
                    } else if (responseList.size() == 0) {
                        return newResultPromise(Optional.empty());
                    } else {
                        return newExceptionPromise(new SynchronizationException("Illegal state: " + responseList.size() +
                                " responses for query " + queryRequest.toJsonValue()));
                    }
                });
    }

    /**
     * Matches entries whose mapping equals the given name and whose type is "__OVERRIDE__".
     */
    static QueryFilter<JsonPointer> overrideAssignmentQueryFilter(final String mapping) {
        return QueryFilter.and(
                QueryFilter.equalTo(NonAccountReferenceAssignmentProvider.MAPPING_PTR, mapping),
                QueryFilter.equalTo(TYPE_PTR, "__OVERRIDE__"));
    }

    /**
     * Runs as a synchronous result mapping; it is applied only after the query promise succeeds.
     */
    private Function<Optional<ResourceResponse>, Optional<JsonValue>, ResourceException> decryptOverrideAssignment() {
        return overrideAssignment -> {
            try {
                // An empty Optional stays empty. A decryption failure is rethrown as a
                // SynchronizationException, which fails the promise chain.
                return overrideAssignment.map(ResourceResponse::getContent).map(decryptFunction::decrypt);
            } catch (JsonException je) {
                throw new SynchronizationException("Failed decrypting override assignment", je);
            }
        };
    }

    /**
     * Returns the empty-Optional result when there is no override assignment. Otherwise it
     * computes the updated attributes and compares them, ignoring order, with the stored
     * "attributes". If they are equal nothing is written. If not, it patches using the
     * assignment's _refResourceId and _refResourceRev. Runtime exceptions from any of these steps
     * become a failed SynchronizationException promise.
     */
    private AsyncFunction<Optional<JsonValue>, Optional<ResourceResponse>, ResourceException> possiblyIntegrateSourceChanges(
            final Context context, final JsonValue source, final JsonValue target) {
        return overrideAssignmentOptional -> overrideAssignmentOptional.map(overrideAssignmentResponse ->
                        determineUpdatedAttributeState(context, overrideAssignmentResponse, source, target, linkedOutboundMappingName)
                                .thenAsync(updatedAttributeState -> jsonValueIsEqualWithoutRespectingOrder(overrideAssignmentResponse.get("attributes"), updatedAttributeState) ?
                                        newResultPromise(Optional.<ResourceResponse>empty()) :
                                        patchOverrideAssignment(context, target, updatedAttributeState,
                                                overrideAssignmentResponse.get("_refResourceId").required().asString(),
                                                overrideAssignmentResponse.get("_refResourceRev").required().asString()))
                                .thenCatchRuntimeExceptionAsync(runtimeException ->
                                        newExceptionPromise(new SynchronizationException(runtimeException))))
                .orElseGet(() -> newResultPromise(Optional.<ResourceResponse>empty()));
    }

    /**
     * The override assignment attribute state integrating any pending changes.
     */
    private Promise<JsonValue, ResourceException> determineUpdatedAttributeState(
            final Context context, final JsonValue overrideAssignment, final JsonValue source, final JsonValue target,
            final String linkedOutboundMappingName) {

        // The set of ignored properties is fetched first, because the per-attribute decisions
        // below depend on it.
        Promise<Set<JsonPointer>, ResourceException> attributesToIgnorePromise =
                provisionerConfigProvider.provisionerPropertiesToIgnoreAsync(context, sourceObjectSet,
                        source, provisionerFlagsToIgnore);

        // Reads the lastSync effective assignments for this mapping and decrypts them. It turns
        // each override attribute into a promise of its reconciled map and waits for all of them
        // with when. The resulting list is wrapped into a JsonValue that becomes the new
        // "attributes" value.
        return attributesToIgnorePromise.thenAsync(attributesToIgnore ->
                getLastSyncAssignments(target, lastSyncConfig.getLastSyncField(), linkedOutboundMappingName,
                        lastSyncConfig.getEffectiveAssignmentsField())
                        .map(decryptFunction::decrypt)
                        .map(lastSyncAssignments -> when(overrideAssignment.get("attributes")
                                .stream()
                                .map(determineAttributeUpdates(context, linkedOutboundMappingName, source,
                                        target, lastSyncAssignments, attributesToIgnore,
                                        overrideAssignment.get("_refResourceId").required().asString()))
                                .collect(Collectors.toList()))
                                .then(JsonValue::new))
                        .orElseGet(() -> {
                            // Without lastSync state there is nothing to compare against, so the
                            // update fails instead of guessing.
                            String message = "Illegal state: No " + lastSyncConfig.getLastSyncField() +
                                    " state for target object with id " + target.get("_id") + " for mapping " +
                                    linkedOutboundMappingName;
                            logger.warn(message);
                            return newExceptionPromise(new SynchronizationException(message));
                        }));
    }

    /**
     * Builds the pointer /<lastSync field>/<mapping name>/<effective assignments field> into the
     * target object.
     */
    private Optional<JsonValue> getLastSyncAssignments(final JsonValue targetObject, final String lastSyncFieldName,
                                                       final String linkedOutboundMappingName,
                                                       final String effectiveAssignmentsFieldName) {
        return Optional.ofNullable(
                targetObject.get(ptr(lastSyncFieldName, linkedOutboundMappingName, effectiveAssignmentsFieldName)));
    }

    /**
     * Each returned promise yields the attribute's map, either unchanged or with a new "value".
     */
    private java.util.function.Function<JsonValue, Promise<Map<String, Object>, ResourceException>> determineAttributeUpdates(
            final Context context, final String linkedOutboundMappingName, final JsonValue source,
            final JsonValue target, final JsonValue lastSyncAssignments, final Set<JsonPointer> attributesToIgnore,
            final String overrideAssignmentId) {

        return overrideAssignmentAttribute -> {
            // Every override attribute must carry a "name"; its absence throws and fails the
            // chain.
            final String attributeName = overrideAssignmentAttribute.get("name").required().asString();

            // Reconciles only when all three hold: the source has a non-null value for the
            // attribute, the attribute is not ignored, and the source value differs from the
            // override value.
            if (!source.get(attributeName).isNull() &&
                    !isAttributeToIgnore(attributesToIgnore, attributeName) &&
                    !jsonValueIsEqualWithoutRespectingOrder(overrideAssignmentAttribute.get("value"),
                            source.get(attributeName))) {
                // Works on a copy so the original attributes stay unchanged for the equality check
                // that decides whether to patch.
                JsonValue overrideAssignmentAttributeCopy = overrideAssignmentAttribute.copy();
                // Recomputes the assignment processor's lastSync attributes for this attribute,
                // then looks up the same attribute in the lastSync copy of this override
                // assignment.
                return lastSyncAssignmentProcessorAttributes(context, linkedOutboundMappingName, target)
                    .thenAsync(lastSyncAssignmentProcessorAttrs ->
                        attributeFromLastSyncState(lastSyncAssignments, overrideAssignmentId, attributeName)
                            .map(potentiallyUpdateOverrideAssignmentAttribute(source, target,
                                overrideAssignmentAttributeCopy, overrideAssignmentId,
                                lastSyncAssignmentProcessorAttrs))
                        .orElseGet(() -> {
                            // When lastSync has no entry for this attribute, there is no base to
                            // detect conflicts against, so the source value simply replaces the
                            // override value.
                            final String path = overrideAssignmentPath(target, overrideAssignmentId).toString();
                            logger.warn("No lastSync state for attribute " + attributeName +
                                    " in override assignment " + path +
                                    ". Simply setting attribute value to corresponding value in the account object field.");
                            overrideAssignmentAttributeCopy.asMap().put("value", source.get(attributeName).getObject());
                            return newResultPromise(overrideAssignmentAttributeCopy.asMap());
                    }));
            } else { // Skip any null attributes or those set to ignore or when there are no source changes.
                // Returns the original attribute map unchanged.
                return newResultPromise(overrideAssignmentAttribute.asMap());
            }
        };
    }

    /**
     * Calls applyAssignments with null arguments apart from the target and an empty map, so the
     * map collects the processor's view of the lastSync attribute values. A
     * SynchronizationException from it becomes a failed promise.
     */
    private Promise<JsonValue, ResourceException> lastSyncAssignmentProcessorAttributes(final Context context,
            final String linkedOutboundMappingName, final JsonValue target) {
        final JsonValue processorAttributes = json(object());
        try {
            lastSyncAssignmentProcessor(context, linkedOutboundMappingName)
                .applyAssignments(target, null, processorAttributes, null);
        } catch (final SynchronizationException e) {
            return newExceptionPromise(e);
        }
        return newResultPromise(processorAttributes);
    }

    private LastSyncAssignmentProcessor lastSyncAssignmentProcessor(Context context,
                                                                    String linkedOutboundMappingName) {
        // Creates a new processor on every call and shares no state between calls.
        return new LastSyncAssignmentProcessor(context, linkedOutboundMappingName, linkQualifier, lastSyncConfig,
                decryptFunction);
    }

    /**
     * Takes the lastSync assignment whose _id equals the override assignment id, then the first of
     * its attributes whose "name" matches. Returns empty if either is absent.
     */
    private Optional<JsonValue> attributeFromLastSyncState(final JsonValue lastSyncAssignments,
                                                           final String overrideAssignmentId, final String attributeName) {
        return lastSyncAssignments.stream()
                .filter(assignment -> overrideAssignmentId.equals(assignment.get("_id").getObject()))
                .flatMap(overrideAssignment -> overrideAssignment.get("attributes")
                        .asList()
                        .stream())
                .map(JsonValue::new)
                .filter(attribute -> attribute.get("name").getObject().equals(attributeName))
                .findFirst();
    }

    /**
     * Chooses list or singleton handling from the current override value's type, not from the
     * source value's type.
     */
    private java.util.function.Function<JsonValue, Promise<Map<String, Object>, ResourceException>> potentiallyUpdateOverrideAssignmentAttribute(
            final JsonValue source, final JsonValue target, final JsonValue overrideAssignmentAttribute,
            final String overrideAssignmentId, final JsonValue lastSyncAttributesFromAssignmentProcessor) {

        /*
         For a list attribute, the lastSync attribute state computed by the assignment processor is needed as well,
         to determine which values were added in the source since the last sync.
         */

        return lastSyncAttributeFromOverrideAssignment -> {
            if (overrideAssignmentAttribute.get("value").isList()) {
                return handleOverrideAssignmentListAttribute(source, overrideAssignmentAttribute,
                        lastSyncAttributeFromOverrideAssignment, lastSyncAttributesFromAssignmentProcessor);
            } else {
                return handleOverrideAssignmentSingletonAttribute(source, target, overrideAssignmentAttribute,
                        lastSyncAttributeFromOverrideAssignment, overrideAssignmentId);
            }
        };
    }

    /*
     Handle singleton attribute.
     Takes over the account-object-field value if it diverges from the lastSync state, unless the
     override-assignment-attribute value diverges from the lastSync state as well.
    */
    private Promise<Map<String, Object>, ResourceException> handleOverrideAssignmentSingletonAttribute(
            final JsonValue source, final JsonValue target, final JsonValue overrideAssignmentAttribute,
            final JsonValue lastSyncAttributeFromOverrideAssignment, final String overrideAssignmentId) {

        // Three values are compared: lastSync L, source S and override O.
        final String overrideAssignmentAttributeName = overrideAssignmentAttribute.get("name").required().asString();

        // Example with L="a". If S="a", O is kept. If S="b" and O="a", O becomes "b". If S="b" and
        // O="c", both sides changed and the update fails.
        if (!jsonValueIsEqualWithoutRespectingOrder(lastSyncAttributeFromOverrideAssignment.get("value"),
                source.get(overrideAssignmentAttributeName))) {
            if (!jsonValueIsEqualWithoutRespectingOrder(lastSyncAttributeFromOverrideAssignment.get("value"),
                    overrideAssignmentAttribute.get("value"))) {
                // Handling case of already having both override attribute value and corresponding account object field
                // value diverging from the lastSync state.
                final String path = overrideAssignmentPath(target, overrideAssignmentId).toString();
                final String message = "Singleton attribute state for attribute " + overrideAssignmentAttributeName +
                        " in override assignment " + path + " and in account object " + source.get("_id") +
                        " both diverge from the lastSync state, indicating conflicting changes on both the managed " +
                        "and account objects for a singleton attribute, changes which cannot be reconciled. This is " +
                        "a SOURCE_TARGET_CONFLICT condition.";
                logger.warn(message);
                return newExceptionPromise(new SynchronizationException(message));
            }
            // Writes into the copied attribute map, which is then returned as the reconciled
            // attribute.
            overrideAssignmentAttribute.asMap()
                    .put("value", source.get(overrideAssignmentAttributeName).getObject());
            return newResultPromise(overrideAssignmentAttribute.asMap());
        }
        // Source attribute value unchanged since the lastSync state.
        return newResultPromise(overrideAssignmentAttribute.asMap());
    }

    /*
     Handle _list_ attribute.
     For scalar values, values added to or removed from the account-object-field are merged into the
     override-assignment-attribute value. Otherwise the account-object-field value is taken over if it diverges from
     the lastSync state, unless the override-assignment-attribute value diverges from the lastSync state as well.
    */
    private Promise<Map<String, Object>, ResourceException> handleOverrideAssignmentListAttribute(
            final JsonValue source, final JsonValue overrideAssignmentAttribute,
            final JsonValue lastSyncAttributeFromOverrideAssignment,
            final JsonValue lastSyncAttributesFromAssignmentProcessor) {

        // Two lastSync views are used: additions are checked against the processor's lastSync
        // values, and removals against the lastSync values of this override assignment.
        final String overrideAssignmentAttributeName = overrideAssignmentAttribute.get("name").required().asString();

        // Attribute lastSync state when not considering possible override assignment.
        final JsonValue lastSyncAttributeValueFromAssignmentProcessor =
                lastSyncAttributesFromAssignmentProcessor.get(overrideAssignmentAttributeName);

        // Reads the lastSync value of this attribute as recorded for the override assignment.
        final JsonValue lastSyncAttributeValueFromOverrideAssignment =
                lastSyncAttributeFromOverrideAssignment.get("value");
        // Source attribute value.
        final JsonValue sourceAttributeValue = source.get(overrideAssignmentAttributeName);
        // override-assignment-attribute value.
        final JsonValue overrideAssignmentAttributeValue = overrideAssignmentAttribute.get("value");

        // Example: processor lastSync [x,y], override lastSync [x,y], source [x,z], override
        // [x,y,w]. z is added, giving [x,y,w,z]. y is missing from the source, so it is removed,
        // giving [x,w,z]. An empty list counts as all scalars.
        if (containsOnlyScalars(sourceAttributeValue) && containsOnlyScalars(lastSyncAttributeValueFromOverrideAssignment)) {

            // Values in the source that are neither in the lastSync state nor in the override assignment.
            final List<Object> attributesAddedInSource = sourceAttributeValue.stream()
                    .filter(isNotContainedIn(lastSyncAttributeValueFromAssignmentProcessor).and(
                            isNotContainedIn(overrideAssignmentAttributeValue)))
                    .map(JsonValue::getObject)
                    .collect(Collectors.toList());
            // Add new attributes.
            overrideAssignmentAttributeValue.asList().addAll(attributesAddedInSource);
            // Remove attributes no longer present in the source.
            final JsonValue attributesRemovedFromSource = json(
                    lastSyncAttributeValueFromOverrideAssignment.stream()
                            .filter(isNotContainedIn(sourceAttributeValue))
                            .map(JsonValue::getObject)
                            .collect(Collectors.toList()));
            // Replaces the value with a new list that leaves out each element removed in the
            // source, including any duplicates of it.
            overrideAssignmentAttribute.asMap().put("value", overrideAssignmentAttributeValue.stream()
                    .filter(isNotContainedIn(attributesRemovedFromSource))
                    .map(JsonValue::getObject)
                    .collect(Collectors.toList()));
        } else if (!jsonValueIsEqualWithoutRespectingOrder(
                sourceAttributeValue, lastSyncAttributeValueFromOverrideAssignment)) {
            // Non-scalar case.
            if (!jsonValueIsEqualWithoutRespectingOrder(
                    lastSyncAttributeValueFromOverrideAssignment, overrideAssignmentAttributeValue)) {
                // Both the source and the override-assignment-attribute values diverge from the lastSync state.
                final String message = "Override-assignment attribute state for attribute " +
                        overrideAssignmentAttributeName + " and state in account object " + source.get("_id") +
                        " both diverge from the lastSync state, indicating conflicting changes on both the " +
                        "managed and account objects for an array attribute containing non-scalars. This is " +
                        "a SOURCE_TARGET_CONFLICT condition.";
                logger.warn(message);
                return newExceptionPromise(new SynchronizationException(message));
            }
            // Only the source changed for this list of non-scalars, so it replaces the override
            // value as a whole.
            overrideAssignmentAttribute.asMap().put("value", sourceAttributeValue.getObject());
        }
        return newResultPromise(overrideAssignmentAttribute.asMap());
    }

    /**
     * Returns true for an empty collection, because allMatch holds vacuously.
     */
    private boolean containsOnlyScalars(final JsonValue value) {
        return value.stream().allMatch(IS_SCALAR);
    }

    /**
     * Compares elements by equals on their underlying objects, so membership is exact and
     * order-independent.
     */
    private Predicate<JsonValue> isContainedIn(final JsonValue container) {
        return potentialMember -> container.stream().anyMatch(containerElement ->
                potentialMember.getObject().equals(containerElement.getObject()));
    }

    private Predicate<JsonValue> isNotContainedIn(final JsonValue container) {
        return Predicate.not(isContainedIn(container));
    }

    /**
     * Sends a single replace operation on "attributes" that carries the stored revision, so the
     * patch applies only to that revision of the assignment.
     */
    private Promise<Optional<ResourceResponse>, ResourceException> patchOverrideAssignment(
            final Context context, final JsonValue target, final JsonValue updatedAttributes,
            final String overrideAssignmentId, final String overrideAssignmentRev) {
        // Builds the patch target path from the referenced collection and the override assignment
        // id. If no collection can be found, the patch fails with an illegal-state error.
        return overrideAssignmentPath(target, overrideAssignmentId).map(patchTarget -> {
            final PatchRequest patchRequest = Requests.newPatchRequest(patchTarget,
                            PatchOperation.replace("attributes", updatedAttributes))
                    .setRevision(overrideAssignmentRev);
            return connectionFactory.getConnectionAsync()
                    .thenAsync(connection -> connection.patchAsync(context, patchRequest))
                    .thenOnResult(resourceResponse -> logger.info("Patched override-assignment " + patchTarget +
                            " to integrate source changes."))
                    .then(Optional::of);
        }).orElseGet(() -> newExceptionPromise(new SynchronizationException(
                "Illegal state: no _refResourceCollection in the managed object's assignments relationship field.")));
    }

    /**
     * Reads only the first assignment's _refResourceCollection. An absent, empty or non-list
     * assignments field, or a non-string first entry, yields empty.
     */
    private Optional<ResourcePath> managedAssignmentsReferencedResourceCollection(final JsonValue target) {
        // Determine the base-path for any override-assignments related to this target.
        if (target.get(ASSIGNMENTS).isList() && !target.get(ASSIGNMENTS).asList().isEmpty() &&
                target.get(ASSIGNMENTS).get(0).get("_refResourceCollection").isString()) {
            return Optional.of(ResourcePath.resourcePath(
                    target.get(ASSIGNMENTS).get(0).get("_refResourceCollection").required().asString()));
        }
        return Optional.empty();
    }

    private Optional<ResourcePath> overrideAssignmentPath(final JsonValue target, final String overrideAssignmentId) {
        // Appends the override assignment id to the collection path. It stays empty whenever the
        // collection path is empty.
        return managedAssignmentsReferencedResourceCollection(target).flatMap(resourceCollection ->
                Optional.of(resourceCollection.child(overrideAssignmentId)));
    }

    /**
     * Uses the configured managed-object collection, giving <collection>/<target id>/assignments.
     */
    private ResourcePath overrideAssignmentQueryTarget(final String targetId) {
        return ResourcePath.resourcePath(lastSyncConfig.getManagedObjectResourceCollection()).child(targetId).child(ASSIGNMENTS);
    }

    /**
     * Builds a single-segment pointer from the name, so only top-level property names can match.
     */
    private boolean isAttributeToIgnore(final Set<JsonPointer> attributesToIgnore, final String attributeName) {
        return attributesToIgnore.contains(JsonPointer.ptr(attributeName));
    }
}
