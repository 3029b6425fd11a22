package org.braledex.openidm.sync;

import java.util.List;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Strategy for persisting recon association data.
 */
public interface ReconAssociationPersistenceStrategy {

    /**
     * Called during the source phase when an association is made.
     *
     * @param context the context of the call
     * @param syncOperation the current representative of the sync operation in place.
     *                      This implementation queries source and target details it needs
     *                      from this class
     * @param linkQualifier in context
     * @param situation in context
     * @param actionTaken in context
     * @param status in context
     * @param exception if there are any found
     * @param ambiguousTargetIds if there are any found
     * @return the response from the delegate to the given config
     */
    Promise<ResourceResponse, ResourceException> sourcePhaseAssociationMade(Context context,
                                                                            SourceSyncOperation syncOperation,
                                                                            String linkQualifier,
                                                                            String situation,
                                                                            String actionTaken,
                                                                            String status,
                                                                            SynchronizationException exception,
                                                                            String ambiguousTargetIds);

    /**
     * Called during the target phase when an association is made.
     *
     * @param context the context of the call
     * @param syncOperation the current representative of the sync operation in place.
     *                      This implementation queries source and target details it needs
     *                      from this class
     * @param linkQualifier in context
     * @param situation in context
     * @param actionTaken in context
     * @param status in context
     * @param exception if there are any found
     * @return the response from the delegate to the given config
     */
    Promise<ResourceResponse, ResourceException> targetPhaseAssociationMade(Context context,
                                                                            TargetSyncOperation syncOperation,
                                                                            String linkQualifier,
                                                                            String situation,
                                                                            String actionTaken,
                                                                            String status,
                                                                            SynchronizationException exception);

    /**
     * Lets the delegate know that a recon has completed with the given id
     * @param reconId the id of the completed recon
     * @param mapping the mapping used in the completed recon
     * @param objectTypes object types used in the completed recon
     * @return the response from the delegate to the given config
     */
    Promise<ResourceResponse, ResourceException> reconCompleted(String reconId,
                                                                String mapping,
                                                                List<String> objectTypes);
}
