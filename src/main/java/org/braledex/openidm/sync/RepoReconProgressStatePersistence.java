package org.braledex.openidm.sync;

import static java.util.Comparator.comparing;
import static java.util.concurrent.Executors.newSingleThreadScheduledExecutor;
import static java.util.stream.Collectors.toList;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newDeleteRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.ResourceException.newResourceException;
import static org.braledex.openidm.util.ContextUtil.createInternalContext;
import static org.braledex.util.Threads.newThreadFactory;
import static org.braledex.util.encode.Base64.decode;
import static org.braledex.util.promise.Promises.allDone;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.QueryFilter.alwaysTrue;
import static org.slf4j.LoggerFactory.getLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;

/**
 * The {@link RepoReconProgressStatePersistence} component is responsible for persisting interim states of
 * reconciliations, retrieving and aggregating those persisted states (into a stats report), and deleting the persisted
 * states.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Progress State Persistence")
@Component(name = RepoReconProgressStatePersistence.PID, service = RepoReconProgressStatePersistence.class,
        reference = @Reference(name = "ref_RepoReconProgressStatePersistence_RepoService", service = RouteService.class,
        target = "(openidm.router.prefix=repo/*)"))
public class RepoReconProgressStatePersistence implements AutoCloseable {
    static final String PID = "org.braledex.openidm.recon.progressstatepersistence";
    private static final Logger logger = getLogger(RepoReconProgressStatePersistence.class);

    @VisibleForTesting
    static final String SERIALIZED_STATE_KEY = "serializedState";
    @VisibleForTesting
    static final String RECON_ID = "reconId";
    @VisibleForTesting
    static final int QUERY_PAGE_SIZE = 1000;
    @VisibleForTesting
    static final ResourcePath RECON_STATE_RESOURCE = new ResourcePath("repo", "reconprogressstate");

    private static final String START_TIME = "startTime";
    private static final String IS_COMPLETE = "isComplete";
    private static final JsonPointer RECON_ID_POINTER = new JsonPointer(RECON_ID);
    /**
     * Orders persisted states by their stored start time, oldest first; a state lacking startTime
     * fails asLong, which surfaces as a JsonValueException in the caller.
     */
    private static final Comparator<JsonValue> START_TIME_COMPARATOR =
            comparing(v -> v.get(START_TIME).asLong());
    /**
     * Delete only needs the id and revision of each state, so the query for deletion asks for just
     * these fields instead of the serialized state.
     */
    private static final String[] FIELDS_FOR_DELETE = { "_id", "_rev" };
    private final String nodeId;
    private final IDMConnectionFactory connectionFactory;
    /**
     * Threads are non-daemon and numbered from the pattern; the single thread runs the orphan
     * cleanup submitted at activation.
     */
    private final ThreadFactory threadFactory =
            newThreadFactory(null, "OrphanedReconProgressStateCleanup-%d", false);
    private final ExecutorService executorService = newSingleThreadScheduledExecutor(threadFactory);

    @Activate
    public RepoReconProgressStatePersistence(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory
                    connectionFactory) {
        this.connectionFactory = connectionFactory;
        // The node id decides which orphaned, non-clustered recons this instance may cancel at
        // startup.
        nodeId = IdentityServer.getInstance().getProperty("openidm.node.id");
        // Cleanup runs off the activation thread because it queries and updates the repo and waits
        // on every update before returning.
        executorService.submit(() -> {
            cleanupOrphanedReconProgressState()
                    .forEach(reconId -> logger.warn("Marked orphaned (non-clustered) reconciliation {} canceled.",
                            reconId));
        });
    }

    @Override
    @Deactivate
    public void close() {
        // Only stops new work; a cleanup already running is left to finish.
        executorService.shutdown();
    }

    /**
     * Persists an interim {@link ReconProgressState} instance.
     *
     * @param reconId the recon id the state of which will be persisted.
     * @param instance the interim {@link ReconProgressState} instance to persist
     * @throws SynchronizationException should an exception be encountered during the persisting of the state.
     */
    ResourceResponse persistInstance(String reconId, ReconProgressState instance) throws SynchronizationException {
        try {
            return connectionFactory.getConnection()
                    .create(ContextUtil.createInternalContext(),
                            Requests.newCreateRequest(RECON_STATE_RESOURCE,
                                    makeInterimReconProgressState(reconId, instance)));
        } catch (IOException e) {
            String message = String.format("Exception caught persisting interim recon state instance for "
                    + "recon id %s. Exception: %s", reconId, e);
            logger.error(message, e);
            throw new SynchronizationException(message, e);
        }
    }

    private JsonValue makeInterimReconProgressState(String reconId, ReconProgressState state) throws IOException {
        // The state is Java-serialized and then Base64-encoded so it can be stored as a plain
        // string field in the repo record.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(state);
            // Flush before reading the byte array, otherwise buffered object data would be missing
            // from the encoded string.
            oos.flush();
            String serializedRepresentation = Base64.encode(os.toByteArray());
            // startTime and isComplete are copied out of the serialized state so queries can sort
            // and filter without deserializing every record.
            return json(object(field(RECON_ID, reconId),
                    field(SERIALIZED_STATE_KEY, serializedRepresentation),
                    field(START_TIME, state.getReconStats().getStartTime()),
                    field(IS_COMPLETE, state.getReconStage().isComplete())));
        }
    }

    /**
     * Updates the persisted state of an interim {@link ReconProgressState} instance.
     *
     * @param id the internal resource id of the persisted interim state that will be updated to the state contained
     *           in the passed {@link ReconProgressState} instance.
     * @param reconId the recon id the state of which will be updated.
     * @param instance the interim {@link ReconProgressState} instance with the state of the recon for this node at
     *                 the time of this call.
     * @throws SynchronizationException will be thrown if an error is encountered when trying to update the interim
     * {@link ReconProgressState}.
     */
    ResourceResponse updateInstance(String id, String reconId, ReconProgressState instance)
            throws SynchronizationException {
        try {
            UpdateRequest updateRequest = Requests.newUpdateRequest(RECON_STATE_RESOURCE, id,
                    makeInterimReconProgressState(reconId, instance));
            return connectionFactory.getConnection().update(ContextUtil.createInternalContext(), updateRequest);
        } catch (IOException e) {
            String message = String.format("Exception caught updating interim recon state instance for "
                    + "recon id %s. Exception: %s", reconId, e);
            logger.error(message, e);
            throw new SynchronizationException(message, e);
        }
    }

    /**
     * Marks a {@link ReconProgressState} instance as canceled for a given reconId.
     *
     * @param reconId the id of the recon to mark as canceled.
     * @return a promise of the updated state, or of the exception encountered while marking it canceled.
     */
    Promise<ResourceResponse, ResourceException> forceMarkCanceled(String reconId) {
        try {
            // Only the first persisted record for the recon is rewritten; other nodes' records for
            // the same recon are left as they are.
            ResourceResponse response = getStateForReconId(reconId).stream().findFirst()
                    .orElseThrow(() -> newResourceException(ResourceException.NOT_FOUND,
                            "Unable to mark reconciliation with id " + reconId + " as canceled."));
            // This replaces the current state of the first persisted instance with the canceled state.
            return newResultPromise(updateInstance(response.getId(), reconId,
                    deserializeReconcilationState(response.getContent().get(SERIALIZED_STATE_KEY).required().asString())
                            .markCanceled()));
        } catch (ResourceException e) {
            // NotFoundException is a ResourceException and so passes through as is rather than
            // being wrapped.
            return newExceptionPromise(e);
        } catch (IOException | ClassNotFoundException e) {
            String message = String.format("Exception caught marking recon %s canceled. Exception: %s", reconId, e);
            return newExceptionPromise(new SynchronizationException(message, e));
        }
    }

    /**
     * Obtains the given reconid's {@link ReconProgressState} instance from persistence.
     *
     * @param reconId the reconid to obtain the state of.
     * @return the persisted state of the reconciliation as aggregated from all nodes that have participated in it.
     * @throws SynchronizationException should an exception be encountered during the retrieval of the state.
     */
    Optional<ReconProgressState> getAggregatedInstance(String reconId) throws SynchronizationException {
        try {
            List<ResourceResponse> repoResponses = getStateForReconId(reconId);
            // An empty query result yields Optional.empty rather than an error.
            return aggregateInstanceFromState(reconId, repoResponses);
        } catch (ResourceException e) {
            String message = String.format("Exception caught aggregating recon state for recon %s. Exception: %s",
                    reconId, e);
            logger.error(message, e);
            throw new SynchronizationException(message, e);
        }
    }

    /**
     * Deletes the persisted state for the given reconid.
     *
     * @param reconId the given reconid to delete persisted state for.
     */
    void deletePersistedInstances(String reconId) {
        try {
            // Each record is deleted with its own revision, so a record changed after the query is
            // not deleted and the error is only logged.
            for (ResourceResponse response : getStateForReconId(reconId, FIELDS_FOR_DELETE)) {
                deleteInterimStateInstance(response.getId(), response.getRevision());
            }
        } catch (ResourceException e) {
            logger.error("Exception caught deleting recon state instances for recon id {}", reconId, e);
        }
    }

    /**
     * Gets a map of all persisted ReconIds and their completion state, ordered by start time.
     * For clustered recon processes, a ReconId is reported as complete if any of the nodes' persisted states
     * has isComplete set to true.
     *
     * @return A Map containing the ReconId and boolean indicating if that ReconId is complete
     */
    Map<String, Boolean> getReconIdsAndCompletionState() {
        try {
            Map<String, JsonValue> idState = new LinkedHashMap<>();
            QueryResourceHandler queryResourceHandler = resource -> {
                String reconId = resource.getContent().get(RECON_ID).required().asString();
                Boolean complete = resource.getContent().get(IS_COMPLETE).required().asBoolean();
                // A recon with several records counts as complete once any record is complete: a
                // complete record always replaces the stored one, an incomplete one only fills an
                // empty slot.
                if (complete || !idState.containsKey(reconId)) {
                    idState.put(reconId, resource.getContent());
                }
                return true;
            };
            connectionFactory.pagedQuery(createInternalContext(),
                    newQueryRequest(RECON_STATE_RESOURCE)
                            .addField(RECON_ID)
                            .addField(IS_COMPLETE)
                            .addField(START_TIME)
                            .setPageSize(QUERY_PAGE_SIZE)
                            .setQueryFilter(alwaysTrue()),
                    queryResourceHandler);

            // The LinkedHashMap supplier keeps the start-time order; the merge function is never
            // needed since keys are already unique.
            return idState.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(START_TIME_COMPARATOR))
                    .collect(Collectors.toMap(entry -> entry.getKey(),
                            entry -> entry.getValue().get(IS_COMPLETE).asBoolean(),
                            (a, b) -> a,
                            LinkedHashMap::new));
        } catch (ResourceException | JsonValueException e) {
            // Any failure, including a record missing a required field, gives an empty map so
            // callers see no recons instead of an exception.
            logger.error("Exception caught obtaining recon ids for persisted recon state: " + e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Gets a list of all persisted ReconIds with the given completion state.
     * Clustered recon processes are returned based on the completion state of all the nodes.
     *
     * @param isCompleted whether the reconIds returned from query are completed or not.
     * @return a List of ReconIds filtered by completion state.
     */
    List<String> getReconIdsByCompletionState(boolean isCompleted) {
        return getReconIdsAndCompletionState().entrySet().stream()
                .filter( entry -> entry.getValue() == isCompleted)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private List<ResourceResponse> getStateForReconId(String reconId, String... fields) throws ResourceException {
        List<ResourceResponse> queryResult = new ArrayList<>();
        // Results from all pages are gathered into one list before return.
        connectionFactory.pagedQuery(createInternalContext(), queryRequestForState(reconId, fields), queryResult::add);
        return queryResult;
    }

    private QueryRequest queryRequestForState(String reconId, String... fields) {
        QueryRequest queryRequest = Requests.newQueryRequest(RECON_STATE_RESOURCE)
                .setQueryFilter(QueryFilter.equalTo(RECON_ID_POINTER, reconId));
        for (String field : fields) {
            queryRequest.addField(field);
        }
        return queryRequest;
    }

    private Optional<ReconProgressState> aggregateInstanceFromState(String reconId,
                                                                    List<ResourceResponse> repoStates)
            throws SynchronizationException {

        List<ReconProgressState> interimInstances = new ArrayList<>(repoStates.size());
        for (ResourceResponse response : repoStates) {
            try {
                // A single unreadable record fails the whole aggregation instead of being skipped.
                String serializedState = response.getContent().get(SERIALIZED_STATE_KEY).required().asString();
                interimInstances.add(deserializeReconcilationState(serializedState));

            } catch (IOException | ClassNotFoundException | JsonValueException e) {
                String message = "Exception caught reconstituting interim recon state instance for " +
                        "recon id " + reconId + ". Exception: " + e;
                logger.error(message, e);
                throw new SynchronizationException(message, e);
            }
        }

        if (interimInstances.isEmpty()) {
            return Optional.empty();
        }

        // The first record serves as the base, and the rest are merged into it; the list order is
        // whatever the query returned.
        ReconProgressState aggregator = interimInstances.remove(0);
        aggregator.aggregateInstances(interimInstances);
        return Optional.of(aggregator);
    }

    private ReconProgressState deserializeReconcilationState(String base64Serialization)
            throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(decode(base64Serialization.getBytes())))) {
            return (ReconProgressState) ois.readObject();
        }
    }

    private void deleteInterimStateInstance(String instanceId, String revision) {
        try {
            connectionFactory.getConnection()
                    .delete(ContextUtil.createInternalContext(),
                            newDeleteRequest(RECON_STATE_RESOURCE.child(instanceId)).setRevision(revision));
        } catch (NotFoundException e) {
            logger.debug("Interim state instance already deleted with id {}", instanceId);
        } catch (ResourceException e) {
            logger.error("Exception caught deleting interim state instance with id {}", instanceId, e);
        }
    }

    /**
     * Returns the list of persisted completed reconciliation progress states for a given object mapping.
     *
     * @param mapping The name of the mapping to return reconciliations for
     * @return The list of progress states
     */
    List<ReconProgressState> getCompletedReconsForMapping(String mapping) {
        // Each completed recon is fully deserialized and aggregated before the mapping name is
        // checked; recons that fail to load are silently dropped.
        return getReconIdsByCompletionState(true).stream()
                .map(this::getProgressState)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(reconProgressState -> mapping.equals(reconProgressState.getMappingName()))
                .collect(toList());
    }

    private Optional<ReconProgressState> getProgressState(String reconId) {
        try {
            return getAggregatedInstance(reconId);
        } catch (SynchronizationException e) {
            logger.warn("Could not obtain ReconProgressState for recon {}", reconId, e);
            return Optional.empty();
        }
    }

    /**
     * Marks the active non-clustered reconciliations of this node as canceled.
     *
     * @return List of the non-clustered reconid's marked canceled
     */
    private List<String> cleanupOrphanedReconProgressState() {
        List<String> reconIds = new ArrayList<>();
        // Blocks until every cancel attempt finishes; failures are only logged, so the returned
        // list holds just the recons that were updated.
        allDone(getActiveReconsForNode(nodeId, false).stream()
                .map(activeRecon -> forceMarkCanceled(activeRecon)
                        .then(response -> reconIds.add(response.getContent().get(RECON_ID_POINTER).asString()))
                        .thenOnException(exception -> logger.warn(exception.getMessage()))
                )
                .collect(toList())
        ).getOrThrowIfInterrupted();
        return reconIds;
    }

    /**
     * Return any active reconciliation(s) the given node takes part in.
     *
     * @param nodeId to get active recons from
     * @param includeClustered including clustered reconciliation
     * @return list of active reconcilations
     */
    private List<String> getActiveReconsForNode(String nodeId, boolean includeClustered) {
        return getReconIdsByCompletionState(false).stream()
                .map(this::getProgressState)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(reconProgressState -> !reconProgressState.isClustered() || includeClustered)
                .filter(reconProgressState -> reconProgressState.getNodeIds().contains(nodeId))
                .map(ReconProgressState::getReconId)
                .collect(toList());
    }
}
