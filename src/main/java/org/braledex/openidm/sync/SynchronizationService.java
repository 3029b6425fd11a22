package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * The {@code sync} route, and implicit synchronization: a change of an object ({@code notifyCreate},
 * {@code notifyUpdate}, {@code notifyDelete} with {@code resourceContainer} and {@code resourceId}, the content
 * holding {@code oldValue} and {@code newValue}) is synchronized through each mapping whose source is its object
 * set; {@code performAction} synchronizes one source object of a mapping ({@code mapping}, {@code sourceId},
 * optionally {@code targetId}, {@code linkQualifier} and the {@code action} to take).
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Synchronization Service")
@Component(name = SynchronizationService.PID, service = { RequestHandler.class, SynchronizationService.class,
        HandleSyncEvent.class }, immediate = true)
@RouterPrefix("sync")
public class SynchronizationService implements RequestHandler, HandleSyncEvent {
    // The component name; the consumer factory and the router refer to this service by it.
    static final String PID = "org.braledex.openidm.sync.service";

    /** The actions of the route. */
    public enum Action {
        notifyCreate, notifyUpdate, notifyDelete, performAction
    }

    private final ConnectionFactory connectionFactory;
    private final Mappings mappings;
    private final SyncOperationFactory syncOperationFactory;
    private final MetricsCollector metricsCollector;
    private final SynchronizationQueue synchronizationQueue;

