/*
 * Resolves a non-account reference value to the id of an assignment, and creates the assignment
 * through a reconciliation when none is found. The public method first asks
 * NonAccountReferenceInfoProvider for the referenced object id and returns an empty Optional when
 * there is none. Otherwise it loads the linked mappings and queries the target object set of the
 * non-account mapping, filtering on an attribute value, an attribute name and the mapping name. A
 * 404 from that query, which means zero matches, triggers a reconById action on the router
 * followed by a second, identical query; any other failure is passed on. All steps are chained
 * asynchronously on promises, and each query collects its hits into a list local to that call.
 */
package org.braledex.openidm.sync;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static org.braledex.json.JsonValue.json;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.QueryFilter.and;
import static org.braledex.util.query.QueryFilter.complex;
import static org.braledex.util.query.QueryFilter.equalTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.ResultHandler;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides {@link Component} that is responsible for either discovering an existing assignment for a non-account
 * object reference (ManagedUser representation of non-account object is non-null) or provisioning one if it does not
 * yet exist.
 */
@Component(
        name = NonAccountReferenceAssignmentProvider.NAME,
        service = NonAccountReferenceAssignmentProvider.class
)
public class NonAccountReferenceAssignmentProvider {
    /** Reference name. */
    public static final String NAME = "org.braledex.openidm.sync.nonaccountreferenceassignmentprovider";
    private static final Logger logger = LoggerFactory.getLogger(NonAccountReferenceAssignmentProvider.class);
    /**
     * Array of name/value entries on an assignment; the query filter searches it once for the
     * reference value and once for the field name.
     */
    private final static JsonPointer ATTRIBUTES_PTR = JsonPointer.ptr("attributes");
    private final static JsonPointer VALUE_PTR = JsonPointer.ptr("value");
    private final static JsonPointer NAME_PTR = JsonPointer.ptr("name");
    /**
     * A Supplier rather than one shared promise, so orElseGet builds the empty-result promise only
     * on the branch where no referenced object id was found.
     */
    private final static Supplier<Promise<Optional<String>, ResourceException>> EMPTY_OPTIONAL_RESULT_PROMISE =
            () -> newResultPromise(Optional.empty());
    /**
     * Request body for each reconById action; it sends runTargetPhase false alongside the mapping
     * and id parameters.
     */
    private final static JsonValue reconOverrideConfig =
            json(Map.of("runTargetPhase", false));
    /**
     * Package-private pointer to an assignment's mapping field, used in the filter to restrict
     * matches to the managed-user source mapping name.
     */
    final static JsonPointer MAPPING_PTR = JsonPointer.ptr("mapping");
    /**
     * Serves both the assignment queries and the recon action; the constructor's reference target
     * binds it to the router component.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Resolves the linked mappings and, per field, the non-account mapping whose target object set
     * is queried.
     */
    private final Mappings syncMappings;
    /**
     * Supplies the referenced object id for a reference value; an empty result ends processing
     * with an empty Optional.
     */
    private final NonAccountReferenceInfoProvider nonAccountReferenceInfoProvider;

    /**
     * Provides an instance of NonAccountReferenceAssignmentProvider
     *
     * @param connectionFactory
     *          ConnectionFactory to use for querying and reconciling assignments
     * @param syncMappings
     *          Synchronization mappings with which to resolve mapping info
     * @param nonAccountReferenceInfoProvider
     *          NonAccountReferenceInfoProvider used to retrieve info for non-account corresponding to a reference
     */
    @Activate
    public NonAccountReferenceAssignmentProvider(@Reference(
            target = "(component.name=org.braledex.openidm.router.internal)") ConnectionFactory connectionFactory,
                                                 @Reference Mappings syncMappings,
                                                 @Reference NonAccountReferenceInfoProvider
                                                         nonAccountReferenceInfoProvider) {
        this.connectionFactory = connectionFactory;
        this.syncMappings = syncMappings;
        this.nonAccountReferenceInfoProvider = nonAccountReferenceInfoProvider;
    }

