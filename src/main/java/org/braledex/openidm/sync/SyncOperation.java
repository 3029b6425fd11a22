/*
 * Holds the state of one synchronization and performs its action on the target and the link. That
 * state is the mapping, request context and link access, lazy accessors to source and target, and
 * the situation and action that a subclass's sync sets. performAction dispatches on the action:
 * CREATE builds a target, creates it and links it. UPDATE and LINK need an existing target and
 * link it unless already linked to it; DELETE removes the target and unlinks, UNLINK only unlinks,
 * and EXCEPTION throws. Create and update apply mapping properties, then assignments, then the
 * mapping's script, and write through the router connection. auditEvent, auditSync and toJsonValue
 * report the same fields to the audit route and to the sync route's caller.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.HashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Requests;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What source and target sync operations share: the objects and link of one synchronization, the situation
 * found and the action taken, and the actions that change the target and the link.
 */
abstract class SyncOperation {
    private static final Logger logger = LoggerFactory.getLogger(SyncOperation.class);
    /**
     * Route that auditSync creates its events on.
     */
    private static final String SYNC_AUDIT = "audit/sync";

    protected final ConnectionFactory connectionFactory;
    protected final ObjectMapping objectMapping;
    protected final Context context;
    protected final LinkAccess linkAccess;
    protected final String reconId;
    protected final DurationTimer durationTimer;
    protected final MetricsCollector metricsCollector;
    /**
     * Not final because setSourceObjectId, setTargetObjectId and setTargetObject replace the
     * accessors during an operation.
     */
    protected LazyObjectAccessor sourceObjectAccessor;
    protected LazyObjectAccessor targetObjectAccessor;
    /**
     * Both stay null until a subclass's sync sets them; the reporting methods write null for them.
     */
    protected Situation situation;
    protected ReconAction action;

    SyncOperation(ConnectionFactory connectionFactory, ObjectMapping objectMapping, Context context,
            LinkAccess linkAccess, LazyObjectAccessor sourceObjectAccessor, LazyObjectAccessor targetObjectAccessor,
            String reconId, DurationTimer durationTimer, MetricsCollector metricsCollector) {
        this.connectionFactory = connectionFactory;
        this.objectMapping = objectMapping;
        this.context = context;
        this.linkAccess = linkAccess;
        this.sourceObjectAccessor = sourceObjectAccessor;
        this.targetObjectAccessor = targetObjectAccessor;
        this.reconId = reconId;
        this.durationTimer = durationTimer;
        this.metricsCollector = metricsCollector;
    }

    /**
     * Runs the operation: finds the situation, and takes the action the mapping's policy names for it.
     *
     * @return what was done
     * @throws SynchronizationException if the action fails, or is EXCEPTION
     */
    abstract JsonValue sync() throws SynchronizationException;

    public String getReconId() {
        return reconId;
    }

    public Situation getSituation() {
        return situation;
    }

    public ReconAction getAction() {
        return action;
    }

    public String getSourceObjectId() {
        // The id getters give null when no accessor is set and never trigger a load.
        return sourceObjectAccessor == null ? null : sourceObjectAccessor.getResourceId();
    }

    public String getTargetObjectId() {
        return targetObjectAccessor == null ? null : targetObjectAccessor.getResourceId();
    }

    public JsonValue getSourceObject() throws SynchronizationException {
        // The object getters may read the object through the lazy accessor on first call.
        return sourceObjectAccessor == null ? null : sourceObjectAccessor.getObject();
    }

    public JsonValue getTargetObject() throws SynchronizationException {
        return targetObjectAccessor == null ? null : targetObjectAccessor.getObject();
    }

    public boolean isTargetLoaded() {
        return targetObjectAccessor != null && targetObjectAccessor.isLoaded();
    }

    protected String getLinkQualifier() {
        return linkAccess.getLinkQualifier();
    }

    void setSourceObjectId(String id) {
        // Builds an accessor that reads the object by id on demand, with the mapping's default
        // fields.
        sourceObjectAccessor = new LazyObjectAccessor(connectionFactory, objectMapping.getSourceObjectSet(), id,
                metricsCollector, objectMapping.getDefaultSourceFields());
    }

