/*
 * Links managed identities to application resources, using the schema of the target object set.
 * That schema must have an "effectiveApplications" field whose virtual property query config
 * refers to the "applications" relationship. The "applications" field must be a relationship with
 * a reverse side, and the first resource collection path of that field names where applications
 * live. applicationForMapping queries that collection for the single application whose
 * mappingNames contains the mapping, and blocks on the result. grantApplicationToTarget is
 * asynchronous. It pages through the target's existing application references and returns either
 * the unchanged target or a copy that has a new reference added.
 */
package org.braledex.openidm.sync;

import static java.util.stream.Stream.concat;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.QueryFilter.equalTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.JsonValueFunctions;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = DefaultApplicationReferenceProvider.NAME)
public class DefaultApplicationReferenceProvider implements ApplicationReferenceProvider {

    public static final String NAME = "org.braledex.openidm.sync.applicationreferenceprovider";

    private static final Logger logger = LoggerFactory.getLogger(DefaultApplicationReferenceProvider.class);

    static final String APPLICATION_RELATIONSHIP = "applications";
    static final JsonPointer APPLICATION_RELATIONSHIP_PTR = ptr(APPLICATION_RELATIONSHIP);
    static final String APPLICATION_RDVP = "effectiveApplications";
    static final JsonPointer APPLICATION_RDVP_PTR = ptr(APPLICATION_RDVP);
    private static final JsonPointer MAPPING_NAMES_PTR = ptr("mappingNames");

    /**
     * Yields empty when the schema has no "applications" field, so the Optional chains below end
     * empty.
     */
    static final Function<Schema, Optional<SchemaField>> appRelationshipSchemaField =
            schema -> schema.getField(APPLICATION_RELATIONSHIP_PTR);

    /**
     * Only the first collection path is used; a field with no paths gives empty.
     */
    static final Function<SchemaField, Optional<ResourcePath>> appResourceCollection =
            schemaField -> schemaField.getResourceCollectionPaths().stream().findFirst();

    private final IDMConnectionFactory connectionFactory;
    private final SchemaService schemaService;

    @Activate
    public DefaultApplicationReferenceProvider(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                    IDMConnectionFactory connectionFactory,
            @Reference SchemaService schemaService) {
        this.connectionFactory = connectionFactory;
        this.schemaService = schemaService;
    }

    /**
     * If no application reference exists between the targetObjectSet == targetId combination identified by the passed
     * in parameters, then a new reference between them will be added to the managed identity.  Returns a
     * promise containing a modified copy of the passed-in targetObject.  If no change was necessary
     * then the reference to identical managed identity will be present in both the promise for the value and
     * the passed in targetObject.
     *
     * @param context                   the context to use for the resource request
     * @param applicationResourcePath   the app resource path to check for grants
     * @param targetObjectSet           the target object set
     * @param targetObject              the target object
     * @param targetId                  the target ID
     * @return                          a promise containing a managed identity targetObject containing a grant for
     *                                  applicationResourcePath and the targetObjectSet == targetId combination
     */
    @Override
    public Promise<JsonValue, ResourceException> grantApplicationToTarget(Context context,
                                                                   ResourcePath applicationResourcePath,
                                                                   String targetObjectSet,
                                                                   JsonValue targetObject,
                                                                   String targetId) {

        if (applicationResourcePath == null) {
            return newExceptionPromise(new SynchronizationException("A valid application resource path must be " +
                    "provided"));
        }

        // Checks only the schema shape; unlike getApplicationResourcePath, it does not require the
        // field to list a resource collection.
        if (!targetObjectSetHasNecessaryApplicationSchema(targetObjectSet)) {
            return newExceptionPromise(new SynchronizationException("The targetObjectSet " + targetObjectSet +
                    " does not support applications"));
        }

        return updateTargetAppRefsIfGrantAbsent(context, applicationResourcePath, targetObjectSet, targetObject,
                targetId);
    }

