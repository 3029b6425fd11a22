/*
 * Keeps the one link of a sync operation in a single field, where null means not yet loaded and a
 * link whose status is not present means known to be absent. The load methods fill that field only
 * while it is null. link and unlink then write through the LinkService, wait for its answer and
 * hold the link it returns. A load should come before link so that an existing link is updated
 * rather than a second one created.
 */
package org.braledex.openidm.sync;

import org.braledex.services.context.Context;

/**
 * {@link LinkAccess} through the {@link LinkService}.
 */
class LinkAccessImpl implements LinkAccess {
    /**
     * These null values fill the id, revision, source and target of a link that does not exist
     * yet.
     */
    static final String NULL_ID = null;
    static final String NULL_REV = null;
    static final String NULL_SOURCE_ID = null;
    static final String NULL_TARGET_ID = null;

    private final LinkService linkService;
    private final LinkType linkType;
    private final String linkQualifier;
    /**
     * Null until loaded; after unlink, an absent link.
     */
    private Link link;
    /**
     * Set only when link creates a link; unlink does not reset it.
     */
    private boolean linkCreated;

    LinkAccessImpl(LinkService linkService, LinkType linkType, String linkQualifier, boolean prefetchedLinkAbsent) {
        this.linkService = linkService;
        this.linkType = linkType;
        this.linkQualifier = linkQualifier;
        // True means a prefetch found no link, so it is held as absent and the load methods do
        // nothing; false leaves it null so the first load asks the service.
        this.link = prefetchedLinkAbsent ? absent() : null;
    }

    LinkAccessImpl(LinkService linkService, LinkType linkType, Link prefetched) {
        this(linkService, linkType, prefetched.getLinkQualifier(), false);
        // A prefetched link is held as given, the load methods never read it again, and its
        // qualifier becomes this access's qualifier.
        this.link = prefetched;
    }

    private Link absent() {
        return new Link(linkType, LinkStatus.ABSENT, NULL_ID, NULL_REV, NULL_SOURCE_ID, NULL_TARGET_ID, linkQualifier);
    }

    @Override
    public void loadForSource(Context context, String sourceId) throws SynchronizationException {
        if (link == null) {
            // A null sourceId yields an absent link without a call to the service.
            link = sourceId == null ? absent()
                    : linkService.getLinkForSource(context, linkType, linkQualifier, sourceId).getOrThrowIfInterrupted();
        }
    }

    @Override
    public void loadForTarget(Context context, String targetId) throws SynchronizationException {
        if (link == null) {
            link = targetId == null ? absent()
                    : linkService.getLinkForTarget(context, linkType, linkQualifier, targetId).getOrThrowIfInterrupted();
        }
    }

    @Override
    public void link(Context context, String sourceId, String targetId) throws SynchronizationException {
        if (isLinkPresent()) {
            // Keeps the present link's id and revision and replaces its source and target; holding
            // the returned link means a later update or delete uses its new revision.
            link = linkService.update(context, new Link(linkType, LinkStatus.UPDATED, link.getId(), link.getRev(),
                    sourceId, targetId, linkQualifier), linkType).getOrThrowIfInterrupted();
        } else {
            link = linkService.create(context, new Link(linkType, LinkStatus.CREATED, NULL_ID, NULL_REV, sourceId,
                    targetId, linkQualifier), linkType).getOrThrowIfInterrupted();
            // Set only after create has returned, so a failed create leaves it false.
            linkCreated = true;
        }
    }

    @Override
    public void unlink(Context context) throws SynchronizationException {
        if (isLinkPresent()) {
            // After the delete, the link is held as absent, so a later link creates a new one and
            // the id getters return null.
            linkService.delete(context, link.getId(), link.getRev(), linkType).getOrThrowIfInterrupted();
            link = absent();
        }
    }

    @Override
    public boolean isLinkPresent() {
        // Also false before any load.
        return link != null && link.isPresent();
    }

    @Override
    public boolean isLinkCreated() {
        return linkCreated;
    }

    @Override
    public String getSourceId() {
        // Null whenever no link is present, including before a load.
        return isLinkPresent() ? link.getSourceId() : null;
    }

    @Override
    public String getTargetId() {
        return isLinkPresent() ? link.getTargetId() : null;
    }

    @Override
    public LinkType getLinkType() {
        return linkType;
    }

    @Override
    public String getLinkQualifier() {
        return linkQualifier;
    }
}
