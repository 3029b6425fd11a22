package org.braledex.openidm.sync;

import java.util.Map;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Reads and writes the links of mappings in {@code repo/link}.
 */
public interface LinkService {

    /**
     * LinkAccessImpl keeps the returned link and uses its id and revision for later updates and
     * deletes.
     */
    Promise<Link, SynchronizationException> create(Context context, Link link, LinkType linkType);

    Promise<Link, SynchronizationException> delete(Context context, String id, String rev, LinkType linkType);

    Promise<Link, SynchronizationException> update(Context context, Link link, LinkType linkType);

    /**
     * @return the link of the source object; a link with status ABSENT when there is none
     */
    Promise<Link, SynchronizationException> getLinkForSource(Context context, LinkType linkType, String linkQualifier,
            String sourceId);

    /**
     * @return the link of the target object; a link with status ABSENT when there is none
     */
    Promise<Link, SynchronizationException> getLinkForTarget(Context context, LinkType linkType, String linkQualifier,
            String targetId);

    /**
     * @return every link of the link type and qualifier, by normalized source id
     */
    Promise<Map<String, Link>, SynchronizationException> getMappingLinksForQualifier(Context context,
            LinkType linkType, String linkQualifier);
}