    @Override
    public ResourcePath applicationForMapping(Context context, String mappingName, String targetObjectSet)
            throws SynchronizationException {
        try {
            // The Optional holds a promise for the full application path. An absent schema or
            // field becomes a failed promise instead, and getOrThrow blocks until either one
            // settles.
            return getApplicationResourcePath(targetObjectSet)
                    .map(appResourcePathForMapping(context, mappingName))
                    .orElseGet(() -> newExceptionPromise(new SynchronizationException(
                            "Schema was not found for " + targetObjectSet
                                    + " or did not contain required fields " + APPLICATION_RELATIONSHIP)))
                    .getOrThrow();
        } catch (SynchronizationException se) {
            // Caught first because SynchronizationException is itself a ResourceException; without
            // this clause the next one would wrap it a second time.
            throw se;
        } catch (ResourceException re) {
            throw new SynchronizationException(re);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the call stack can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new SynchronizationException(ie);
        }
    }

    private Optional<ResourcePath> getApplicationResourcePath(String targetObjectSet) {
        return schemaService.getSchema(resourcePath(targetObjectSet))
                .filter(hasApplicationRDVP())
                .flatMap(appRelationshipSchemaField)
                .filter(SchemaField.isRelationship.and(SchemaField.schemaFieldHasReverseRelationship))
                .flatMap(appResourceCollection);
    }

    private Promise<JsonValue, ResourceException> updateTargetAppRefsIfGrantAbsent(Context context,
                                                                            ResourcePath appResourcePath,
                                                                            String targetObjectSet, JsonValue
                                                                                    targetObject, String targetId) {
        return retrieveExistingAppReferences(context, targetObjectSet, targetId)
                .then(addAppRefsToTargetIfGrantAbsent(appResourcePath, targetObjectSet, targetObject, targetId));
    }

    private boolean targetObjectSetHasNecessaryApplicationSchema(String targetObjectSet) {
        return schemaService.getSchema(resourcePath(targetObjectSet))
                .filter(hasApplicationRDVP())
                .flatMap(appRelationshipSchemaField)
                .filter(SchemaField.isRelationship.and(SchemaField.schemaFieldHasReverseRelationship))
                .isPresent();
    }

    private Promise<JsonValue, ResourceException> retrieveExistingAppReferences(Context context,
                                                                                String targetObjectSet, String
                                                                                        targetObjectId) {
        // Accumulator filled by the paged query handler; the handler returns true to keep paging
        // until all references are collected.
        final JsonValue existingAppRelationships = json(array());

        QueryRequest relationshipQueryRequest = buildTargetAppRefQueryRequest(targetObjectSet, targetObjectId);

        return connectionFactory.pagedQueryAsync(context, relationshipQueryRequest, result -> {
            existingAppRelationships.add(result.getContent().getObject());
            return true;
        })
                .thenCatchAsync(re -> newExceptionPromise(new SynchronizationException(re)))
                .then(ignored -> existingAppRelationships);
    }

    private org.braledex.util.Function<JsonValue, JsonValue, ResourceException> addAppRefsToTargetIfGrantAbsent(
            ResourcePath appResourcePath, String targetObjectSet, JsonValue targetObject, String targetId) {
        return existingAppReferences -> {
            // Entering this branch means the application is in neither list, so a reference is
            // added.
            if (targetHasExistingGrantForApp(appResourcePath, existingAppReferences, targetObject)) {
                logger.info("Adding reference to application {} for managed identity {}", appResourcePath,
                        resourcePath(targetObjectSet).child(targetId));
                JsonValue updatedTarget = targetObject.copy();
                // The existing references are written first so that the copy carries the full
                // list; for example, [{_ref: a}] becomes [{_ref: a}, {_ref: app}] and not just the
                // new entry.
                updatedTarget.put(APPLICATION_RELATIONSHIP, existingAppReferences);
                updatedTarget.get("applications").add(newApplicationRef(appResourcePath));
                return updatedTarget;
            } else {
                logger.info("Managed identity {} has an existing application grant for {}",
                        resourcePath(targetObjectSet).child(targetId), appResourcePath);
                // The original object is returned as is, so callers can tell that no change was
                // made because they get back the object they passed in.
                return targetObject;
            }
        };
    }

