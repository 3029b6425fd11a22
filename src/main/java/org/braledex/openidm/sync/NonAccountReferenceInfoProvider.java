package org.braledex.openidm.sync;

import static org.braledex.openidm.util.promise.Promises.ignore;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.query.QueryFilter.equalTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.braledex.http.protocol.Status;
import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ExceptionHandler;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.promise.ResultHandler;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve the info necessary from a non-account-object for determining whether a reference to it
 * is valid during synchronization.
 */
@Component(name = NonAccountReferenceInfoProvider.NAME, service = { NonAccountReferenceInfoProvider.class })
public class NonAccountReferenceInfoProvider {
    public static final String NAME = "org.braledex.openidm.sync.nonaccountreferenceinfoprovider";

    private static final Logger logger = LoggerFactory.getLogger(NonAccountReferenceInfoProvider.class.getName());
    // Supplies the empty result returned for the ignored status codes.
    @SuppressWarnings("RedundantTypeArguments")
    private static final Supplier<Optional<String>> EMPTY_STRING_OPTIONAL = Optional::<String>empty;
    private static final int UNAUTHORIZED = Status.UNAUTHORIZED.getCode();
    // A referenced object field equal to this pointer means the reference value is the object id
    // and is read directly.
    private static final JsonPointer REFERENCED_OBJECT_READ_FIELD = JsonPointer.ptr("_id");


    private final ConnectionFactory connectionFactory;
    private final Mappings mappings;
    // Maps a reference value to the non-account-object id it resolved to. Entries are keyed by
    // reference value alone and are only ever added, so they last for the component's lifetime.
    private final ConcurrentHashMap<String, String> validReferences;

    /**
     * Constructor.
     *
     * @param connectionFactory Used to retrieve the connection used to query and read non-account-object resources.
     * @param mappings Used to retrieve the required configurations from the mappings.
     */
    @Activate
    public NonAccountReferenceInfoProvider(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") ConnectionFactory connectionFactory,
            @Reference Mappings mappings) {
        this.connectionFactory = connectionFactory;
        this.mappings = mappings;
        this.validReferences = new ConcurrentHashMap<>();
    }

    /**
     * Checks to see if the reference to the non-account-object is valid.
     *
     * @param context The context this check is performed in.
     * @param referenceVal The reference value to check (should be a UUID).
     * @param applicationAccountMappingName The application account mapping name (ie: system_google_accounts)
     * @param applicationAccountAttributeName Which attribute on the application account references the non-account-object.
     * @return A promise of a boolean denoting validity or an error if the read failed.
     */
    Promise<Boolean, ResourceException> isNonAccountObjectReferenceValid(
            final Context context,
            final String referenceVal,
            final String applicationAccountMappingName,
            final JsonPointer applicationAccountAttributeName) {
        // A cache hit answers true without looking up the mapping, so the mapping and attribute
        // arguments are not consulted.
        if (validReferences.containsKey(referenceVal)) {
            return Promises.newResultPromise(true);
        }
        return possiblyRetrieveReferencedObject(context,
                referenceVal,
                applicationAccountMappingName,
                applicationAccountAttributeName)
                .then(Optional::isPresent);
    }

    /**
     * Retrieves the referenced non-account-object id from the reference value.
     *
     * @param context The context this check is performed in.
     * @param referenceVal The reference value to check (should be a UUID).
     * @param applicationAccountMappingName The application account mapping name (ie: system_google_accounts)
     * @param applicationAccountAttributeName Which attribute on the application account references the non-account-object.
     * @return A promise of an optionally present referenced non-account-object id or an error if the read failed.
     */
    Promise<Optional<String>, ResourceException> referencedObjectIdForReferenceVal(Context context,
            String referenceVal, String applicationAccountMappingName,
            JsonPointer applicationAccountAttributeName) {
        // The value is the id stored when this reference was first resolved.
        if (validReferences.containsKey(referenceVal)) {
            return Promises.newResultPromise(Optional.of(validReferences.get(referenceVal)));
        }
        return possiblyRetrieveReferencedObject(
                context,
                referenceVal,
                applicationAccountMappingName,
                applicationAccountAttributeName);
    }

