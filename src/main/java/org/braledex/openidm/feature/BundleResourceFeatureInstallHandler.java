/*
 * Installs a feature from the JSON files of its bundle folder by sending each file to the router
 * in one pass. The two known patch files become patch requests against existing configuration,
 * other non-patch files become create requests, and any other file whose name starts with patch_
 * is ignored. All requests are started before any is awaited, so they have no order among
 * themselves, and the caller gets one fixed install response once all have finished.
 */
package org.braledex.openidm.feature;

import static org.braledex.json.resource.Requests.newCreateRequest;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Installs a bundle-resource feature: creates each resource of its folder and applies its
 * {@code patch_managed.json} and {@code patch_repo.ds.json}.
 */
public class BundleResourceFeatureInstallHandler extends FeatureHandler implements FeatureInstallHandler {

    private final IDMConnectionFactory connectionFactory;
    private final List<BundleResource> bundleResources;

    /**
     * Creates the handler.
     *
     * @param connectionFactory the router
     * @param bundleResources the files of the feature folder
     */
    public BundleResourceFeatureInstallHandler(IDMConnectionFactory connectionFactory,
            List<BundleResource> bundleResources) {
        this.connectionFactory = connectionFactory;
        this.bundleResources = bundleResources;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleInstall(Context context) {
        return connectionFactory.withConnectionAsync(connection -> {
            final List<Promise<ResourceResponse, ResourceException>> installs = new ArrayList<>();
            for (BundleResource resource : bundleResources) {
                // The folder path is turned into a JSON pointer for the patch builders.
                final JsonPointer folder = new JsonPointer(resource.getFolder().toString());
                final ResourcePath path = resource.getResourcePath();
                if (resource.getName().equals("patch_managed")) {
                    installs.add(connection.patchAsync(context, buildPatchRequestForManaged(folder))
                            .thenOnResult(logPatchSuccess));
                } else if (resource.getName().equals("patch_" + REPO_DS)) {
                    installs.add(connection.patchAsync(context, buildPatchRequestForRepoDS(folder))
                            .thenOnResult(logPatchSuccess));
                } else if (!resource.isPatch()) {
                    // The resource path is split into container and id, so config/schedule/x is
                    // created as x under config/schedule.
                    installs.add(connection.createAsync(context,
                            newCreateRequest(path.parent(), path.leaf(), resource.getContent()))
                            .thenOnResult(logCreateSuccess));
                }
            }
            // The individual responses are dropped. Only the completion of every request matters,
            // after which the fixed install response is returned.
            return Promises.when(installs);
        }).then(created -> INSTALL_COMPLETE_RESPONSE);
    }
}
