package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;

/**
 * Common reconciliation type operations and configuration.
 */
public interface ReconTypeHandler {
	
	/**
	 * Queries the reconciliation source system.
	 *
	 * @param pageSize the desired page size or <= 0 for unlimited
	 * @param pagedResultsCookie the cookie value to use when resuming a paged query
	 * or null for the initial page
	 * @return the reconciliation query result containing a paged result cookie
	 * and total paged results if available
	 * @throws SynchronizationException if querying failed for any reason
	 */
	ReconQueryResult querySource(int pageSize, String pagedResultsCookie) throws SynchronizationException;

	/**
	 * Queries the reconciliation target system.
	 *
	 * @param pageSize the desired page size or <= 0 for unlimited
	 * @param pagedResultsCookie the cookie value to use when resuming a paged query
	 * or null for the initial page
	 * @return the reconciliation query result containing a paged result cookie
	 * and total paged results if available
	 * @throws SynchronizationException if querying failed for any reason
	 */
	ReconQueryResult queryTarget(int pageSize, String pagedResultsCookie) throws SynchronizationException;

	/**
	 * Predicate whether the target phase needs to be run for this type of reconciliation.
	 *
	 * @return true if the target phase needs to be run
	 */
	boolean isRunTargetPhase();

	/**
	 * Predicate whether it is acceptable not to have any source system objects for this type of
	 * reconciliation.
	 *
	 * @return true if an empty source set is acceptable
	 */
	boolean allowEmptySourceSet();
	
	/**
	 * Gets recon specific parameters (typically external system values).
	 *
	 * @return the recon parameters or null if no parameters are defined
	 */
	JsonValue getReconParameters();
}