    /**
     * Attempts to retrieve the candidate referenced non-account-object such that we can check its validity.
     * <br>
     * <br>
     * There are two ways to retrieve the candidate non-account-object:
     * <ol>
     *     <li>
     *         If the referenced object field is {@code _id}, we read
     *         {@code [provisioner-path]/[non-account-object-type]/[reference-val]} directly.
     *     </li>
     *     <li>
     *         Otherwise, we query {@code [provisioner-path]/[non-account-object-type]} using
     *         {@link QueryFilter#equalTo(Object, Object)} on the referenced object field with the
     *         reference value.
     *     </li>
     * </ol>
     *
     * @param context The context this check is performed in.
     * @param referenceVal The reference value to check (should be a UUID).
     * @param applicationAccountMappingName The application account mapping name (ie: system_google_accounts)
     * @param applicationAccountAttributeName Which attribute on the application account references the non-account-object.
     * @return A promise of an optionally present candidate referenced non-account-object id.
     */
    private Promise<Optional<String>, ResourceException> possiblyRetrieveReferencedObject(final Context context,
            final String referenceVal,
            final String applicationAccountMappingName,
            final JsonPointer applicationAccountAttributeName) {
        // A failed mapping lookup propagates as an error and does not become an invalid reference.
        return mappings.objectMappingForName(applicationAccountMappingName)
                .thenAsync(attemptNonAccountObjectLookup(context,
                        referenceVal,
                        applicationAccountAttributeName));
    }

    private AsyncFunction<ObjectMapping, Optional<String>, ResourceException> attemptNonAccountObjectLookup(
            Context context,
            String referenceId,
            JsonPointer applicationAccountAttributeName) {
        return applicationAccountMapping ->
                getNonAccountObjectPropertyMapping(applicationAccountMapping, applicationAccountAttributeName)
                        .thenAsync(readOrQueryReferencedObject(context,
                                applicationAccountMapping,
                                referenceId,
                                applicationAccountAttributeName));
    }


