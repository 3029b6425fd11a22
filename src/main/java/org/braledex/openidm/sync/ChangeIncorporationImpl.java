package org.braledex.openidm.sync;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ChangeIncorporation}, which incorporates a created or modified system account
 * into the managed identity using {@link ReconciliationService}.
 */
public class ChangeIncorporationImpl implements ChangeIncorporation {

    private static final Logger logger = LoggerFactory.getLogger(ChangeIncorporationImpl.class.getName());
    private final ConnectionFactory connectionFactory;
    private final String systemAccountToManagedMappingName;


    /**
     * The mapping name must be that of the system-account-to-managed mapping, because it is sent
     * as the "mapping" parameter of reconById.
     */
    ChangeIncorporationImpl(ConnectionFactory connectionFactory, String systemAccountToManagedMappingName) {
        this.connectionFactory = connectionFactory;
        this.systemAccountToManagedMappingName = systemAccountToManagedMappingName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<ActionResponse, ResourceException> incorporateChanges(Context context,
            String systemAccountObjectId) {
        // The request is built before a connection is requested, so a bad request fails the
        // promise without opening a connection. The response is logged only on success.
        return reconByIdForMapping(systemAccountObjectId)
                .thenAsync(actionRequest ->
                        connectionFactory
                                .getConnectionAsync()
                                .thenAsync(connection -> connection.actionAsync(context, actionRequest))
                                .thenOnResult(logReconById(systemAccountObjectId)));
    }

    /**
     * Helper method to log the result of the 'reconById' invocation.
     *
     * @param systemAccountObjectId the system account that was to have changes incorporated.
     */
    private ResultHandler<ActionResponse> logReconById(String systemAccountObjectId) {
        // Logged at info level for every successful dispatch, together with the full JSON response
        // body.
        return actionResponse -> logger.info("reconById dispatched on mapping {} to incorporate changes from system " +
                        "account object with id {} returned {}",
                systemAccountToManagedMappingName,
                systemAccountObjectId, actionResponse.getJsonContent());
    }

    /**
     * Helper method to create a promised 'recon' action request, for the provided system account object id. The
     * mapping name being operated is added to the parameters of the action request.
     *
     * @param systemAccountObjectId the system account object id
     * @return the promised 'recon' action request
     */
    private Promise<ActionRequest, ResourceException> reconByIdForMapping(String systemAccountObjectId) {
        try {
            // Builds the "reconById" action on the "recon" resource, with "mapping" and "id" as
            // additional parameters.
            return Promises.newResultPromise(Requests.newActionRequest("recon",
                    ReconciliationService.ReconAction.reconById.name())
                    .setAdditionalParameter("mapping", systemAccountToManagedMappingName)
                    .setAdditionalParameter("id", systemAccountObjectId));
        } catch (BadRequestException e) {
            // Failure is returned as a failed promise rather than thrown, so callers handle a
            // single failure path.
            return Promises.newExceptionPromise(e);
        }
    }

}