    void setTargetObjectId(String id) {
        targetObjectAccessor = new LazyObjectAccessor(connectionFactory, objectMapping.getTargetObjectSet(), id,
                metricsCollector, objectMapping.getDefaultTargetFields());
    }

    /**
     * Wraps an object that is already loaded, so no read follows; the object must carry its _id.
     */
    void setTargetObject(JsonValue target) {
        targetObjectAccessor = new LazyObjectAccessor(connectionFactory, objectMapping.getTargetObjectSet(),
                target.get("_id").asString(), target, metricsCollector, objectMapping.getDefaultTargetFields());
    }

    /**
     * Takes an action on the target and the link.
     *
     * @param source the source object, or {@code null} when it is missing
     * @param oldSource the source before its change, or {@code null}
     * @param assignmentProcessor adds the source's assignments to the target it builds
     * @return whether the target was updated (for UPDATE), else {@code null}
     */
    Boolean performAction(JsonValue source, JsonValue oldSource, AssignmentProcessor assignmentProcessor)
            throws SynchronizationException {
        // action must already be set, since a switch on a null enum throws NullPointerException.
        switch (action) {
        case CREATE:
            createTarget(source, oldSource, assignmentProcessor);
            return null;
        case UPDATE:
        case LINK:
            // UPDATE and LINK need an object to act on; a target that does not load fails here
            // rather than creating one.
            if (getTargetObject() == null) {
                throw new SynchronizationException("Cannot " + action + " in situation " + situation
                        + ": the target object does not exist");
            }
            // LINK leaves the target untouched and returns null, so it is not counted as updated
            // or unchanged.
            Boolean updated = action == ReconAction.UPDATE
                    ? updateTarget(source, oldSource, assignmentProcessor) : null;
            // Links only when no link exists or it points elsewhere, so a confirmed update does
            // not rewrite its link. Example: a link to t1 with target t2 found relinks the source
            // to t2.
            if (!linkAccess.isLinkPresent() || !getTargetObjectId().equals(linkAccess.getTargetId())) {
                linkAccess.link(context, getSourceObjectId(), getTargetObjectId());
            }
            return updated;
        case DELETE:
            // Both checks must pass before the onDelete script and the delete; an id whose object
            // does not load skips them but still unlinks below.
            if (getTargetObjectId() != null && getTargetObject() != null) {
                execScript("onDelete", source);
                try {
                    connectionFactory.getConnection().delete(context,
                            Requests.newDeleteRequest(objectMapping.getTargetObjectSet(), getTargetObjectId()));
                } catch (NotFoundException e) {
                    // already gone
                } catch (ResourceException e) {
                    throw new SynchronizationException("Failed to delete the target object", e);
                }
            }
            // The link is removed whether or not a target was deleted.
            linkAccess.unlink(context);
            return null;
        case UNLINK:
            linkAccess.unlink(context);
            return null;
        // The mapping treats this situation as an error, so the operation fails instead of
        // changing anything.
        case EXCEPTION:
            throw new SynchronizationException("Situation " + situation + " is marked as an EXCEPTION by mapping "
                    + objectMapping.getName());
        // Any other action, such as IGNORE, changes neither target nor link.
        default:
            return null;
        }
    }

    /**
     * Properties, then assignments, then the onCreate script, so the script sees the fully built
     * target, including any _id, and can still change it.
     */
    private void createTarget(JsonValue source, JsonValue oldSource, AssignmentProcessor assignmentProcessor)
            throws SynchronizationException {
        JsonValue target = json(object());
        objectMapping.applyProperties(source, oldSource, target, null, getLinkQualifier(), context);
        assignmentProcessor.applyAssignments(source, oldSource, target, null);
        execScript("onCreate", source, target);
        // The _id is taken out of the body and passed as the requested resource id instead; a
        // target without _id gives a null id.
        String id = target.get("_id").asString();
        target.remove("_id");
        try {
            ResourceResponse created = connectionFactory.getConnection().create(context,
                    Requests.newCreateRequest(objectMapping.getTargetObjectSet(), id, target));
            // The created content is copied and given the id the create returned, so the new
            // accessor holds id and content without a second read.
            JsonValue content = created.getContent().copy();
            content.put("_id", created.getId());
            setTargetObject(content);
        } catch (ResourceException e) {
            throw new SynchronizationException("Failed to create the target object", e);
        }
        // The link uses the target id from the create response, set just above.
        linkAccess.link(context, getSourceObjectId(), getTargetObjectId());
    }