    private AsyncFunction<PropertyMapping, Optional<String>, ResourceException> readOrQueryReferencedObject(
            final Context context,
            final ObjectMapping applicationAccountMapping,
            final String referenceVal,
            final JsonPointer applicationAccountAttributeName) {
        // Only failures of the read or query reach the exception handler below. A property mapping
        // with no referenced object type fails with NotFoundException, and that failure propagates
        // unhandled.
        return nonAccountRefPropertyMapping -> nonAccountRefPropertyMapping.getReferencedObjectType()
                .map(pathForReferenceObjectType(applicationAccountMapping.getSourceObjectSet()))
                .map(objectResourcePath -> nonAccountRefPropertyMapping.getReferencedObjectField()
                        .filter(shouldQueryReferencedObject())
                        .map(queryReference(context, objectResourcePath, referenceVal))
                            .orElseGet(readConstitutedReference(context, pathForReferencedObject(objectResourcePath, referenceVal)))
                            .then(ResourceResponse::getId)
                            .thenOnResult(cacheIfValid(referenceVal))
                            .then(Optional::of)
                            .thenCatchAsync(referenceLookupExceptionHandler(referenceVal,
                                    objectResourcePath,
                                    applicationAccountMapping.getName())))
                .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find non-account-object type for object mapping "
                        + applicationAccountMapping.getName()
                        + " and field "
                        + applicationAccountAttributeName)));
    }

    // The read is deferred in a Supplier, so it only runs when no query field applies.
    private Supplier<Promise<ResourceResponse, ResourceException>> readConstitutedReference(Context context, ResourcePath nonAccountPath) {
        return () -> connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, Requests.newReadRequest(nonAccountPath)));
    }

    private Function<JsonPointer, Promise<ResourceResponse, ResourceException>> queryReference(Context context,
            ResourcePath nonAccountPath,
            String referenceVal) {
        return filter -> {
            // Filled by the query's resource handler as results arrive and inspected only after
            // the query completes.
            final List<ResourceResponse> resourceList = new ArrayList<>();
            final QueryRequest queryRequest = buildQueryRequest(filter, nonAccountPath, referenceVal);
            return connectionFactory.getConnectionAsync()
                    .thenAsync(connection -> connection.queryAsync(context, queryRequest, resourceList::add))
                    .thenAsync(ignored -> {
                        // The query handler collects every match before this runs. Exactly one
                        // match is required. Zero matches become a NotFoundException, which the
                        // handler treats as an invalid reference.
                        if (resourceList.size() == 1) {
                            return Promises.newResultPromise(resourceList.get(0));
                        } else if (resourceList.size() > 1) {
                            logger.error("Found multiple resources for query{}: {}", queryRequest.toJsonValue(), resourceList);
                            return newExceptionPromise(new SynchronizationException("Multiple resources found for query "
                                    + queryRequest.toJsonValue()));
                        } else {
                            return newExceptionPromise(new NotFoundException("No resources found for query "
                                    + queryRequest.toJsonValue()));
                        }
                    });
        };
    }

    private AsyncFunction<ResourceException, Optional<String>, ResourceException> referenceLookupExceptionHandler(String referenceVal,
            ResourcePath referenceObjectResourcePath,
            String appAccountMappingName) {
        // A 404, 401 or 403 turns into an empty Optional, so a missing or forbidden object counts
        // as an invalid reference rather than an error. Any other failure is logged and then
        // rethrown to the caller.
        return ignore(ResourceException.NOT_FOUND, UNAUTHORIZED, ResourceException.FORBIDDEN)
                .andRespondWith(EMPTY_STRING_OPTIONAL)
                .orHandleBy(logFailedReferenceRead(referenceVal,
                        referenceObjectResourcePath,
                        appAccountMappingName))
                .andRethrow();
    }

    private static QueryRequest buildQueryRequest(JsonPointer referenceObjectFieldPtr, ResourcePath nonAccountPath, String referenceVal) {
        return Requests.newQueryRequest(nonAccountPath).setQueryFilter(queryFilterForReferencedObject(referenceObjectFieldPtr, referenceVal));
    }

    private static QueryFilter<JsonPointer> queryFilterForReferencedObject(JsonPointer referenceObjectFieldPtr, String referenceVal) {
        return equalTo(referenceObjectFieldPtr, referenceVal);
    }

    private ExceptionHandler<ResourceException> logFailedReferenceRead(String referenceVal,
            ResourcePath nonAccountObjectPath,
            String applicationAccountMappingName) {
        // The exception is passed as the last argument beyond the placeholders, so SLF4J logs its
        // stack trace.
        return e -> logger.error("Exception caught retrieving non account object for reference value {}"
                + " in field {} for mapping {}. ",
                referenceVal, nonAccountObjectPath, applicationAccountMappingName, e);
    }

    private ResultHandler<String> cacheIfValid(String referenceVal) {
        return nonAccountObjectId -> validReferences.put(referenceVal, nonAccountObjectId);
    }

    private Promise<PropertyMapping, ResourceException> getNonAccountObjectPropertyMapping(
            ObjectMapping applicationAccountMapping,
            JsonPointer applicationAccountAttributeName) {
        // If several property mappings share this source pointer, the first one in list order is
        // used. No match fails with NotFoundException, which is not caught downstream.
        return applicationAccountMapping.getProperties()
                .stream()
                .filter(propertyMappingSourceFieldMatches(applicationAccountAttributeName))
                .findFirst()
                .map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find property mapping for field "
                        + applicationAccountAttributeName + " in object mapping "
                        + applicationAccountMapping.getName())));
    }

    private Predicate<PropertyMapping> propertyMappingSourceFieldMatches(JsonPointer applicationAccountAttributeName) {
        // Property mappings without a source pointer never match.
        return propertyMapping ->
                propertyMapping.getSourcePointer().isPresent()
                        && propertyMapping.getSourcePointer().get().equals(applicationAccountAttributeName);
    }

    private static Predicate<JsonPointer> shouldQueryReferencedObject() {
        // If the referenced object field pointer is _id, the object is read directly;
        // for any other field, a query on that field is performed.
        return referencedObjectField -> !referencedObjectField.equals(REFERENCED_OBJECT_READ_FIELD);
    }

    private Function<String, ResourcePath> pathForReferenceObjectType(String sourceObjectSet) {
        return referenceObjectType ->
                provisionerPath(sourceObjectSet)
                        .child(referenceObjectType);
    }

    private ResourcePath pathForReferencedObject(ResourcePath referencedObjectTypePath, String referenceId) {
        return referencedObjectTypePath.child(referenceId);
    }

    private ResourcePath provisionerPath(String objectSet) {
        ResourcePath objectSetPath = ResourcePath.resourcePath(objectSet);
        // Drops the last segment of the source object set to get the provisioner path, so
        // "system/google/account" becomes "system/google" and a referenced type "group" then
        // resolves to "system/google/group".
        return objectSetPath.subSequence(0, objectSetPath.size() - 1);
    }

}
