package org.braledex.openidm.sync;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * This class encapsulates the complexities of repo persistence for recon association data.
 * API surface includes the following calls:
 * <ul>
 * <li>/{@link #persistSourcePhaseAssociation(Context, String, SourceSyncOperation, String, String, String, String, ReconAssociationExceptionState, String) persistSourcePhaseAssociation},</li>
 * <li>/{@link #persistTargetPhaseAssociation(Context, String, TargetSyncOperation, String, String, String, String, ReconAssociationExceptionState) persistTargetPhaseAssociation},and</li>
 * <li>/{@link #amendReconAssociation(Context, String, SourceSyncOperation, String, String, String, String, ReconAssociationExceptionState, String) amendReconAssociation}</li>
 * </ul>
 * Each method accepts a synchronization situation as String as one of the parameters. The
 * {@link #persistSourcePhaseAssociation(Context, String, SourceSyncOperation, String, String, String, String, ReconAssociationExceptionState, String) persistSourcePhaseAssociation}
 * variant should be called during source phase otherwise the
 * {@link #persistTargetPhaseAssociation(Context, String, TargetSyncOperation, String, String, String, String, ReconAssociationExceptionState) persistTargetPhaseAssociation}
 * variant should be used.
 *<p>
 * All access to the repo is done through a {@link ConnectionFactory}. The {@link ConnectionFactory} used throughout this class is
 * currently the one obtained from {@code org/braledex/openidm/router/internal}.
 */
@ServiceDescription("OpenIDM Target Recon")
@ServiceVendor("BraleDex AS.")
@Component(name = ReconAssociationPersistence.PID, service = {ReconAssociationPersistence.class})
public class ReconAssociationPersistence {

    // Component name. Other components look this service up by it, so it must stay stable.
    static final String PID = "org.braledex.openidm.sync.reconassociationpersistence";

    static final String ASSOC_ENTRY_PATH_STRING = "recon/assoc";
    static final String REPO_ASSOC_HEADER_PATH_STRING = "repo/recon/assoc";

    // Headers live directly under this path and are keyed by reconId. Entries sit one level below
    // it, under "entry".
    static final ResourcePath REPO_ASSOC_HEADER_PATH = ResourcePath.resourcePath(REPO_ASSOC_HEADER_PATH_STRING);

    static final String REPO_ASSOC_ENTRY_PATH_STRING = REPO_ASSOC_HEADER_PATH_STRING + "/entry";

    static final ResourcePath REPO_ASSOC_ENTRY_PATH = ResourcePath.resourcePath(REPO_ASSOC_ENTRY_PATH_STRING);

    // Field names inside an entry used by the source lookup query. They must match the keys
    // written by ReconAssociationEntry.
    private static final JsonPointer RECON_ID_POINTER = JsonPointer.ptr("reconId");
    private static final JsonPointer SOURCE_OBJECT_ID_POINTER = JsonPointer.ptr("sourceObjectId");

    private static final String NULL_AMBIGUOUS_TARGET_IDS = null;
    private final ConnectionFactory connectionFactory;

    // Bound to the internal router, so every request here goes through the router rather than
    // straight to a repo service.
    @Activate
    public ReconAssociationPersistence(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                                                   ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Persists a the association, for the given context, that was made during target phase of recon.
     * <p>
     * When called during the source phase one should use the other variant,
     * {@link #persistSourcePhaseAssociation(Context, String, SourceSyncOperation, String, String, String, String, ReconAssociationExceptionState, String) persistSourcePhaseAssociation}.
     *<p>
     * If a repository exception happens while persisting, a rejected promise is returned with the
     * repository's exception.
     *
     * @param context            stores security subject, roles, transaction ids etc
     * @param reconId            Id of the recon
     * @param syncOperation      target phase sync operation (which was called initially)
     * @param linkQualifier      link qualifier used, if there's no linking then it would be {@code null}
     * @param situation          situation of the reconciling operation
     * @param action             the action performed for this situation
     * @param status             status of the persistence
     * @param exceptionState     of this association
     *
     * @return A promise that will return the ResourceResponse on completion
     */
    Promise<ResourceResponse, ResourceException> persistTargetPhaseAssociation(Context context, String reconId,
                                                                                      TargetSyncOperation syncOperation,
                                                                                      String linkQualifier,
                                                                                      String situation,
                                                                                      String action,
                                                                                      String status,
                                                                                      ReconAssociationExceptionState exceptionState) {
        // Target-phase entries always get a null ambiguous-target value; only the source phase
        // records ambiguity.
        return persistReconAssociation(context, reconId, situation, action, Phase.target.toString(), linkQualifier,
                syncOperation.getSourceObjectId(), syncOperation.getTargetObjectId(), status, exceptionState,
                NULL_AMBIGUOUS_TARGET_IDS);
    }

    /**
     * Persists a the association, for the given context, that was made during source phase of recon.
     * <p>
     * When called during the target phase one should use the other variant, which is for target phase,
     * {@link #persistTargetPhaseAssociation(Context, String, TargetSyncOperation, String, String, String, String, ReconAssociationExceptionState) persistTargetPhaseAssociation}.
     * <p>
     * If a repository exception happens while persisting, a rejected promise is returned with the
     * repository's exception.
     *
     * @param context                  stores security subject, roles, transaction ids etc
     * @param reconId                  Id of the recon
     * @param syncOperation            source phase sync operation (which was called initially)
     * @param linkQualifier            link qualifier used, if there's no linking then it would be {@code null}
     * @param situation                situation of the reconciling operation, this could be {@code null}
     *                                 if the association being persisted is the result of a normal operation.
     * @param action                   the action performed for this situation, this could be {@code null} if the association being persisted is the result of a normal operation.
     * @param status                   status of the persistence
     * @param exceptionState           of this association
     * @param ambiguousTargetObjectIds if there were any ambiguous ids found in the
     *                                 linking qualifier
     *
     * @return A promise that will return the ResourceResponse on completion.
     */
    Promise<ResourceResponse, ResourceException> persistSourcePhaseAssociation(Context context, String reconId,
                                                                                      SourceSyncOperation syncOperation,
                                                                                      String linkQualifier,
                                                                                      String situation,
                                                                                      String action,
                                                                                      String status,
                                                                                      ReconAssociationExceptionState exceptionState,
                                                                                      String ambiguousTargetObjectIds) {
        return persistReconAssociation(context, reconId, situation, action, Phase.source.toString(), linkQualifier,
                syncOperation.getSourceObjectId(), syncOperation.getTargetObjectId(), status, exceptionState,
                ambiguousTargetObjectIds);
    }

    // Always creates a new entry, letting the repo pick the id. Calling it twice for the same
    // object stores two entries. amendReconAssociation is the way to update one in place.
    private Promise<ResourceResponse, ResourceException> persistReconAssociation(Context context,
                                                                                 String reconId,
                                                                                 String situation,
                                                                                 String action,
                                                                                 String phase, /* source or target */
                                                                                 String linkQualifier,
                                                                                 String sourceObjectId,
                                                                                 String targetObjectId,
                                                                                 String status,
                                                                                 ReconAssociationExceptionState exceptionState,
                                                                                 String ambiguousTargetIds) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> {
                    // Uses the caller's context, unlike the header operations, which use an
                    // internal context.
                    return connection.createAsync(context, Requests
                        .newCreateRequest(REPO_ASSOC_ENTRY_PATH, ReconAssociationEntry
                                .newReconAssociationEntryJson(reconId, situation, action, phase, linkQualifier,
                                        sourceObjectId, targetObjectId, status,
                                        exceptionState.getProcessedExceptionState(context),
                                        exceptionState.getExceptionMessage(), exceptionState.getExceptionDetail(),
                                        ambiguousTargetIds)));
                });
    }

    /**
     * Amend an association entry to the repo for the given context.
     * <p>
     * If a repository exception happens while persisting, a rejected promise is returned with the
     * repository's exception.
     * <p>
     * This operation first calls {@link #getAssociationForSource(String, String)}
     * to determine if an association entry exists. The result is either an update to the existing
     * association or the entry is persisted as a new association.
     *
     * @param context                  stores security subject, roles, transaction ids etc
     * @param reconId                  Id of the recon
     * @param syncOperation            source phase sync operation (which was called initially)
     * @param linkQualifier            link qualifier used, if there's no linking then it would be {@code null}
     * @param situation                situation of the reconciling operation, this could be {@code null}
     *                                 if the association being persisted is the result of a normal operation.
     * @param action                   the action performed for this situation, this could be {@code null} if the association being persisted is the result of a normal operation.
     * @param status                   status of the persistence
     * @param exceptionState           of this association
     * @param ambiguousTargetObjectIds if there were any ambiguous ids found in the linking qualifier
     * @return A promise that will return the ResourceResponse on completion.
     */
    Promise<ResourceResponse, ResourceException> amendReconAssociation(Context context, String reconId,
                                                                              SourceSyncOperation syncOperation,
                                                                              String linkQualifier, String situation,
                                                                              String action, String status,
                                                                              ReconAssociationExceptionState exceptionState,
                                                                              String ambiguousTargetObjectIds) {

        return amendReconAssociation(context, reconId,
                situation,
                action,
                linkQualifier,
                syncOperation.getSourceObjectId(),
                syncOperation.getTargetObjectId(),
                status,
                exceptionState,
                ambiguousTargetObjectIds);
    }

    private Promise<ResourceResponse, ResourceException> amendReconAssociation(Context context, String reconId,
                                                                               String situation,
                                                                               String action,
                                                                               String linkQualifier,
                                                                               String sourceObjectId,
                                                                               String targetObjectId,
                                                                               String status,
                                                                               ReconAssociationExceptionState exceptionState,
                                                                               String ambiguousTargetIds) {

        // Update-or-insert: find the existing entry for this recon and source object, then update
        // it using its id and revision.
        return getAssociationForSource(reconId, sourceObjectId)
                .thenAsync(resourceResponse -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection.updateAsync(context,
                                Requests.newUpdateRequest(REPO_ASSOC_ENTRY_PATH, resourceResponse.getId(),
                                        ReconAssociationEntry.newReconAssociationEntryJson(resourceResponse.getId(), resourceResponse.getRevision(), reconId, situation,
                                                action, Phase.source.toString(), linkQualifier, sourceObjectId, targetObjectId, status,
                                                exceptionState.getProcessedExceptionState(context),
                                                exceptionState.getExceptionMessage(), exceptionState.getExceptionDetail(),
                                                ambiguousTargetIds)).setRevision(resourceResponse.getRevision()))))
                .thenCatchAsync(e -> {
                    // Only "not found" from the lookup, or from the update itself, falls through
                    // to a create. Any other failure, including a revision conflict, is rethrown
                    // to the caller.
                    if (e instanceof NotFoundException) {
                        // A new entry is created with no revision, letting the repo pick the id,
                        // so entries of other recons for the same source object are kept.
                        return connectionFactory.getConnectionAsync()
                                .thenAsync(connection -> connection.createAsync(context,
                                        Requests.newCreateRequest(REPO_ASSOC_ENTRY_PATH,
                                                ReconAssociationEntry.newReconAssociationEntryJson(reconId, situation,
                                                        action, Phase.source.toString(), linkQualifier, sourceObjectId, targetObjectId, status,
                                                        exceptionState.getProcessedExceptionState(context),
                                                        exceptionState.getExceptionMessage(), exceptionState.getExceptionDetail(),
                                                        ambiguousTargetIds))));
                    } else {
                        throw e;
                    }
                });
    }

    /**
     * Queries for an association entry for the given context, based on the sourceId. If an
     * association is found, it is returned.
     * <p>
     * This operation is called to determine if a association update or insert (create) behaviour is used.
     *
     * @return A promise containing a {@link ResourceResponse} if an association was found for the given source.
     */
    private Promise<ResourceResponse, ResourceException> getAssociationForSource(String reconId,
                                                                                 String sourceId) {
        // Holds the result between the query callback and the next stage. It stays empty when the
        // query returns nothing.
        AtomicReference<Optional<ResourceResponse>> optionalRes = new AtomicReference<>(Optional.empty());
        // Promises.when waits for the query to finish before the optional is read, so the callback
        // has already set any hit.
        return Promises.when(connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection
                        .queryAsync(ContextUtil.createInternalContext(),
                                associationForReconAndSourceQueryRequest(reconId, sourceId),

                                resourceResponse -> {
                                    // Returning false stops the query after the first hit. If
                                    // several entries match, only the first one delivered is used.
                                    optionalRes.set(Optional.of(resourceResponse));
                                    return false;
                                })))
                .thenAsync(ignored-> optionalRes.get()
                        .map(ResourceResponse::asPromise)
                        .orElseGet(()-> new NotFoundException("No association data found for recon "
                                + reconId + " and source object id " + sourceId).asPromise())
                );
    }

    /**
     * Queries for the existence of a recon association entry header for the given recon Id
     * @return A promise containing true if the recon association header is present for the given recon Id,
     *         false otherwise
     */
    Promise<Boolean, ResourceException> isAssocHeaderPresent(String reconId) {
        // Any read success counts as present; only a 404 turns into false.
        return assocHeaderRead(reconId)
                .thenAsync(ignored -> Promises.newResultPromise(true),
                        ReconAssociationPersistence::processHeaderMissingResourceException);
    }

    private static Promise<Boolean, ResourceException> processHeaderMissingResourceException(ResourceException exception) {
        // Only code 404 means "absent". Every other error stays a failure, so a repo outage is not
        // mistaken for a missing header.
        return exception.getCode() == ResourceException.NOT_FOUND
                ? Promises.newResultPromise(false) : exception.asPromise();
    }

    /**
     * Queries for the existence of a recon association entry header for the given recon Id
     * also set to an Analysis only (no repo persistence) recon.
     * @return A promise containing true if the recon association header is present and also set to perform analysis only
     */
    Promise<Boolean, ResourceException> isAssocHeaderPresentAndAnalysisOnly(String reconId) {
        // A missing header yields false, not an error. A header stored without isAnalysis fails
        // the required() check instead.
        return assocHeaderRead(reconId)
                .thenAsync(ReconAssociationPersistence::isAssocHeaderResponseAnalysisOnly,
                        ReconAssociationPersistence::processHeaderMissingResourceException);
    }

    private static Promise<Boolean, ResourceException> isAssocHeaderResponseAnalysisOnly(ResourceResponse response) {
        return Promises.newResultPromise(response.getContent().get(ReconAssociationHeader.IS_ANALYSIS).required().as(JsonValueFunctions.parseBoolean()));
    }

    private Promise<ResourceResponse, ResourceException> assocHeaderRead(String reconId) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection
                        .readAsync(ContextUtil.createInternalContext(), Requests.newReadRequest(REPO_ASSOC_HEADER_PATH.child(reconId))));
    }

    /**
     * Gets a recon association header id, if it exists, otherwise creates one from the passed in
     * parameters and returns the reconId (id of the header).
     * @return the reconId - which is also the id of the recon association header
     */
    Promise<String, ResourceException> getOrCreateAssocHeader(String reconId,
                                                            String mapping,
                                                            String sourceResourceCollection,
                                                            String targetResourceCollection,
                                                            boolean isAnalysis) {
        // The check and the create are separate calls. If two callers both see no header, the
        // second create can fail with a duplicate-id error.
        return isAssocHeaderPresent(reconId)
                .thenAsync(headerPresent -> headerPresent
                                ? Promises.newResultPromise(reconId)
                                : createAssociationHeader(reconId, mapping, sourceResourceCollection,
                                    targetResourceCollection, isAnalysis));
    }

    private Promise<String, ResourceException> createAssociationHeader(String reconId,
                                                                       String mapping,
                                                                       String sourceResourceCollection,
                                                                       String targetResourceCollection,
                                                                       boolean isAnalysis) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection
                        .createAsync(ContextUtil.createInternalContext(),
                                associationHeaderCreateRequest(reconId, mapping,
                                        sourceResourceCollection, targetResourceCollection, isAnalysis)))
                .then(ignored -> reconId);
    }

    /**
     * Creates a query request filtered by reconId and sourceId
     *
     * @param reconId ID of recon
     * @param sourceId ID of the source object
     * @return a {@link QueryRequest}
     */
    private QueryRequest associationForReconAndSourceQueryRequest(String reconId, String sourceId) {
        // Queries the per-recon "entry" view under recon/assoc, not the repo path the entries are
        // written to, and also filters by reconId.
        return Requests.newQueryRequest(reconAssocEntryViewPath(reconId))
                .setQueryFilter(QueryFilter.and(
                        QueryFilter.equalTo(RECON_ID_POINTER, reconId),
                        QueryFilter.equalTo(SOURCE_OBJECT_ID_POINTER, sourceId)));
    }

    private ResourcePath reconAssocEntryViewPath(String reconId) {
        return ResourcePath.resourcePath(ASSOC_ENTRY_PATH_STRING).child(reconId).child("entry");
    }

    /**
     * Create an instance of a {@link CreateRequest} for the association header with content filled
     * in from the parameters.
     *
     * @param reconId recon instances id
     * @param mapping mapping for this recon
     * @param sourceObjectCollection source object collection
     * @param targetObjectCollection target object collection
     * @param isAnalysis whether the recon is analysis only
     *
     * @return a {@link CreateRequest}
     */
    private CreateRequest associationHeaderCreateRequest(String reconId, String mapping,
                                                         String sourceObjectCollection,
                                                         String targetObjectCollection,
                                                         boolean isAnalysis) {
        // The id is forced to reconId, so the header can later be read directly at
        // REPO_ASSOC_HEADER_PATH/reconId.
        return Requests
                .newCreateRequest(REPO_ASSOC_HEADER_PATH,
                        ReconAssociationHeader.newReconAssociationHeaderJson(reconId, mapping,
                                sourceObjectCollection, targetObjectCollection, isAnalysis))
                .setNewResourceId(reconId);
    }

    Name associationPersistenceMetricName(String reconId, String operation) {
        // Example: reconId "r1" with operation "create" gives the name
        // recon.association-persistence, tagged recon-id=r1 and operation=create.
        return Name.name(Tags.of("recon-id", reconId).and("operation", operation),
                "recon","association-persistence");
    }

    // Reads the header, then rewrites it with the same fields plus a finish time. Stored fields
    // that are missing make the required() calls fail the promise.
    Promise<ResourceResponse, ResourceException> completeAssociationHeader(String reconId) {
        return assocHeaderRead(reconId)
                .thenAsync(response -> updateAssociationHeader(
                        assocHeaderUpdateRequest(
                                response.getId(),
                                response.getRevision(),
                                response.getContent().get(ReconAssociationHeader.MAPPING).required().asString(),
                                response.getContent().get(ReconAssociationHeader.SOURCE_RESOURCE_COLLECTION).required().asString(),
                                response.getContent().get(ReconAssociationHeader.TARGET_RESOURCE_COLLECTION).required().asString(),
                                response.getContent().get(ReconAssociationHeader.IS_ANALYSIS).required().as(JsonValueFunctions.parseBoolean()))));
    }

    private UpdateRequest assocHeaderUpdateRequest(String reconId,
                                                          String rev,
                                                          String mapping,
                                                          String sourceResourceCollection,
                                                          String targetResourceCollection,
                                                          boolean isAnalysis) {
        // The whole header is replaced, and finishTime is set to the time the request is built.
        // The read revision is sent as well, so a header changed in between is rejected rather
        // than overwritten.
        return Requests
                .newUpdateRequest(REPO_ASSOC_HEADER_PATH.child(reconId),
                        ReconAssociationHeader.newReconAssociationHeaderJson(reconId, rev, mapping,
                                sourceResourceCollection, targetResourceCollection, Instant.now().toString(), isAnalysis))
                .setRevision(rev);
    }

    private Promise<ResourceResponse, ResourceException> updateAssociationHeader(UpdateRequest request) {
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection
                        .updateAsync(ContextUtil.createInternalContext(), request));
    }

    Promise<ResourceResponse, ResourceException> deleteAssociationHeader(String reconId) {
        // Uses the blocking delete inside then(), so the connection's thread waits for the repo.
        // Only the header is deleted; nothing here removes the entries.
        return connectionFactory.getConnectionAsync()
                .then(connection -> connection.delete(ContextUtil.createInternalContext(),
                        assocHeaderDeleteRequest(reconId)));
    }

    private DeleteRequest assocHeaderDeleteRequest(String reconId) {
        return Requests.newDeleteRequest(REPO_ASSOC_HEADER_PATH.child(reconId));
    }

    public enum Phase {
        /**
         * Lower-case names because toString() is stored verbatim as the entry's phase value.
         */
        source,
        target
    }

    Promise<ResourceResponse, ResourceException> purgeAssociationStateForRecon(String reconId) {
        // Only the header is removed here.
        return deleteAssociationHeader(reconId);
    }
}
