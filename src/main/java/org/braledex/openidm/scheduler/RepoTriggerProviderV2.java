/*
 * Exposes scheduler triggers as a read-only collection on the versioned route by forwarding
 * queries and reads to the repository trigger path over a router connection. A query is copied,
 * its resource version cleared and its path rewritten before it is sent on, while a read is
 * rebuilt from the trigger id alone. Both methods fetch a new connection for each request and, if
 * getting the connection throws, log the error and return it as a failed promise instead of
 * throwing. The injected connection factory is the only state, so the provider needs no call order
 * beyond construction.
 */
package org.braledex.openidm.scheduler;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.scheduler.api.TriggerResourceV2;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom RepoTriggerProvider just used to support v2 version.
 */
@CollectionProvider(details = @Handler(id = "schedulerTriggerService:2",
                                       title = "Scheduler Trigger",
                                       description = "Service providing access to Job Triggers.",
                                       mvccSupported = false,
                                       resourceSchema = @Schema(fromType = TriggerResourceV2.class)))
@Component(name = RepoTriggerProviderV2.NAME)
@RouterPrefix("scheduler/trigger/*")
@RouterVersion("2.0")
public class RepoTriggerProviderV2 implements CollectionResourceProvider {

    /** The Logger. */
    private final static Logger logger = LoggerFactory.getLogger(RepoTriggerProviderV2.class);

    /** The Service name. */
    static final String NAME = "org.braledex.openidm.scheduler.trigger_2.0";

    // Repository collection that both queryCollection and readInstance retarget their requests to;
    // changing it moves where triggers are read from.
    static final String TRIGGERS_REPO_RESOURCE_PATH = "/repo/scheduler/triggers";

    // Bound to the router component chosen by the @Reference target filter; getConnection is
    // called on it once per request rather than holding one connection.
    private final ConnectionFactory connectionFactory;

    /**
     * Create an instance of the trigger provider backed by the repository.
     *
     * @param connectionFactory the connection factory used to access the triggers.
     */

    @Activate
    public RepoTriggerProviderV2(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") ConnectionFactory connectionFactory) {
       this.connectionFactory = connectionFactory;
    }

    // Results stream straight from the repository into the caller's handler, so this provider
    // never sees or changes the returned trigger resources.
    @Override
    @Query(operationDescription = @Operation(description = "Queries the existing triggers."), type = QueryType.FILTER)
    public Promise<QueryResponse, ResourceException> queryCollection(Context context,
                                                                     QueryRequest queryRequest,
                                                                     QueryResourceHandler queryResourceHandler) {
        // Copying keeps the caller's request untouched while its filter and other query settings
        // go on to the repository. Clearing the version means the repository request carries no
        // resource version of its own.
        final QueryRequest backendQueryRequest = Requests.copyOfQueryRequest(queryRequest)
                .setResourceVersion(null)
                .setResourcePath(TRIGGERS_REPO_RESOURCE_PATH);
        // Only getConnection can throw here; errors during the query arrive later through the
        // returned promise.
        try {
            return connectionFactory.getConnection()
                                    .queryAsync(context, backendQueryRequest, queryResourceHandler);
        } catch (ResourceException e) {
            logger.error("Unable to query triggers", e);
            return e.asPromise();
        }

    }

    // Unlike the query path, the incoming ReadRequest is not copied: only the resource id is
    // carried over, so any other settings on the caller's request are not passed to the
    // repository.
    @Override
    @Read(operationDescription = @Operation(description = "Obtains the details of the specified trigger.",
            errorRefs = {"frapi:common#/errors/badRequest", "frapi:common#/errors/notFound"}))
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
                                                                     ReadRequest readRequest) {
        final ReadRequest backendReadRequest = Requests.newReadRequest(TRIGGERS_REPO_RESOURCE_PATH, resourceId);
        try {
            return connectionFactory.getConnection()
                                    .readAsync(context, backendReadRequest);
        } catch (ResourceException e) {
            // Passing the exception as the last argument after the id placeholder makes SLF4J log
            // its stack trace as well as the id.
            logger.error("Unable to read trigger with id {}", resourceId, e);
            return e.asPromise();
        }
    }
}
