package org.braledex.openidm.sync;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;

/**
 * Reconciles one object of a reconciliation phase: the source phase's worker synchronizes a source object, the
 * target phase's a target object that no source reached.
 */
interface Recon {

    /**
     * @param id the id of the object
     * @param object the object as the phase's query returned it, or {@code null} when it was not read
     * @param reconContext the run
     * @param context the context
     * @param allLinks the run's prefetched links by qualifier and source id, or {@code null}
     * @param targetIdRegistry told of the targets the source phase reached, or {@code null}
     */
    void recon(String id, JsonValue object, ReconciliationContext reconContext, Context context,
            Map<String, Map<String, Link>> allLinks, SourcePhaseTargetIdRegistration targetIdRegistry)
            throws SynchronizationException;
}
