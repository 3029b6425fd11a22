package org.braledex.openidm.sync;

import java.util.Collection;
import java.util.Collections;

/**
 * Registry for a mappings that are used in a multi-phasing reconcile process but do not need mark target IDs as
 * processed and reconciled. Instead, they have a dependent mapping that needs this registration. But these processed
 * target IDs do not need to be checked again when processing the other internally initiated mapping in some future
 * process.
 *
 */
public class NoOpLocalSourcePhaseTargetIdRegistry implements LocalSourcePhaseTargetIdRegistry {

  /**
   * No target ids are ever recorded here, so the list is always empty.
   */
  @Override
  public Collection<String> getTargetPhaseIds() {
    return Collections.emptyList();
  }

  /**
   * Intentionally empty: reconciled target ids are discarded for mappings that do not need to
   * track them.
   */
  @Override
  public void targetIdReconciled(String id) {
  }
}
