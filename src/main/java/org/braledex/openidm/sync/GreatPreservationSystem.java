/*
 * Preserves how an existing target account differs from what the outbound mapping would produce
 * for a managed object, by turning those differences into an "__OVERRIDE__" assignment.
 * preserveAccountState runs strictly in sequence: it refuses to continue if an override assignment
 * already exists for this mapping, builds a preview of the account from the managed object, and
 * collects the fields where the real account differs. It then checks that a preview including the
 * new assignment reproduces those values, creates the assignment, and adds a reference to it in
 * the managed object's "assignments" value in memory. deletePreservedState removes a preserved
 * assignment by its resource path.
 */
package org.braledex.openidm.sync;

import static java.util.function.Predicate.not;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newDeleteRequest;
import static org.braledex.openidm.schema.SchemaField.isRelationship;
import static org.braledex.openidm.schema.SchemaField.schemaFieldHasReverseRelationship;
import static org.braledex.openidm.util.JsonUtil.jsonValueIsEqualWithoutRespectingOrder;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.ResultHandler;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preserves the differences of an existing target account by capturing them in an override assignment
 * referenced from the managed object.
 */
public class GreatPreservationSystem implements AccountPreservation {

    private static final Logger logger = LoggerFactory.getLogger(GreatPreservationSystem.class);

    /**
     * Looks up the field at ChangeDetectionImpl.ASSIGNMENTS_PTR in a schema; yields empty when the
     * schema has no such field.
     */
    private static final Function<Schema, Optional<SchemaField>> assignmentsSchemaField =
            schema -> schema.getField(ChangeDetectionImpl.ASSIGNMENTS_PTR);

    /**
     * Takes only the first resource collection path of the field, so the order of
     * getResourceCollectionPaths decides which collection is used; empty when the field lists
     * none.
     */
    private static final Function<SchemaField, Optional<ResourcePath>> assignmentResourceCollection =
            schemaField -> schemaField.getResourceCollectionPaths().stream().findFirst();

    private final IDMConnectionFactory connectionFactory;
    private final ObjectMapping inboundMapping;
    /**
     * Used for two things: its property mappings build the account preview, and its name labels
     * and filters the override assignment.
     */
    private final ObjectMapping outboundMapping;
    /**
     * Supplies the name of the managed object's effective-assignments field and is passed to each
     * EffectiveAssignmentProcessor.
     */
    private final LastSyncConfig lastSyncConfig;
    private final SchemaService schemaService;
    private final DecryptionFunction decryptFunction;

    /**
     * @param connectionFactory the IDM connection factory.
     * @param inboundMapping source->managed mapping.
     * @param outboundMapping managed->target mapping (required for account mapping info).
     * @param lastSyncConfig reference to target lastSync/syncData props.
     * @param schemaService the schema service.
     * @param decryptFunction function to decrypt fields.
     */
    public GreatPreservationSystem(IDMConnectionFactory connectionFactory,
                                   ObjectMapping inboundMapping,
                                   ObjectMapping outboundMapping,
                                   LastSyncConfig lastSyncConfig,
                                   SchemaService schemaService,
                                   DecryptionFunction decryptFunction) {

        this.connectionFactory = connectionFactory;
        this.inboundMapping = inboundMapping;
        this.outboundMapping = outboundMapping;
        this.lastSyncConfig = lastSyncConfig;
        this.schemaService = schemaService;
        this.decryptFunction = decryptFunction;
    }

    /**
     * Resolves to empty when no field differs, and no assignment is created in that case. It fails
     * with a SynchronizationException if an override assignment already exists for this mapping or
     * if the built assignment does not reproduce the account. The target id is read from the
     * managed object's "_id".
     */
    @Override
    public Promise<Optional<PreservedAccount>, ResourceException> preserveAccountState(Context context,
                                                                                       JsonValue accountObject,
                                                                                       JsonValue managedObject,
                                                                                       String linkQualifier) {
        // 1) verify we do not have an existing saved state
        // 2) figure out diff
        // 3) ensure diff is "preserved" by an override assignment
        // 4) create the override assignment and reference it from the managed object
        String targetId = getObjectId(managedObject);
        // The existence check comes first, so nothing is computed or created when an override is
        // already present.
        return verifyTargetHasNoExistingOverride(context, targetId)
                .thenAsync(determineDiffToPreserve(context, accountObject, managedObject, linkQualifier))
                .thenAsync(optionallyPreserveDiff(context, accountObject, managedObject, linkQualifier));
    }