    /**
     * If the mapped field is a reference to a non-account unit of linkable objects, discern if assignment exists or
     * if it needs to be created and do so. Once ensured, then service returns assignment id
     * <p>
     * If the field is not a reference to a non-account unit of linkable objects, then do nothing and return
     * empty Optional.
     *
     * @param context
     *          Request context
     * @param referenceVal
     *          Reference value
     * @param applicationAccountSourceMappingName
     *          Name of the application account managedUser source mapping name corresponding to the non-account object
     * @param nonAccountObjectReferenceFieldName
     *          Field name representing the reference to a non-account unit linkable objects
     * @return Promise with the optional value of the assignment id; is empty if the value provided does not resolve
     * to a linked assignment
     */
    public Promise<Optional<String>, ResourceException> assignmentIdForNonAccountObjectReference(
            final Context context,
            final String referenceVal,
            final String applicationAccountSourceMappingName,
            final JsonPointer nonAccountObjectReferenceFieldName) {
        // The referenced object id is resolved first, and the linked mappings are looked up only
        // when it is present, so an unresolved reference causes no mapping lookup or query and
        // yields an empty Optional rather than an error.
        return nonAccountReferenceInfoProvider
                .referencedObjectIdForReferenceVal(context,
                        referenceVal,
                        applicationAccountSourceMappingName,
                        nonAccountObjectReferenceFieldName)
                .thenAsync(referencedObjectId -> referencedObjectId.
                        map(objectId -> syncMappings
                                .linkedMappingsForMappingName(applicationAccountSourceMappingName)
                                .thenAsync(linkedMappings -> provisionAssignmentIfNecessary(context,
                                        linkedMappings,
                                        nonAccountObjectReferenceFieldName,
                                        referenceVal,
                                        objectId)))
                        .orElseGet(EMPTY_OPTIONAL_RESULT_PROMISE));
    }

    /**
     * Returns the assignment id in a non-empty Optional, or fails. Querying first keeps an
     * existing assignment from triggering a recon. Only a 404 from the first query leads to
     * creation; ignore(HTTP_NOT_FOUND) with orElseRethrow passes every other failure on, such as
     * the SynchronizationException raised for multiple matches.
     */
    private Promise<Optional<String>, ResourceException> provisionAssignmentIfNecessary(Context context,
                                                                                        LinkedMappings linkedMappings,
                                                                                        JsonPointer
                                                                                                nonAccountObjectReferenceFieldName,
                                                                                        String referenceVal,
                                                                                        String referencedObjectId) {
        // The managed source mapping name drives both queries, while creation uses the system
        // source mapping; both come from the same LinkedMappings.
        String managedSourceMapping = linkedMappings.managedSourceMapping.getName();
        // The second query starts only after the recon action's promise completes. If it still
        // finds nothing, logSecondAssignmentQueryFailure annotates the exception, which then
        // reaches the caller.
        return queryAssignment(context,
                managedSourceMapping,
                nonAccountObjectReferenceFieldName,
                referenceVal)
                .thenCatchAsync(org.braledex.openidm.util.promise.Promises.ignore(HTTP_NOT_FOUND)
                        .andRespondAsync(() ->
                                createAssignment(context,
                                        linkedMappings.systemSourceMapping,
                                        nonAccountObjectReferenceFieldName,
                                        referencedObjectId)
                                        .thenAsync(actionResponse ->
                                                queryAssignment(context,
                                                        managedSourceMapping,
                                                        nonAccountObjectReferenceFieldName,
                                                        referenceVal)
                                                        .thenOnException(resourceException ->
                                                                logSecondAssignmentQueryFailure(resourceException,
                                                                        referencedObjectId,
                                                                        referenceVal,
                                                                        nonAccountObjectReferenceFieldName)))).orElseRethrow()
                )
                .then(Optional::of);
    }

