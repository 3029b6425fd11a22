/*
 * Sets up a reconciliation that runs across a cluster by reading its recon id and its source page
 * position from the request parameters. When a "subAction" is present, the recon id must come from
 * the "reconId" parameter. The page token is either a terminal marker for the initial page or the
 * caller's paging cookie for a later page. Without a subAction, the calling context's id serves as
 * the recon id, and the page token is left as the superclass sets it.
 */
package org.braledex.openidm.sync;

import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

class ClusteredReconciliationContext extends ReconciliationContext {

    ClusteredReconciliationContext(ReconciliationService.ReconAction reconAction, ObjectMapping mapping, LinkType linkType, Context callingContext,
                                   JsonValue reconParams, JsonValue overridingConfig, String nodeId,
                                   Supplier<ConnectionFactory> connectionFactorySupplier,
                                   Supplier<Context> contextSupplier,
                                   ReconCancellation reconCancellation,
                                   RepoReconProgressStatePersistence progressStatePersistence,
                                   ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory)
            throws ResourceException {

        super(reconAction, mapping, linkType, callingContext, reconParams, overridingConfig, nodeId,
                connectionFactorySupplier, contextSupplier, reconCancellation, progressStatePersistence,
                associationPersistenceStrategyFactory);
    }

    @Override
    void createReconProgressState() throws SynchronizationException {
        // This runs before the superclass call, so the token is already set when that method runs.
        setSourcePageTokenAsAppropriate();
        super.createReconProgressState();
    }

    private void setSourcePageTokenAsAppropriate() throws SynchronizationException {
        String subActionParam = getReconParams().get("subAction").asString();

        // With no subAction the token is left unchanged; a subAction other than the two cases
        // below also leaves it unchanged.
        if (subActionParam != null) {
            String pagingCookie;

            switch (subActionParam) {
                // The initial page always uses the same fixed marker string, whatever the
                // parameters carry.
                case "clusteredInitialPage":
                    sourcePageToken = new SourcePageToken("PAGING_COOKIE_TERMINAL");
                    break;

                case "clusteredNextPage":
                    pagingCookie = getReconParams().get("pagingCookie").asString();

                    // A later page cannot start without the cookie from the previous page, so a
                    // missing cookie fails instead of restarting from the beginning.
                    if (pagingCookie != null) {
                        sourcePageToken = new SourcePageToken(pagingCookie);
                    } else {
                        throw new SynchronizationException("Illegal state invoking clusteredReconNextSourcePage: " +
                                "paging cookie is null!");
                    }
                    break;
            }
        }
    }

    @Override
    String initalizeReconId(Context callingContext) throws BadRequestException {
        String subActionParam = getReconParams().get("subAction").asString();
        return getClusteredReconIdFromInvocationContext(subActionParam, callingContext);
    }

    private String getClusteredReconIdFromInvocationContext(String subActionParam, Context callingContext)
            throws BadRequestException {
        String reconId;

        // A sub-action call must carry the existing recon id in its parameters and fails with a
        // bad request if it does not. A top-level call takes the id of its calling context.
        if (subActionParam != null) {
            reconId = getReconParams().get("reconId").asString();

            if (reconId == null) {
                throw new BadRequestException("Illegal state in clustered recon: reconId value is null for a subAction " +
                        "of " + subActionParam);
            }
        } else {
            reconId = callingContext.getId();
        }
        return reconId;
    }
}
