/*
 * Installs the groups feature by patching the managed config, the repo.ds config and the alpha and
 * bravo organisation privilege configs over one connection. installGroupsFeature obtains a
 * connection, and patchRequestPromises starts all four requests at once with no ordering between
 * them. Promises.when joins them, so the install succeeds only if every request succeeds. A
 * privilege config that does not exist comes back as a 404, is turned into a marker response and
 * is left unpatched; any other failure fails the whole install.
 */
package org.braledex.openidm.feature.groups;

import static org.braledex.json.resource.Requests.newPatchRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.openidm.patch.JsonValuePatch.toEncodedPatchOperations;
import static org.braledex.openidm.util.promise.Promises.ignore;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.feature.FeatureInstallHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the groups feature by updating configuration in both the managed.json and repo.ds.json. The patch will add
 * groups and effectiveGroups properties to the realm users.
 */
class GroupsFeatureInstallHandler extends FeatureHandler implements FeatureInstallHandler {

    private static final Logger logger = LoggerFactory.getLogger(GroupsFeatureReadHandler.class);
    private static final JsonPointer GROUPS_PTR = JsonPointer.ptr(GroupsFeatureService.GROUPS);

    /**
     * Patch operations shared by both privilege configs, read through getJsonConfiguration from
     * groups/patch_privileges.json once per handler instance and reused for each request.
     */
    private final JsonValue privilegePatchOperations =
            getJsonConfiguration(GROUPS_PTR.child("patch_privileges.json"));

    private final IDMConnectionFactory connectionFactory;

    /**
     * The response to send back in the case we get a 404 when reading a privilege config.
     */
    private static final ResourceResponse NOT_FOUND_RESPONSE = Responses.newResourceResponse(null, null,
            JsonValue.json(JsonValue.object(
                    JsonValue.field("exception", HttpURLConnection.HTTP_NOT_FOUND))));

    /**
     * Constructor.
     * @param connectionFactory A {@link IDMConnectionFactory}.
     */
    GroupsFeatureInstallHandler(IDMConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleInstall(Context context) {
        return installGroupsFeature(context);
    }

    /**
     * Applies patches to the managed.json, the repo.ds.json and the realm privilege configs.
     * @param context The ContainerRequestContext.
     * @return A Promise of an ActionResponse to indicate the success of the feature Installation.
     */
    private Promise<ActionResponse, ResourceException> installGroupsFeature(Context context) {
        // The connection callback returns a list of already started promises. Promises::when folds
        // them into one promise that fails on the first failed request, and the outcome is logged
        // before the fixed completion response replaces the individual results.
        return connectionFactory.withConnectionAsync(patchRequestPromises(context))
                                .thenAsync(Promises::when)
                                .thenOnResultOrException(
                                        ignoredListOfPromiseResponses -> logger.info("Install succeeded."),
                                        exception -> logger.error("Install failed: {}", exception.getMessage()))
                                .then(ignoredListOfPromiseResponses -> INSTALL_COMPLETE_RESPONSE);
    }

    private AsyncFunction<Connection, List<Promise<ResourceResponse, ResourceException>>, ResourceException>
    patchRequestPromises(Context context) {
        return connection -> {
            // Each request is issued as soon as it is added, so the four run concurrently and none
            // waits for another's result.
            List<Promise<ResourceResponse, ResourceException>> patchPromises = new ArrayList<>();

            /* Adds the groups and effectiveGroups to managed user. */
            patchPromises.add(connection.patchAsync(context, buildPatchRequestForManaged(GROUPS_PTR))
                                        .thenOnResult(logPatchSuccess));

            /* Adds schema, mappings and indexes for managed group. */
            patchPromises.add(connection.patchAsync(context, buildPatchRequestForRepoDS(GROUPS_PTR))
                                        .thenOnResult(logPatchSuccess));

            // Organisation privilege configs are patched only when the read finds them.
            patchPromises.add(getPrivilegePatchPromise(connection, context, "alphaOrgPrivileges"));
            patchPromises.add(getPrivilegePatchPromise(connection, context, "bravoOrgPrivileges"));
            // Wrapped in an already completed promise because withConnectionAsync takes an
            // asynchronous function.
            return newResultPromise(patchPromises);
        };
    }

    private Promise<ResourceResponse, ResourceException> getPrivilegePatchPromise(
            Connection connection, Context context, String privilegeConfigName) {
        // A 404 from the read is replaced by NOT_FOUND_RESPONSE; any other read error is rethrown
        // and fails the install.
        return connection.readAsync(context, newReadRequest(CONFIG_PATH.child(privilegeConfigName)))
                         .thenCatchAsync(ignore(HttpURLConnection.HTTP_NOT_FOUND)
                                 .andRespondWith(() -> NOT_FOUND_RESPONSE).orElseRethrow())
                         .thenAsync(readResponse -> {
                             // The marker response carries a top-level exception field, so its
                             // absence is taken to mean the config was really read and should be
                             // patched. For example, a missing bravoOrgPrivileges yields the
                             // marker and its patch is skipped.
                             if (readResponse.getContent().get("exception").isNull()) {
                                 return connection.patchAsync(context, buildPatchRequestForPrivileges(
                                         CONFIG_PATH.child(privilegeConfigName)))
                                                  .thenOnResult(logPatchSuccess);
                             } else {
                                 // Passing the marker on as the result makes a missing privilege
                                 // config count as success rather than an error.
                                 return readResponse.asPromise();
                             }
                         });
    }

    /**
     * Encodes the shared privilege operations into an array; a BadRequestException from encoding
     * escapes the async step and fails only this privilege patch's promise, which then fails the
     * joined install.
     */
    private PatchRequest buildPatchRequestForPrivileges(ResourcePath configPath) throws BadRequestException {
        return newPatchRequest(configPath, toEncodedPatchOperations(privilegePatchOperations)
                .toArray(PatchOperation[]::new));
    }

}