    /**
     * Failures from the connection or the delete pass through unchanged; the info message is
     * logged only on success.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> deletePreservedState(Context context,
                                                                             ResourcePath preservedResourcePath) {
        logger.debug("Attempting to delete preserved account state for '{}'", preservedResourcePath.toString());
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.deleteAsync(context, newDeleteRequest(preservedResourcePath)))
                .thenOnResult(resourceResponse ->
                        logger.info("Successfully deleted preserved state for '{}'",
                                preservedResourcePath.toString()));
    }

    /**
     * Queries the managed object's assignments relationship with the override filter for this
     * mapping. The query handler fills responseList, and the list is inspected only after the
     * query completes.
     */
    private Promise<Void, ResourceException> verifyTargetHasNoExistingOverride(Context context, String targetId) {
        ResourcePath queryTarget = overrideAssignmentQueryTarget(targetId);
        List<ResourceResponse> responseList = new ArrayList<>();
        // Page size 1 and the single "_id" field are enough because only whether a match exists
        // matters.
        QueryRequest queryRequest = Requests.newQueryRequest(queryTarget)
                .setQueryFilter(OverrideAssignmentProcessorImpl.overrideAssignmentQueryFilter(outboundMappingName()))
                .setPageSize(1)
                // just look for presence, since there can be one and only one OA per user.
                .addField("_id");
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, responseList::add))
                .then(hasExistingOverrideAssignment(responseList, targetId));
    }

    /**
     * Any collected entry fails the promise with a SynchronizationException, which is a
     * ResourceException because it is used as one elsewhere in this class.
     */
    private org.braledex.util.Function<QueryResponse, Void, ResourceException> hasExistingOverrideAssignment(
            List<ResourceResponse> responseList, String targetId) {
        return queryResponse -> {
            if (!responseList.isEmpty()) {
                throw new SynchronizationException("Target " + targetId
                        + " cannot have an override assignment present for " + outboundMappingName());
            }
            return null;
        };
    }

    /**
     * Runs after the override check passes and ignores its Void result. The existing account's
     * "_id" goes into the assignment name.
     */
    private AsyncFunction<Void, Optional<JsonValue>, ResourceException> determineDiffToPreserve(Context context,
                                                                                                JsonValue existingAccount,
                                                                                                JsonValue managedObject,
                                                                                                String linkQualifier) {
        return ignored -> generateAccountPreview(context, existingAccount, managedObject, linkQualifier)
                .then(assignmentAttributesToPreserveAccountDiff(existingAccount))
                .then(buildPreservationAssignment(getObjectId(existingAccount), linkQualifier));
    }

    /**
     * Keeps each top-level key of the existing account that passes isFieldToPreserve, and turns it
     * into a {name, value} attribute that holds the account's own value. Example: account
     * {mail:"a@x", cn:"A"} with preview {mail:"b@x", cn:"A"} gives [{name:"mail", value:"a@x"}].
     * Keys that the preview lacks are never kept.
     */
    private org.braledex.util.Function<JsonValue, List<JsonValue>, ResourceException>
            assignmentAttributesToPreserveAccountDiff(JsonValue existingAccount) {
        return accountPreview -> {
            // Computed once per preview rather than once for each key.
            Set<String> naoRefFields = nonAccountObjectFields();
            return existingAccount.keys().stream()
                    .filter(isFieldToPreserve(accountPreview, existingAccount, naoRefFields))
                    .map(changedField -> createAssignmentAttribute(existingAccount.get(changedField)))
                    .collect(Collectors.toList());
        };
    }

    private org.braledex.util.Function<List<JsonValue>, Optional<JsonValue>, ResourceException>
            buildPreservationAssignment(String accountId, String linkQualifier) {
        // An empty list yields Optional.empty(), which optionallyPreserveDiff turns into an empty
        // result without any server call.
        return attributesForPreservation -> attributesForPreservation.isEmpty()
                ? Optional.empty()
                : Optional.of(buildOverrideAssignment(linkQualifier, attributesForPreservation, accountId));
    }

    /**
     * When the Optional is present, the assignment is verified and then created. When it is empty,
     * an already-completed empty promise is returned.
     */
    @VisibleForTesting
    AsyncFunction<Optional<JsonValue>, Optional<PreservedAccount>, ResourceException> optionallyPreserveDiff(
            Context context, JsonValue accountObject, JsonValue managedObject,
            String linkQualifier) {
        // map - if an override assignment exists then attempt to preserve the state otherwise no diff
        return optionalOverrideAssignment -> optionalOverrideAssignment
                .map(preserveAccount(context, accountObject, managedObject, linkQualifier))
                .orElseGet(() -> newResultPromise(Optional.empty()));
    }

    /**
     * Given effective assignments consist of base provisioned assignments (determined from user's role & assignments)
     * as well as the newly defined override assignment, verify that the override themselves preserve the
     * differences found.
     * @param context the server request context.
     * @param existingAccount the original account prior to override assignment preservation.
     * @param managedObject the user object.
     * @param overrideAssignment the override assignment JSON object (effective attributes).
     * @param linkQualifier the link qualifier.
     * @return a Void promise for verifying the preservation, ResourceException on failure.
     */
    private Promise<Void, ResourceException> verifyAssignmentPreservesDiff(Context context,
                                                                           JsonValue existingAccount,
                                                                           JsonValue managedObject,
                                                                           JsonValue overrideAssignment,
                                                                           String linkQualifier) {
        // need to create an effectiveAssignment entry as part of the managed object.
        JsonValue managedObjWithOverride = managedObject.copy();

        // Gives the in-memory entry an "_id" built from the hash of the assignment content, plus
        // "_rev" "1". Only the copy is changed, so the caller's managed object keeps no trace of
        // this entry.
        JsonValue overrideEffectiveEntry = overrideAssignment.copy()
                .put("_id", "mockAssignmentId" + overrideAssignment.getObject().hashCode())
                .put("_rev", "1");

        String effectiveAssignmentsField = lastSyncConfig.getEffectiveAssignmentsField();
        // Appends to the existing effective-assignments value, or creates a one-element array when
        // the field is absent.
        if (managedObjWithOverride.isDefined(effectiveAssignmentsField)) {
            managedObjWithOverride.get(effectiveAssignmentsField).add(overrideEffectiveEntry);
        } else {
            managedObjWithOverride.put(effectiveAssignmentsField, array(overrideEffectiveEntry));
        }

        // Repeats the preview with the override included and requires every account value to be
        // reproduced; otherwise the promise fails.
        return generateAccountPreview(context, existingAccount, managedObjWithOverride, linkQualifier)
                .then(verifyAccountDiffPreserved(existingAccount));
    }

    /**
     * Verification must succeed before preserveDiff runs, so an assignment that fails the check is
     * never created.
     */
    private Function<JsonValue, Promise<Optional<PreservedAccount>, ResourceException>> preserveAccount(
            Context context, JsonValue accountObject, JsonValue managedObject, String linkQualifier) {
        return overrideAssignment ->
                verifyAssignmentPreservesDiff(context, accountObject, managedObject, overrideAssignment, linkQualifier)
                        .thenAsync(preserveDiff(context, managedObject, overrideAssignment));
    }

    private org.braledex.util.Function<JsonValue, Void, ResourceException> verifyAccountDiffPreserved(
            JsonValue account) {
        // Turns the boolean check into a SynchronizationException that names the account id.
        return preservedAccount -> {
            if (!verifyAccountDiffPreserved(preservedAccount, account)) {
                throw new SynchronizationException("Override assignment failed to preserve differences for account "
                        + getObjectId(account));
            }
            return null;
        };
    }

    /**
     * Only keys that exist in both the preview and the account are compared, so account fields the
     * preview omits are not checked. For each compared key, the account value must be contained in
     * the preview value, as defined by accountDifferencesPreserved.
     */
    private static boolean verifyAccountDiffPreserved(JsonValue preservedAccount, JsonValue account) {
        return preservedAccount.keys().stream()
                .filter(fieldIsDefined(account))
                .allMatch(field -> accountDifferencesPreserved(account.get(field), preservedAccount.get(field)));
    }

    /**
     * First resolves the assignments collection from the schema, and fails before any write if it
     * cannot. Otherwise it reads the current assignment references, creates the assignment,
     * appends a reference to it, and returns a PreservedAccount. That PreservedAccount holds the
     * path <collection>/<created id> and the create response. The managed object gets the new
     * "assignments" list only in memory; no update of it is sent here.
     */
    private AsyncFunction<Void, Optional<PreservedAccount>,
            ResourceException> preserveDiff(Context context, JsonValue managedObject, JsonValue overrideAssignment) {
        return ignored ->
            getAssignmentsResourcePath()
                    .map(assignmentResCol ->
                            retrieveExistingAssignmentRefs(context, managedObject)
                                    .thenAsync(existingAssignmentRefs ->
                                            createOverrideAssignment(context, assignmentResCol,
                                                    overrideAssignment)
                                                    .thenOnResult(addOverrideAssignmentRef(managedObject,
                                                            existingAssignmentRefs, assignmentResCol))
                                    )
                                    .then(persistedAssignment ->
                                            new PreservedAccount(assignmentResCol.child(persistedAssignment.getId()),
                                                    persistedAssignment))
                                    .then(Optional::of))
                    .orElseGet(() -> newExceptionPromise(new SynchronizationException("Unable to find schema for "
                            + inboundMapping.getTargetObjectSet() + " or a direct assignments relationship was not "
                            + "found.")));
    }

    /**
     * Starts from a copy of the existing account, so fields that no mapping touches keep the
     * account's values, compare equal later and are not preserved. Each outbound property mapping
     * is applied in order, and then the effective assignments. The managed object is passed as
     * both source and old source, and a second account copy is passed as the old target. Only
     * SynchronizationException becomes a failed promise; any other exception is thrown directly.
     */
    private Promise<JsonValue, ResourceException> generateAccountPreview(Context context,
                                                                         JsonValue existingAccount,
                                                                         JsonValue managedObject,
                                                                         String linkQualifier) {
        JsonValue oldTarget = existingAccount.copy();
        JsonValue target  = existingAccount.copy();
        try {
            for (PropertyMapping propertyMapping : outboundMapping.getProperties()) {
                propertyMapping.apply(managedObject, managedObject, target, oldTarget, linkQualifier, context);
            }
            effectiveAssignmentProcessor(context, linkQualifier)
                    .applyAssignments(managedObject, managedObject, target, oldTarget);
        } catch (SynchronizationException se) {
            return newExceptionPromise(se);
        }
        return newResultPromise(target);
    }

    private Promise<ResourceResponse, ResourceException> createOverrideAssignment(Context context,
                                                        ResourcePath assignmentResourceCollection,
                                                        JsonValue overrideAssignment) {
        // Calls the blocking create inside then, so the promise completes only after the create
        // finishes. The response id later forms the reference.
        return connectionFactory.getConnectionAsync()
                .then(connection -> connection.create(context, Requests.newCreateRequest(assignmentResourceCollection,
                        overrideAssignment)));
    }

    /**
     * Prefers the "assignments" value already on the managed object, copied so the caller's JSON
     * is unchanged until addOverrideAssignmentRef replaces it. Otherwise it queries the
     * relationship with an always-true filter in pages of 2000 and collects each result's content.
     * Query failures are wrapped in a SynchronizationException.
     */
    private Promise<List<JsonValue>, ResourceException> retrieveExistingAssignmentRefs(Context context,
                                                                                       JsonValue managedObject) {
        if (managedObject.isDefined("assignments")) {
            return newResultPromise(managedObject.get("assignments")
                    .copy()
                    .as(JsonValueFunctions.listOf(org.braledex.util.Function.identity())));
        } else {
            List<JsonValue> queryResults = new ArrayList<>();
            ResourcePath resourcePath = ResourcePath
                    .resourcePath(inboundMapping.getTargetObjectSet())
                    .child(getObjectId(managedObject))
                    .child("assignments");
            // We don't really need the entire assignments object, just the link.
            logger.debug("Attempting to retrieve {} relationships for target object {}",
                    resourcePath.leaf(), resourcePath.parent());
            QueryRequest queryRequest = Requests.newQueryRequest(resourcePath)
                    .setQueryFilter(QueryFilter.alwaysTrue())
                    .setPageSize(2000);

            return connectionFactory
                    .pagedQueryAsync(context, queryRequest, result -> queryResults.add(result.getContent()))
                    .thenCatchAsync(re -> newExceptionPromise(new SynchronizationException(re)))
                    .then(queryResponse -> queryResults);
        }
    }

    /**
     * Appends {"_ref": "<collection>/<id>"} to the list and puts the whole list on the managed
     * object, replacing any earlier "assignments" value.
     */
    private ResultHandler<ResourceResponse> addOverrideAssignmentRef(JsonValue managedObject,
                                                                     List<JsonValue> existingAssignmentRefs,
                                                                     ResourcePath assignmentResCollection) {
        return createdAssignment -> {
            existingAssignmentRefs.add(createOverrideAssignmentRef(assignmentResCollection, createdAssignment.getId()));
            managedObject.put("assignments", existingAssignmentRefs);
        };
    }

    /**
     * A new processor is built for each preview, bound to the outbound mapping name and the given
     * link qualifier.
     */
    private AssignmentProcessor effectiveAssignmentProcessor(Context context, String linkQualifier) {
        return new EffectiveAssignmentProcessor(context, outboundMapping.getName(), linkQualifier, lastSyncConfig,
                decryptFunction);
    }

    /**
     * Builds <inbound target object set>/<targetId>/assignments.
     */
    private ResourcePath overrideAssignmentQueryTarget(String targetId) {
        return ResourcePath.resourcePath(inboundMapping.getTargetObjectSet())
                .child(targetId)
                .child("assignments");
    }

    /**
     * Filter out any attributes that reference a non-account-object for a given inbound mapping.  The check is merely
     * that the attribute is listed as a source property within an inbound mapping property mapping and that
     * referencedObject props are present.
     * @return String field set
     */
    private Set<String> nonAccountObjectFields() {
        // Keeps only the last segment of each source pointer, so a nested pointer such as /a/b is
        // reduced to "b" and compared against top-level account keys.
        return inboundMapping.getProperties().stream()
                .filter(propertyMapping ->
                        propertyMapping.getReferencedObjectType().isPresent()
                                && propertyMapping.getSourcePointer().isPresent())
                .map(PropertyMapping::getSourcePointer)
                .flatMap(Optional::stream)
                .map(JsonPointer::leaf)
                .collect(Collectors.toSet());
    }

    private JsonValue buildOverrideAssignment(String linkQualifier, List<JsonValue> attributes, String accountId) {
        // Example: account "acct1", mapping "mapA" and qualifier "default" give
        // "acct1_mapA_default".
        final String name = accountId + "_" + outboundMappingName() + "_" + linkQualifier;
        return json(object(
                field("name", name),
                field("description", name + " __OVERRIDE__ assignment"),
                field("mapping", outboundMappingName()),
                field("attributes", attributes),
                field("linkQualifiers", array(linkQualifier)),
                field("type", "__OVERRIDE__")));
    }

    /**
     * The attribute name is the last pointer segment of the value, which is the account key
     * because the value came from existingAccount.get(field).
     */
    private static JsonValue createAssignmentAttribute(JsonValue value) {
        return json(object(
                field("name", value.getPointer().leaf()),
                field("value", value.getObject())));
    }

    /**
     * Empty when there is no schema for the inbound target object set, when the assignments field
     * is missing, or when that field is not a relationship with a reverse relationship. It is also
     * empty when the field lists no collection.
     */
    private Optional<ResourcePath> getAssignmentsResourcePath() {
        return schemaService.getSchema(ResourcePath.resourcePath(inboundMapping
                .getTargetObjectSet()))
                .flatMap(assignmentsSchemaField)
                .filter(isRelationship.and(schemaFieldHasReverseRelationship))
                .flatMap(assignmentResourceCollection);
    }

    private String outboundMappingName() {
        return outboundMapping.getName();
    }

    private static JsonValue createOverrideAssignmentRef(ResourcePath assignmentResCollection, String assignmentId) {
        return json(object(
                field("_ref", assignmentResCollection.child(assignmentId).toString())));
    }

    private static Predicate<String> isFieldToPreserve(JsonValue preview,
                                                       JsonValue existingAccount,
                                                       Set<String> naoRefFields) {
        // A key is preserved only when all four hold, checked in this order: it is defined in the
        // preview, its account value is not empty, it is not a reference field, and its preview
        // and account values differ when order is ignored.
        return fieldIsDefined(preview)
                .and(not(jsonValueIsEmpty(existingAccount)))
                .and(not(isNAORefField(naoRefFields)))
                .and(not(objectStateIsEqualForField(preview, existingAccount)));
    }

    private static Predicate<String> isNAORefField(Set<String> naoRefFields) {
        return naoRefFields::contains;
    }

    private static Predicate<String> objectStateIsEqualForField(JsonValue accountPreview, JsonValue existingAccount) {
        return field -> jsonValueIsEqualWithoutRespectingOrder(accountPreview.get(field), existingAccount.get(field));
    }

    private static Predicate<String> fieldIsDefined(JsonValue obj) {
        return obj::isDefined;
    }

    private static Predicate<String> jsonValueIsEmpty(JsonValue obj) {
        return key -> valueIsEmpty(obj.get(key));
    }

    /**
     * Emptiness is recursive. Null, an empty string, and lists or maps whose elements are all
     * empty count as empty, so {"a":"", "b":[null]} is empty. Numbers and booleans, including 0
     * and false, never are.
     */
    private static boolean valueIsEmpty(JsonValue value) {
        if (value == null || value.isNull()) {
            return true;
        } else if (value.isList()) {
            return value.asList().isEmpty() || value.stream().allMatch(GreatPreservationSystem::valueIsEmpty);
        } else if (value.isMap()) {
            return value.asMap().isEmpty() || value.stream().allMatch(GreatPreservationSystem::valueIsEmpty);
        } else if (value.isString()) {
            return Strings.isNullOrEmpty(value.asString());
        } else {
            return false;
        }
    }

    private static String getObjectId(final JsonValue obj) {
        return obj.get("_id").asString();
    }

    /**
     * Checks that the existing value is contained in the preserved one. Maps may have extra keys
     * and lists may have extra elements, and any other values must be equal by equals. Two missing
     * or two JSON-null values match; exactly one missing or null does not. A map compared with a
     * list falls through to equals.
     */
    private static boolean accountDifferencesPreserved(final JsonValue existingAccountVal,
                                                       final JsonValue preservedAccountVal) {

        if (existingAccountVal == null && preservedAccountVal == null) {
            return true;
        } else if (existingAccountVal != null && preservedAccountVal != null) {
            if (existingAccountVal.isNull() && preservedAccountVal.isNull()) {
                return true;
            }

            if (!existingAccountVal.isNull() && !preservedAccountVal.isNull()) {
                if (existingAccountVal.isMap() && preservedAccountVal.isMap()) {
                    return compareMap(existingAccountVal, preservedAccountVal);
                } else if (existingAccountVal.isList() && preservedAccountVal.isList()) {
                    return compareList(existingAccountVal, preservedAccountVal);
                }
                return existingAccountVal.getObject().equals(preservedAccountVal.getObject());
            }
        }
        return false;
    }

    private static boolean compareMap(JsonValue existingAccountVal, JsonValue preservedAccountVal) {
        // Every existing key must appear in the preserved map and match recursively. Extra
        // preserved keys are ignored.
        if (!preservedAccountVal.keys().containsAll(existingAccountVal.keys())) {
            return false;
        }
        Predicate<String> oldAndNewMapEntryEqual = key ->
                accountDifferencesPreserved(existingAccountVal.get(key),
                        preservedAccountVal.get(key));
        return existingAccountVal.keys().stream().allMatch(oldAndNewMapEntryEqual);
    }

    private static boolean compareList(final JsonValue existingAccountVal, final JsonValue preservedAccountVal) {
        // The preserved list may be longer; each existing element must match a distinct element
        // of the preserved list.
        if (preservedAccountVal.size() < existingAccountVal.size()) {
            return false;
        }
        // Both copies are sorted by hashCode with nulls last, then matched greedily: each existing
        // element takes the first preserved element that contains it. Example: existing [a,b]
        // against preserved [b,c,a] matches.
        List<Object> oldListCopy = createSortedList(existingAccountVal.asList());
        List<Object> newListCopy = createSortedList(preservedAccountVal.asList());
        for (Object oldElement : oldListCopy) {
            int matchIndex = -1;
            for (int j = 0; j < newListCopy.size() && matchIndex < 0; j++) {
                if (accountDifferencesPreserved(json(oldElement), json(newListCopy.get(j)))) {
                    matchIndex = j;
                }
            }
            if (matchIndex < 0) {
                return false;
            }
            // Removing the matched element lets each preserved element serve only once, so
            // existing [a,a] against [a,b] fails.
            newListCopy.remove(matchIndex);
        }
        return true;
    }

    private static List<Object> createSortedList(List<Object> list) {
        List<Object> listCopy = new ArrayList<>(list);
        // Sorting a copy leaves the caller's list unchanged, and nullsLast keeps null elements
        // away from hashCode.
        listCopy.sort(Comparator.nullsLast(Comparator.comparingInt(Object::hashCode)));
        return listCopy;
    }
}
