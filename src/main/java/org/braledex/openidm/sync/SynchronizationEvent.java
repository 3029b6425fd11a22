package org.braledex.openidm.sync;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.jackson.JsonValueDeserializer;
import org.braledex.openidm.jackson.JsonValueSerializer;
import org.braledex.openidm.sync.impl.jackson.ContextDeserializer;
import org.braledex.openidm.sync.impl.jackson.ContextSerializer;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;

/**
 * Represents a synchronization event that is being queued.
 */
public class SynchronizationEvent {

    /**
     * JSON field names
     */
    public static final String EVENT_ID = "_id";
    /**
     * These names are both the JSON field names written by toJsonValue and the keys read by the
     * JsonCreator constructor; renaming one breaks reading stored events.
     */
    public static final String EVENT_REVISION = "_rev";
    public static final String SYNC_ACTION = "syncAction";
    public static final String RESOURCE_COLLECTION = "resourceCollection";
    public static final String RESOURCE_ID = "resourceId";
    public static final String MAPPING = "mapping";

    public static final JsonPointer MAPPING_PTR = JsonPointer.ptr(MAPPING);
    public static final String OBJECT_REV = "objectRev";
    public static final String NEW_OBJECT = "newObject";
    public static final String OLD_OBJECT = "oldObject";
    public static final String STATE = "state";
    public static final JsonPointer STATE_PTR = JsonPointer.ptr(STATE);
    public static final String NODE_ID = "nodeId";
    public static final String CONTEXT = "context";
    public static final String CREATE_DATE = "createDate";
    public static final JsonPointer CREATE_DATE_PTR = JsonPointer.ptr(CREATE_DATE);

    /**
     * Represents different allowable state values
     */
    public enum State {
        PENDING,
        ACQUIRED,
        COMPLETED
    }

    @JsonProperty(EVENT_ID)
    private final String id;

    @JsonProperty(EVENT_REVISION)
    private final String revision;

    private final SynchronizationService.Action syncAction;

    private final String resourceCollection;

    private final String resourceId;

    private final String mapping;

    private final String objectRev;

    private final JsonValue newObject;

    private final JsonValue oldObject;

    private final Context context;

    /**
     * New events always start PENDING; acquire and release move between PENDING and ACQUIRED, and
     * complete ends in COMPLETED.
     */
    private State state = State.PENDING;

    /**
     * Set only while ACQUIRED; release clears it, complete leaves it set.
     */
    private String nodeId;

    private final String createDate;

    /**
     * Special module for serializing and deserializing different json structures and objects
     */
    private static final SimpleModule SIMPLE_MODULE = new SimpleModule()
            .addDeserializer(Context.class, new ContextDeserializer<>())
            .addSerializer(Context.class, new ContextSerializer<>())
            .addDeserializer(JsonValue.class, new JsonValueDeserializer())
            .addSerializer(JsonValue.class, new JsonValueSerializer());

    /**
     * Object mapper used to convert events to and from maps, based on fields only
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonUtil.build()
            .registerModule(SIMPLE_MODULE)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.DEFAULT)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * Formatter which displays nanoseconds within the instant value
     */
    public static final DateTimeFormatter ISO_INSTANT_WITH_NANOS = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendInstant(9)
            .toFormatter();


    /**
     * Constructor for deserialization of a full synchronization event.
     *
     * @param id action id which represents an action
     * @param rev the event revision
     * @param syncAction the action to be taken upon a target
     * @param resourceCollection reference to a resource like managed/user or managed/role
     * @param resourceId the id of the source object
     * @param mapping the mapping used for processing this event
     * @param objectRev the version of the source object
     * @param newObject json representation of the source object
     * @param oldObject json representation of the old source object prior to the action
     * @param context containing request/scope specific information
     * @param state that represents the queued event
     * @param nodeId representing the node that acquired the event
     * @param createDate stores the time its queued
     */
    @JsonCreator
    private SynchronizationEvent(@JsonProperty(EVENT_ID) final String id,
                                 @JsonProperty(EVENT_REVISION) final String rev,
                                 @JsonProperty(SYNC_ACTION) final SynchronizationService.Action syncAction,
                                 @JsonProperty(RESOURCE_COLLECTION) final String resourceCollection,
                                 @JsonProperty(RESOURCE_ID) final String resourceId,
                                 @JsonProperty(MAPPING) final String mapping,
                                 @JsonProperty(OBJECT_REV) final String objectRev,
                                 @JsonProperty(NEW_OBJECT) final JsonValue newObject,
                                 @JsonProperty(OLD_OBJECT) final JsonValue oldObject,
                                 @JsonProperty(CONTEXT) final Map<String, Object> context,
                                 @JsonProperty(STATE) final State state,
                                 @JsonProperty(NODE_ID) final String nodeId,
                                 @JsonProperty(CREATE_DATE) final String createDate) {
        this.id = id;
        this.revision = rev;
        this.syncAction = syncAction;
        this.resourceCollection = resourceCollection;
        this.resourceId = resourceId;
        this.mapping = mapping;
        this.objectRev = objectRev;
        this.newObject = newObject;
        this.oldObject = oldObject;
        // The context is stored as a map and rebuilt through the custom Context deserializer.
        this.context = OBJECT_MAPPER.convertValue(context, Context.class);
        this.state = state;
        this.nodeId = nodeId;
        this.createDate = createDate;
    }

