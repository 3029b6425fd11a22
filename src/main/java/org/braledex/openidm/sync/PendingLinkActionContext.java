/*
 * Carries a link action that waits for an object in the data of a request context. The first
 * constructor stores the mapping name, source object, recon id, situation name, link qualifier and
 * action, and marks the action pending. The second constructor rebuilds the context from its saved
 * form. clearPendingActionState only lowers the pending flag.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Carries a link action that is to be taken once the object it waits for exists, e.g. a link to be made after
 * a target object is created by a later request.
 */
public class PendingLinkActionContext extends AbstractContext {
    /**
     * Keys of the entries in the context data, which is also what the saved form holds, so a
     * restored context answers the same getters.
     */
    private static final String MAPPING = "mappingName";
    private static final String SOURCE = "sourceObject";
    private static final String RECON_ID = "reconId";
    private static final String SITUATION = "situation";
    private static final String LINK_QUALIFIER = "linkQualifier";
    private static final String ACTION = "pendingAction";
    private static final String PENDING = "pending";

    public PendingLinkActionContext(Context parent, String mappingName, JsonValue sourceObject, String reconId,
            Situation situation, String linkQualifier, ReconAction action) {
        super(parent, "pendingLinkAction");
        data.put(MAPPING, mappingName);
        // The source is stored in its plain object form and the situation by its enum name; a null
        // source or situation is stored as null.
        data.put(SOURCE, sourceObject == null ? null : sourceObject.getObject());
        data.put(RECON_ID, reconId);
        data.put(SITUATION, situation == null ? null : situation.name());
        data.put(LINK_QUALIFIER, linkQualifier);
        // The action is required: a null action throws NullPointerException here.
        data.put(ACTION, action.toString());
        data.put(PENDING, true);
    }

    /**
     * Takes every value, the pending flag included, from the saved context as it was saved.
     */
    public PendingLinkActionContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    public String getMappingName() {
        return data.get(MAPPING).asString();
    }

    public JsonValue getSourceObject() {
        return data.get(SOURCE);
    }

    public String getLinkQualifier() {
        return data.get(LINK_QUALIFIER).asString();
    }

    public String getPendingAction() {
        return data.get(ACTION).asString();
    }

    public boolean isPending() {
        return data.get(PENDING).asBoolean();
    }

    /**
     * Only the flag changes; the other entries stay in the data.
     */
    public void clearPendingActionState() {
        data.put(PENDING, false);
    }
}