    @Activate
    public SynchronizationService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory, @Reference Mappings mappings,
            @Reference SyncOperationFactory syncOperationFactory, @Reference MetricsCollector metricsCollector,
            @Reference SynchronizationQueue synchronizationQueue) {
        this.connectionFactory = connectionFactory;
        this.mappings = mappings;
        this.syncOperationFactory = syncOperationFactory;
        this.metricsCollector = metricsCollector;
        this.synchronizationQueue = synchronizationQueue;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        try {
            // Action names are case-sensitive. An unknown name throws IllegalArgumentException,
            // which is answered as a bad request below.
            Action action = Action.valueOf(request.getAction());
            JsonValue params = json(object());
            // Query parameters such as mapping, sourceId, resourceContainer and resourceId all
            // become fields of params.
            request.getAdditionalParameters().forEach(params::put);
            // A request without content counts as an empty object, so oldValue and newValue then
            // read as null.
            JsonValue content = request.getContent() == null ? json(object()) : request.getContent();
            if (action == Action.performAction) {
                return newActionResponse(performAction(context, params)).asPromise();
            }
            String container = params.get("resourceContainer").required().asString();
            String id = params.get("resourceId").required().asString();
            // A missing or JSON null oldValue becomes null, which queue() reads as a create. For
            // notifyDelete, newValue is always null, whatever the content holds.
            return newActionResponse(json(sourceChanged(context, container, id,
                    content.get("oldValue").isNull() ? null : content.get("oldValue"),
                    action == Action.notifyDelete ? null : content.get("newValue")))).asPromise();
        } catch (IllegalArgumentException e) {
            return new BadRequestException("Unknown action " + request.getAction()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Synchronizes a changed source object through each mapping whose source is its object set.
     *
     * @param container the object set, e.g. {@code managed/user}
     * @param id the object's id
     * @param oldValue the object before the change, or {@code null} when it was created
     * @param newValue the object after the change, or {@code null} when it was deleted
     * @return what each mapping did
     * @throws SynchronizationException if a mapping fails
     */
    List<Object> sourceChanged(Context context, String container, String id, JsonValue oldValue,
            JsonValue newValue) throws SynchronizationException {
        List<Object> results = new ArrayList<>();
        // One transaction id covers every mapping this change reaches.
        Context syncContext = withTransactionId(context);
        for (ObjectMapping mapping : mappings) {
            // The object set must match exactly: managed/user does not match managed/user/1.
            if (!mapping.getSourceObjectSet().equals(container)) {
                continue;
            }
            // A queued mapping adds one result, the queued event. A direct one adds one result per
            // link qualifier.
            if (mapping.isQueuedSyncEnabled()) {
                results.add(queue(syncContext, mapping, container, id, oldValue, newValue));
            } else {
                results.addAll(sync(syncContext, mapping, container, id, oldValue, newValue));
            }
        }
        // Empty when no mapping has this source object set.
        return results;
    }

    private List<Object> sync(Context context, ObjectMapping mapping, String container, String id,
            JsonValue oldValue, JsonValue newValue) throws SynchronizationException {
        List<Object> results = new ArrayList<>();
        // Each link qualifier gets its own sync operation and its own source accessor.
        for (String linkQualifier : mapping.getAllLinkQualifiers(context, null)) {
            LazyObjectAccessor source = new LazyObjectAccessor(connectionFactory, container, id, newValue,
                    metricsCollector, mapping.getDefaultSourceFields());
            results.add(audited(syncOperationFactory.sourceSyncOperation(id, mapping, context, linkQualifier,
                    source, oldValue, new DurationTimer())).getObject());
        }
        return results;
    }

    /** Puts the change on the synchronization queue, for the mapping's queue consumer to synchronize. */
    private Object queue(Context context, ObjectMapping mapping, String container, String id, JsonValue oldValue,
            JsonValue newValue) throws SynchronizationException {
        // The action follows from which values are null: no oldValue is a create, no newValue is a
        // delete, and both null counts as a create.
        Action action = oldValue == null ? Action.notifyCreate
                : newValue == null ? Action.notifyDelete : Action.notifyUpdate;
        try {
            // getOrThrow blocks until submit completes. The result is what submit returns, as
            // JSON.
            return synchronizationQueue.submit(new SynchronizationEvent(action, container, id, mapping.getName(),
                    newValue, oldValue, context, Instant.now())).getOrThrow().toJsonValue().getObject();
        } catch (ResourceException e) {
            throw new SynchronizationException("Queueing the change of " + container + "/" + id + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the interruption is wrapped.
            Thread.currentThread().interrupt();
            throw new SynchronizationException(e);
        }
    }

    /** Synchronizes a queued change through its mapping. */
    @Override
    public JsonValue handleSynchronizationEvent(SynchronizationEvent event) throws SynchronizationException {
        // The mapping may no longer exist by the time the queued event is handled, and then this
        // throws.
        ObjectMapping mapping = mappings.getMapping(event.getMapping())
                .orElseThrow(() -> new SynchronizationException("No such mapping: " + event.getMapping()));
        // A restored context may lack a transaction id, so one is added, as for a direct change.
        return json(sync(withTransactionId(event.getContext()), mapping, event.getResourceCollection(), event.getResourceId(),
                event.getOldObject(), event.getNewObject()));
    }

    private JsonValue performAction(Context context, JsonValue params) throws ResourceException {
        String mappingName = params.get("mapping").required().asString();
        ObjectMapping mapping = mappings.getMapping(mappingName)
                .orElseThrow(() -> new BadRequestException("No such mapping: " + mappingName));
        SingleSourceSyncOperation operation = syncOperationFactory.sourceSyncOperation(mapping,
                withTransactionId(context), params,
                mapping.getTargetObjectSet(), new DurationTimer());
        // An action name that is not a ReconAction is answered as a bad request.
        if (params.isDefined("action")) {
            try {
                operation.setForcedAction(ReconAction.valueOf(params.get("action").asString()));
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Unknown sync action " + params.get("action").asString());
            }
        }
        return audited(operation);
    }

    /**
     * Runs the operation, writing what it did, or why it failed, to the sync audit topic.
     */
    private static JsonValue audited(SourceSyncOperation operation) throws SynchronizationException {
        try {
            JsonValue result = operation.sync();
            // A success is audited with no error.
            operation.auditSync(null);
            return result;
        } catch (SynchronizationException e) {
            operation.auditSync(e);
            // Rethrown after auditing, so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * The sync operations take their id from the request's transaction; an internal request may have none yet.
     */
    private static Context withTransactionId(Context context) {
        // An existing transaction id is kept, so the sync joins the caller's transaction.
        return context.containsContext(TransactionIdContext.class) ? context
                : new TransactionIdContext(context, new TransactionId());
    }
}