    /**
     * Simpler constructor for external use, e.g. when creating an event to add to the queue.
     *
     * @param syncAction the action to be taken upon a target
     * @param resourceCollection reference to a resource like managed/user or managed/role
     * @param resourceId the id of the source object
     * @param mapping the mapping used for processing this event
     * @param newObject json representation of the source object
     * @param oldObject json representation of the old source object prior to the action (may be null)
     * @param context containing request/scope specific information
     * @param timestamp for when this request was received
     */
    public SynchronizationEvent(final SynchronizationService.Action syncAction,
                                final String resourceCollection,
                                final String resourceId,
                                final String mapping,
                                final JsonValue newObject,
                                final JsonValue oldObject,
                                final Context context,
                                final Instant timestamp) {
        // ID and revision stay null until the queue persists the event and it is read back.
        this.id = null;
        this.revision = null;
        this.syncAction = syncAction;
        this.resourceCollection = resourceCollection;
        this.mapping = mapping;
        this.resourceId = resourceId;
        // objectRev is copied from the new object's "_rev"; a null new object gives a null
        // revision.
        this.objectRev = newObject == null ? null : newObject.get("_rev").asString();
        this.newObject = newObject;
        this.oldObject = oldObject;
        this.context = context;
        // Formatted with nanoseconds so the stored string keeps full precision; a null timestamp
        // throws here.
        this.createDate = ISO_INSTANT_WITH_NANOS.format(timestamp);
    }

    /**
     * Retrieves the event id
     * @return the id which represents the synchronization event
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieves the event revision
     * @return the event revision
     */
     public String getRevision() {
         return revision;
     }

    /**
     * Retrieves the sync action for the event
     * @return the sync action for the event
     */
    public SynchronizationService.Action getSyncAction() {
        return syncAction;
    }

    /**
     * Retrieves the resource collection of the event.
     *
     * @return the resource collection
     */
    public String getResourceCollection() {
        return resourceCollection;
    }

    /**
     * Retrieves the mapping used for processing this event
     * @return the mapping of the event
     */
    public String getMapping() {
        return mapping;
    }

    /**
     * Retrieves the resource id of the source object.
     *
     * @return the resource id of the object
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * Retrieves the object revision.
     *
     * @return the object revision
     */
    public String getObjectRev() {
        return objectRev;
    }

    /**
     * Retrieves the old object json value prior to the event.
     *
     * @return the old object value prior to the sync.
     */
    public JsonValue getOldObject() {
        return oldObject;
    }

    /**
     * Retrieves the full object json value containing the object properties
     *
     * @return the object to be processed by the mapping and handled
     */
    public JsonValue getNewObject() {
        return newObject;
    }

    /**
     * The current state for this synchronization event
     *
     * @return the state for this event
     */
    public State getState() {
        return state;
    }

    /**
     * The node id associated with the worker managing this event
     *
     * @return the cluster node id
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * Retrieves the context
     *
     * @return the context information from the original request
     */
    public Context getContext() {
        return context;
    }


    /**
     * Marks the event as acquired by the given node.
     *
     * @param nodeId identifies the server node running and processing the event
     * @return the updated synchronization event
     */
    public SynchronizationEvent acquire(final String nodeId) {
        this.state = State.ACQUIRED;
        this.nodeId = nodeId;
        return this;
    }

