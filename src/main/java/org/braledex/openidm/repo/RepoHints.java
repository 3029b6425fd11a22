package org.braledex.openidm.repo;

import org.braledex.services.context.Context;

/**
 * What the repository in use asks of the layers above it. A repository publishes one as an OSGi service.
 */
public interface RepoHints {

    /**
     * Tells whether the edges (relationship values) that the repository returns for the request still need their
     * fields, such as the referenced object's revision or content, filled in by the relationship layer, because the
     * repository does not do it itself.
     *
     * @param context the context of the request
     * @return whether edge fields must be augmented above the repository
     */
    boolean isEdgeFieldAugmentationRequired(Context context);
}
