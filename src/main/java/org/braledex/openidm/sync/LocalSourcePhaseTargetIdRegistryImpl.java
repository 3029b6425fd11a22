package org.braledex.openidm.sync;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The target ids of a non-clustered reconciliation: those the source phase reached are removed, the rest
 * are left for the target phase.
 */
class LocalSourcePhaseTargetIdRegistryImpl implements LocalSourcePhaseTargetIdRegistry {
    private final Set<String> targetIds = ConcurrentHashMap.newKeySet();

    LocalSourcePhaseTargetIdRegistryImpl(Set<String> existingTargetIds) {
        // The ids are copied in, so the caller's set is never changed.
        targetIds.addAll(existingTargetIds);
    }

    @Override
    public void targetIdReconciled(String targetId) {
        if (targetId != null) {
            targetIds.remove(targetId);
        }
    }

    @Override
    public Collection<String> getTargetPhaseIds() {
        // Returns the live set, not a copy, so later removals show through it.
        return targetIds;
    }
}