    /**
     * Removes the processing information and lock to a given node returning this event
     * back into PENDING state.
     *
     * @return the updated synchronization event
     */
    public SynchronizationEvent release() {
        this.state = State.PENDING;
        this.nodeId = null;
        return this;
    }

    /**
     * Updates the state of the synchronization event to COMPLETED
     *
     * @return the updated synchronization event
     */
    public SynchronizationEvent complete() {
        this.state = State.COMPLETED;
        return this;
    }

    /**
     * Returns the current synchronization state to indicate if it is acquired or not
     *
     * @return true if this sync event is acquired
     */
    public boolean isAcquired() {
        // Throws if state is null, which can happen after deserializing a stored event with no
        // "state" field.
        return state.equals(State.ACQUIRED);
    }

    /**
     * Determines if the sync action matches the given action
     *
     * @param action the value to check against
     * @return true if the action matches the sync action
     */
    public boolean isAction(final SynchronizationService.Action action) {
        // Throws if syncAction is null; the action argument may be null and then gives false.
        return syncAction.equals(action);
    }

    /**
     * Retrieves the date this event was created at.
     *
     * @return a string representation of the event's creation date
     */
    public String getCreateDate() {
        return createDate;
    }

    /**
     * Converts this event into a json value
     *
     * @return a map value representing synchronization attributes
     */
    public JsonValue toJsonValue() {
        // Goes through the same mapper as deserialization, so the round trip keeps the field names
        // above.
        return new JsonValue(OBJECT_MAPPER.convertValue(this, Map.class));
    }

    /**
     * Compares synchronization events by their values
     *
     * @param other object compared against method source
     * @return returns true if the events are equivalent
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof SynchronizationEvent) {
            final SynchronizationEvent otherSync = (SynchronizationEvent)other;
            return Objects.equals(this.getId(), otherSync.getId()) &&
                    Objects.equals(this.getRevision(), otherSync.getRevision()) &&
                    Objects.equals(this.getSyncAction(), otherSync.getSyncAction()) &&
                    Objects.equals(this.getMapping(), otherSync.getMapping()) &&
                    Objects.equals(this.getResourceCollection(), otherSync.getResourceCollection()) &&
                    Objects.equals(this.getResourceId(), otherSync.getResourceId()) &&
                    Objects.equals(this.getObjectRev(), otherSync.getObjectRev()) &&
                    JsonUtil.jsonValueIsEqualWithoutRespectingOrder(this.getOldObject(), otherSync.getOldObject()) &&
                    JsonUtil.jsonValueIsEqualWithoutRespectingOrder(this.getNewObject(), otherSync.getNewObject()) &&
                    Objects.equals(this.getState(), otherSync.getState()) &&
                    Objects.equals(this.getNodeId(), otherSync.getNodeId()) &&
                    // contexts are compared by their json form
                    JsonUtil.jsonValueIsEqualWithoutRespectingOrder(this.getContext().toJsonValue(), otherSync.getContext().toJsonValue()) &&
                    Objects.equals(this.getCreateDate(), otherSync.getCreateDate());
        } else {
            return false;
        }
    }

    /**
     * Provides a consistent hash code to represent the current event.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Sums field hashes so it matches equals on the simple fields; the JSON fields hash their
        // own values, which equals compares without order.
        return Objects.hashCode(this.getId()) +
                Objects.hashCode(this.getRevision()) +
                Objects.hashCode(this.getSyncAction()) +
                Objects.hashCode(this.getMapping()) +
                Objects.hashCode(this.getResourceCollection()) +
                Objects.hashCode(this.getResourceId()) +
                Objects.hashCode(this.getObjectRev()) +
                Objects.hashCode(this.getOldObject()) +
                Objects.hashCode(this.getNewObject()) +
                Objects.hashCode(this.getState()) +
                Objects.hashCode(this.getNodeId()) +
                Objects.hashCode(this.getContext().toJsonValue()) +
                Objects.hashCode(this.getCreateDate());
    }

    /**
     * Converts a resource response into a synchronization event.
     *
     * @param resourceResponse providing the response information with complete details of source action
     * @return the constructed synchronization event
     */
    public static SynchronizationEvent newSynchronizationEvent(final ResourceResponse resourceResponse) {
        // Only the response content is used; the stored "_id" and "_rev" inside it become the
        // event's id and revision.
        return OBJECT_MAPPER.convertValue(resourceResponse.getContent().asMap(), SynchronizationEvent.class);
    }
}
