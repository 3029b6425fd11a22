package org.braledex.openidm.sync;

import org.braledex.services.context.Context;

/**
 * The link of one sync operation: loaded once (or handed in prefetched), then created, retargeted or deleted.
 */
public interface LinkAccess {

    /**
     * Loads the link of a source object, unless it is already known.
     */
    void loadForSource(Context context, String sourceId) throws SynchronizationException;

    /**
     * Loads the link of a target object.
     */
    void loadForTarget(Context context, String targetId) throws SynchronizationException;

    /**
     * Links a source and a target object, replacing the current link if there is one.
     */
    void link(Context context, String sourceId, String targetId) throws SynchronizationException;

    /**
     * Deletes the current link, if there is one.
     */
    void unlink(Context context) throws SynchronizationException;

    /**
     * False before any load. True once a loaded or written link exists, and false again after
     * unlink.
     */
    boolean isLinkPresent();

    /**
     * @return whether this operation created the link
     */
    boolean isLinkCreated();

    /**
     * Null when no link is present.
     */
    String getSourceId();

    String getTargetId();

    LinkType getLinkType();

    String getLinkQualifier();
}