    private Function<ResourcePath, Promise<ResourcePath, ResourceException>> appResourcePathForMapping(
            Context context, String mappingName) {
        // The id that is found is appended to the collection path; for example, a collection
        // "x/apps" and the id "7" give "x/apps/7".
        return appResourceCollection -> findApplicationForMapping(context, mappingName, appResourceCollection)
                .then(appResourceCollection::child);
    }

    private Promise<String, ResourceException> findApplicationForMapping(Context context, String mappingName,
                                                                         ResourcePath appResourceCollection) {
        final List<ResourceResponse> resourceList = new ArrayList<>();
        QueryRequest queryRequest = buildAppQueryRequest(appResourceCollection, mappingName);
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, resourceList::add))
                .thenAsync(ignored -> {
                    // Exactly one match succeeds with its id; two or more, or none, fail with a
                    // SynchronizationException.
                    if (resourceList.size() == 1) {
                        return newResultPromise(resourceList.get(0).getId());
                    } else if (resourceList.size() > 1) {
                        logger.error("Found multiple resources for query {}: {}",
                                queryRequest.toJsonValue(), resourceList);
                        return newExceptionPromise(new SynchronizationException("Multiple applications found for " +
                                mappingName + ". A mapping must only be associated with a single application."));
                    }
                    return newExceptionPromise(new SynchronizationException("No application found for mapping " +
                            mappingName));
                });
    }

    private static QueryRequest buildAppQueryRequest(ResourcePath appResourceCollection, String mappingName) {
        // A page size of two is enough to tell one match from several without reading every
        // application.
        return Requests.newQueryRequest(appResourceCollection)
                .setQueryFilter(equalTo(MAPPING_NAMES_PTR, mappingName))
                .setPageSize(2);
    }

    private static QueryRequest buildTargetAppRefQueryRequest(String targetObjectSet, String targetId) {
        // Lists every relationship entry under targetObjectSet/targetId/applications, since the
        // filter matches all.
        return Requests.newQueryRequest(resourcePath(targetObjectSet)
                .child(targetId)
                .child(APPLICATION_RELATIONSHIP))
                .setQueryFilter(QueryFilter.alwaysTrue());
    }

    private static JsonValue newApplicationRef(ResourcePath appResourcePath) {
        return json(object(field("_ref", appResourcePath.toString())));
    }

    /**
     * Despite its name, returns true when neither the existing references nor the effective applications
     * of the target already contain the given application.
     */
    private boolean targetHasExistingGrantForApp(ResourcePath appResourcePath,
                                                 JsonValue existingAppRefs,
                                                 JsonValue targetObject) {
        // Each existing reference must have a _ref. A target with no effectiveApplications is read
        // as an empty array, so only the fetched references are checked.
        return concat(existingAppRefs.stream()
                .map(ref -> ref.get("_ref").required().as(JsonValueFunctions.resourcePath())),
                targetObject.get(APPLICATION_RDVP).defaultTo(array()).stream()
                        .map(effectiveApplication -> effectiveApplication.get("_ref")
                                .as(JsonValueFunctions.resourcePath()))
        )
                .noneMatch(appResourcePath::equals);
    }

    static Predicate<Schema> hasApplicationRDVP() {
        // The predicate holds only when the effectiveApplications field defines a virtual property
        // query config and that config refers to the "applications" relationship.
        return targetSchema -> targetSchema.getField(APPLICATION_RDVP_PTR)
                .filter(SchemaField::definesVirtualPropertyQueryConfig)
                .filter(DefaultApplicationReferenceProvider::hasExpectedVirtualPropertyQueryConfig)
                .isPresent();
    }

    private static boolean hasExpectedVirtualPropertyQueryConfig(SchemaField rdvpField) {
        // Only elements of referencedRelationshipFields that are themselves lists are flattened
        // and searched. For example, [["roles","applications"]] matches, while ["applications"]
        // has no list elements and does not.
        return rdvpField.getVirtualPropertyQueryConfig().get("referencedRelationshipFields")
                .stream()
                .filter(JsonValue::isList)
                .map(referencedRelationships -> referencedRelationships.asList(String.class))
                .flatMap(List::stream)
                .anyMatch(fieldName -> APPLICATION_RELATIONSHIP.equals(fieldName));
    }
}
