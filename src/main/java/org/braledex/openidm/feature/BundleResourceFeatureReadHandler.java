package org.braledex.openidm.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Reads which version of a bundle-resource feature is installed: the configurations the checks report installed,
 * and {@value FeatureHandler#CONFIG_EXISTS} once every resource of the feature folder exists.
 */
public class BundleResourceFeatureReadHandler extends FeatureHandler implements FeatureReadHandler {

    private final IDMConnectionFactory connectionFactory;
    private final List<BundleResource> bundleResources;
    private final String featureId;
    private final List<String> availableVersions;
    private final Function<List<String>, String> determineInstalledVersion;
    /**
     * Filled through withConfigInstallCheck after construction; every check runs on each read.
     */
    private final List<Function<Context, AsyncFunction<Connection, List<String>, ResourceException>>> installChecks =
            new ArrayList<>();

    /**
     * Creates the handler.
     *
     * @param connectionFactory the router
     * @param bundleResources the files of the feature folder
     * @param featureId the feature's id
     * @param availableVersions the versions of the feature
     * @param determineInstalledVersion the installed version, from the configurations found installed
     */
    public BundleResourceFeatureReadHandler(IDMConnectionFactory connectionFactory,
            List<BundleResource> bundleResources, String featureId, List<String> availableVersions,
            Function<List<String>, String> determineInstalledVersion) {
        this.connectionFactory = connectionFactory;
        this.bundleResources = bundleResources;
        this.featureId = featureId;
        this.availableVersions = availableVersions;
        this.determineInstalledVersion = determineInstalledVersion;
    }

    /**
     * Adds a check naming the configurations it finds installed.
     *
     * @param check the check
     * @return this handler
     */
    public BundleResourceFeatureReadHandler withConfigInstallCheck(
            Function<Context, AsyncFunction<Connection, List<String>, ResourceException>> check) {
        // Returns this, so that checks can be chained after the constructor.
        installChecks.add(check);
        return this;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context) {
        return connectionFactory.withConnectionAsync(connection -> {
            final List<Promise<List<String>, ResourceException>> checks = new ArrayList<>();
            for (Function<Context, AsyncFunction<Connection, List<String>, ResourceException>> check : installChecks) {
                // All checks share the one connection opened for this read.
                checks.add(check.apply(context).apply(connection));
            }
            // CONFIG_EXISTS is reported only when every non-patch file's resource exists; patch
            // files are not counted. With no resource files, zero equals zero and CONFIG_EXISTS is
            // still reported.
            checks.add(BundleResourceAccessor.existingResources(connection, context, bundleResources)
                    .then(existing -> existing.size() == BundleResourceAccessor.resourcesOf(bundleResources).size()
                            ? List.of(CONFIG_EXISTS) : Collections.<String>emptyList()));
            return Promises.when(checks);
        }).then(lists -> {
            final List<String> installed = new ArrayList<>();
            // Names are flattened in check order, with the existence check's last.
            // determineInstalledVersion picks the version from them, and a null version is passed
            // on as is.
            lists.forEach(installed::addAll);
            return determineInstalledVersion.apply(installed);
        }).then(readResponseFromVersion(featureId, availableVersions));
    }
}