    /**
     * Resolves to the id of the single matching resource. With one hit it returns that id. With
     * two or more hits it logs them and fails with SynchronizationException, so duplicates never
     * lead to an arbitrary assignment being chosen.
     */
    private Promise<String, ResourceException> queryAssignment(Context context,
                                                               String managedUserSourceMappingName,
                                                               JsonPointer nonAccountObjectReferenceFieldName,
                                                               String referenceId) {
        // Filled by the query's resource handler and read only after queryAsync's promise
        // completes; it is created per call, so the results of the first and second queries never
        // mix.
        List<ResourceResponse> resourceList = new ArrayList<>();
        return buildQueryRequest(managedUserSourceMappingName,
                nonAccountObjectReferenceFieldName,
                referenceId)
                .thenAsync(queryRequest -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection
                                .queryAsync(context,
                                        queryRequest,
                                        resourceList::add))
                        .thenAsync(noContent -> {
                            if (resourceList.size() == 1) {
                                return newResultPromise(resourceList.get(0).getId());
                            } else if (resourceList.size() > 1) {
                                logger.error("Found multiple resources for query{}: {}",
                                        queryRequest.toJsonValue(),
                                        resourceList);
                                return newExceptionPromise(
                                                new SynchronizationException("Multiple resources found for query " +
                                                        queryRequest.toJsonValue()));
                            }
                            // Zero matches is reported as NotFoundException because its 404 code
                            // is what ignore(HTTP_NOT_FOUND) in provisionAssignmentIfNecessary
                            // reacts to; a different exception type here would skip the creation
                            // path.
                            return newExceptionPromise(
                                            new NotFoundException("No resources found for query " +
                                                    queryRequest.toJsonValue()));
                        }));
    }

    /**
     * Looks up the non-account mapping for the system source mapping and field, then runs
     * reconById on it for the referenced object id. The action response is only logged, because
     * the caller re-queries instead of reading an id from the response.
     */
    private Promise<ActionResponse, ResourceException> createAssignment(Context context,
                                                                         ObjectMapping applicationAccountSourceMapping,
                                                                         JsonPointer nonAccountObjectReferenceFieldName,
                                                                         String referenceId) {
        return syncMappings.mappingForNonAccountObject(applicationAccountSourceMapping.getName(),
                nonAccountObjectReferenceFieldName).thenAsync(nonAccountObjectMapping ->
                reconByIdForMapping(nonAccountObjectMapping.getName(), referenceId)
                        .thenAsync(request -> connectionFactory.getConnectionAsync()
                                .thenAsync(connection -> connection.actionAsync(context, request))
                                .thenOnResult(logReconById(nonAccountObjectMapping.getName(),
                                        nonAccountObjectReferenceFieldName,
                                        referenceId))));
    }

    /**
     * The returned handler is attached with thenOnResult, so it logs the recon's JSON response
     * without altering the promise's result.
     */
    private ResultHandler<ActionResponse> logReconById(String mappingName,
                                                       JsonPointer nonAccountObjectReferenceFieldName,
                                                       String referenceId) {
        return actionResponse -> logger.info("reconById "
                        + "dispatched on mapping {} to create "
                        + "assignment out of field {} "
                        + "corresponding to id {} returned {}",
                mappingName,
                nonAccountObjectReferenceFieldName,
                referenceId,
                actionResponse.getJsonContent()
        );
    }

    /**
     * Builds an action on the recon endpoint with action reconById and the mapping and id
     * parameters. waitForCompletion is set to "true" so the action is asked not to return before
     * the reconciliation finishes, which the follow-up assignment query depends on. A
     * BadRequestException from building the request becomes a failed promise, so it flows through
     * the same chain as other ResourceExceptions.
     */
    private Promise<ActionRequest, ResourceException> reconByIdForMapping(final String mappingName,
                                                                                    final String id) {
        try {
            return newResultPromise(Requests.newActionRequest("recon",
                            ReconciliationService.ReconAction.reconById.name())
                    .setContent(reconOverrideConfig)
                    .setAdditionalParameter("mapping", mappingName)
                    .setAdditionalParameter("id", id)
                    .setAdditionalParameter("waitForCompletion", "true"));
        } catch (BadRequestException e) {
            return newExceptionPromise(e);
        }
    }

    /**
     * Targets the object set of the non-account mapping resolved from the managed-user mapping
     * name and field, and attaches the assignment filter; a failed mapping lookup fails the
     * promise before any query runs.
     */
    private Promise<QueryRequest, ResourceException> buildQueryRequest(final String managedUserSourceMappingName,
                                                                                     final JsonPointer
                                                                                             nonAccountObjectReferenceFieldName,
                                                                                     final String referenceId) {
        return syncMappings
                .mappingForNonAccountObject(managedUserSourceMappingName, nonAccountObjectReferenceFieldName)
                .then(nonAccountObjectMapping ->
                        Requests.newQueryRequest(nonAccountObjectMapping.getTargetObjectSet())
                                .setQueryFilter(queryFilterForAssignment(nonAccountObjectReferenceFieldName,
                                        managedUserSourceMappingName,
                                        referenceId)));
    }

    /**
     * Runs as a side effect when the second query fails. For a 404 it logs a warning and stores
     * the message as the exception's detail, so the caller learns which reference value and field
     * the assignment must contain. Exceptions with other codes are left as they are.
     */
    private void logSecondAssignmentQueryFailure(ResourceException resourceException,
                                                 String referencedObjectId,
                                                 String referenceVal,
                                                 JsonPointer nonAccountObjectReferenceFieldName) {
        if (resourceException.getCode() == HTTP_NOT_FOUND) {
            String message = "No assignment representing " + referencedObjectId
                    + " found. Assignment must contain the reference value " + referenceVal
                    + ", for field: " + nonAccountObjectReferenceFieldName.toString();
            logger.warn(message);
            resourceException.setDetail(json(message));
        }
    }

    /**
     * Matches an assignment when its attributes hold an entry whose value equals the reference
     * value, its attributes hold an entry whose name equals the last token of the field pointer,
     * and its mapping equals the managed-user mapping name. Example: field /groups, value g1 and
     * mapping managedUser_sys give attributes[value eq "g1"] and attributes[name eq "groups"] and
     * mapping eq "managedUser_sys".
     */
    private static QueryFilter<JsonPointer> queryFilterForAssignment(JsonPointer
                                                                             nonAccountObjectReferenceFieldName,
                                                                     String managedUserSourceMappingName,
                                                                     String nonAccountObjectReferenceValue) {
        return and(
                complex(
                        ATTRIBUTES_PTR,
                        equalTo(VALUE_PTR, nonAccountObjectReferenceValue)),
                complex(
                        ATTRIBUTES_PTR,
                        equalTo(NAME_PTR, nonAccountObjectReferenceFieldName.leaf())),
                equalTo(MAPPING_PTR, managedUserSourceMappingName));
    }
}