    /**
     * Works on a copy so the unchanged old target stays available for the mapping and for the
     * comparison below.
     */
    private boolean updateTarget(JsonValue source, JsonValue oldSource, AssignmentProcessor assignmentProcessor)
            throws SynchronizationException {
        JsonValue oldTarget = getTargetObject();
        JsonValue target = oldTarget.copy();
        objectMapping.applyProperties(source, oldSource, target, oldTarget, getLinkQualifier(), context);
        assignmentProcessor.applyAssignments(source, oldSource, target, oldTarget);
        execScript("onUpdate", source, target);
        // Compared without respect to order; an equal result skips the write and returns false,
        // which sync counts as unchanged.
        if (JsonUtil.jsonValueIsEqualWithoutRespectingOrder(oldTarget, target)) {
            return false;
        }
        target.remove("_rev");
        try {
            connectionFactory.getConnection().update(context, Requests.newUpdateRequest(
                    ResourcePath.resourcePath(objectMapping.getTargetObjectSet()), getTargetObjectId(), target));
            // The written content becomes the current target; it keeps the _id copied from the old
            // target.
            setTargetObject(target);
        } catch (ResourceException e) {
            throw new SynchronizationException("Failed to update the target object", e);
        }
        return true;
    }

    /**
     * The target vararg lets DELETE run its script with only the source; bindings hold plain
     * objects, and situation and source are null when unset.
     */
    private void execScript(String key, JsonValue source, JsonValue... target) throws SynchronizationException {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("source", source == null ? null : source.getObject());
        bindings.put("target", target.length > 0 ? target[0].getObject() : null);
        bindings.put("situation", situation == null ? null : situation.name());
        bindings.put("linkQualifier", getLinkQualifier());
        objectMapping.execScript(key, bindings, context);
    }

    /**
     * @return an audit event of what the operation did, with the fields of the operation set
     */
    SyncAuditEventBuilder auditEvent(String eventName) {
        // Fills the fields every sync audit event shares; null situation and action are written as
        // null, not as names.
        return SyncAuditEventBuilder.auditEventBuilder().event(eventName, context, reconId)
                .field("reconId", reconId).field("mapping", objectMapping.getName())
                .field("situation", situation == null ? null : situation.name())
                .field("action", action == null ? null : action.name())
                .field("sourceObjectId", getSourceObjectId()).field("targetObjectId", getTargetObjectId())
                .field("linkQualifier", getLinkQualifier());
    }

    /**
     * Writes what the operation did, or why it failed, to the {@code sync} audit topic.
     */
    void auditSync(SynchronizationException failure) {
        // The status follows from whether a failure was given, and the message comes from that
        // failure.
        JsonValue event = auditEvent("sync").field("status", failure == null ? "SUCCESS" : "FAILURE")
                .field("message", failure == null ? null : failure.getMessage()).toEvent().getValue();
        try {
            connectionFactory.getConnection().create(context, Requests.newCreateRequest(SYNC_AUDIT, event));
        } catch (ResourceException e) {
            // A ResourceException from the audit write is logged, not rethrown, so it does not
            // turn a finished sync into a failure.
            logger.warn("Failed to audit the synchronization of {}", getSourceObjectId(), e);
        }
    }

    /**
     * @return what the operation did, as the sync route answers it
     */
    JsonValue toJsonValue(String status) {
        // The same fields as the audit event, plus the status the caller passes.
        return json(object(field("mapping", objectMapping.getName()),
                field("situation", situation == null ? null : situation.name()),
                field("action", action == null ? null : action.name()),
                field("sourceId", getSourceObjectId()), field("targetId", getTargetObjectId()),
                field("linkQualifier", getLinkQualifier()), field("status", status)));
    }
}
