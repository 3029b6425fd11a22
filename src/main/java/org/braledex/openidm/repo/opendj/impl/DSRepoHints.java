package org.braledex.openidm.repo.opendj.impl;

import org.braledex.json.JsonValue;
import org.braledex.openidm.repo.RepoHints;
import org.braledex.services.context.Context;

/**
 * What the directory-backed repository's configuration tells of it: {@code useSpecReferenceTypeHandlers} chooses the
 * spec-reference handlers (which fill in the fields of the edges they return) over the legacy ones.
 */
class DSRepoHints implements RepoHints {

    /**
     * This is fixed for the life of the instance, and init builds a new instance for each
     * configuration.
     */
    private final boolean useSpecReferenceTypeHandlers;

    DSRepoHints(JsonValue repoConfig) {
        // A missing key falls back to false, so the legacy handlers are used unless the
        // configuration asks otherwise.
        this.useSpecReferenceTypeHandlers = repoConfig.get("useSpecReferenceTypeHandlers").defaultTo(false)
                .asBoolean();
    }

    boolean useSpecReferenceTypeHandlers() {
        return useSpecReferenceTypeHandlers;
    }

    /** The legacy handlers leave the edge fields to the relationship layer; the spec handlers fill them in. */
    @Override
    public boolean isEdgeFieldAugmentationRequired(Context context) {
        return !useSpecReferenceTypeHandlers;
    }
}
