/*
 * Reports whether the entitlement certification feature is installed by delegating reads to a
 * bundle-resource read handler and registering two configuration checks on it. Each check reads
 * one configuration resource, config/managed or config/repo.ds. It returns a one-element list
 * naming that resource when taskPrincipals and taskProxies are present for both the alpha and
 * bravo user entries, and an empty list otherwise. determineInstalledVersion is passed as the
 * version callback and returns VERSION only when its list contains managed, repo.ds and
 * config_exists, and null otherwise.
 */
package org.braledex.openidm.feature.certification.entitlement;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.openidm.feature.certification.entitlement.EntitlementCertificationFeatureService.TASK_PRINCIPALS;
import static org.braledex.openidm.feature.certification.entitlement.EntitlementCertificationFeatureService.TASK_PROXIES;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureReadHandler;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.feature.FeatureReadHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;

/**
 * Entitlement Certification feature read handler.
 *
 * Handles read requests to feature/certification/entitlement.
 */
class EntitlementCertificationFeatureReadHandler extends FeatureHandler implements FeatureReadHandler {

    /**
     * containsAll below requires both names; order does not matter.
     */
    private static final List<String> TASK_LIST = asList(TASK_PRINCIPALS, TASK_PROXIES);
    /**
     * Checks a repo.ds generic mapping: both names must be keys of its properties object.
     */
    private static final Predicate<JsonValue> repoContainsTaskProxiesAndTaskPrincipals = object ->
            object.get("properties").keys().containsAll(TASK_LIST);
    private static final Predicate<JsonValue> schemaOrderContainsTaskProxiesAndTaskPrincipals = object ->
            object.get("schema").get("order").asList().containsAll(TASK_LIST);
    private static final Predicate<JsonValue> schemaPropertiesContainsTaskProxiesAndTaskPrincipals = object ->
            object.get("schema").get("properties").keys().containsAll(TASK_LIST);
    /**
     * Picks the alpha and bravo user entries out of the managed objects array by their name field.
     */
    private static final Predicate<JsonValue> alphaOrBravoUser = object -> object.get("name").asString().equals(ALPHA_USER)
        || object.get("name").asString().equals(BRAVO_USER);
    private final List<String> availableVersions = Collections.singletonList(EntitlementCertificationFeatureService.VERSION);

    private final FeatureReadHandler bundleResourceFeatureReadHandler;


    EntitlementCertificationFeatureReadHandler(
            final IDMConnectionFactory connectionFactory,
            final List<BundleResource> bundleResources) {
        // The delegate runs both checks; this::determineInstalledVersion turns the installed names
        // into a version.
        bundleResourceFeatureReadHandler =
            new BundleResourceFeatureReadHandler(connectionFactory, bundleResources, EntitlementCertificationFeatureService.ENTITLEMENT_ROUTER_PATH, availableVersions, this::determineInstalledVersion)
                .withConfigInstallCheck(this::managedConfigInstalled)
                .withConfigInstallCheck(this::dsRepoConfigInstalled);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context) {
        return bundleResourceFeatureReadHandler.handleRead(context);
    }

    private AsyncFunction<Connection, List<String>, ResourceException> managedConfigInstalled(final Context context) {
        return connection -> connection.readAsync(context, newReadRequest(CONFIG_MANAGED))
                .then(this::getInstalledManagedConfig);
    }

    private List<String> getInstalledManagedConfig(final ResourceResponse managedConfig) {
        final JsonValue managedObjects = managedConfig.getContent().get("objects");
        // Requires exactly two distinct matching entries, e.g. objects [alpha_user, bravo_user,
        // other] give a count of 2 and pass, while [alpha_user, other] gives 1 and returns an
        // empty list.
        final boolean containsAlphaAndBravoUsers =
                managedObjects.stream()
                        .filter(alphaOrBravoUser)
                        .distinct()
                        .count() == 2L;

        if (!containsAlphaAndBravoUsers) {
            return emptyList();
        }

        // Each user entry must list both names in schema.order and have both as keys of
        // schema.properties; one missing field fails the whole check.
        final boolean managedContainsCorrectProperties =
                managedObjects.stream()
                        .filter(alphaOrBravoUser)
                        .allMatch(
                                schemaOrderContainsTaskProxiesAndTaskPrincipals.and(schemaPropertiesContainsTaskProxiesAndTaskPrincipals));

        if (managedContainsCorrectProperties) {
            logConfigInstalled.accept(MANAGED);
            // The returned name matches the MANAGED key that determineInstalledVersion looks for.
            return singletonList(MANAGED);
        }
        return emptyList();
    }

    private AsyncFunction<Connection, List<String>, ResourceException> dsRepoConfigInstalled(final Context context) {
        return connection -> connection.readAsync(context, newReadRequest(CONFIG_REPO_DS))
                .then(this::getInstalledRepoDsConfig);
    }

    private List<String> getInstalledRepoDsConfig(final ResourceResponse repoConfig) {
        // Follows resourceMapping/genericMapping; its keys are mapping strings such as
        // managed/alpha_user.
        final JsonValue genericMappings = repoConfig.getContent().get(REPO_DS_GENERIC_MAPPING_PTR);
        final JsonValue alphaUserMapping = genericMappings.get(ALPHA_USER_MAPPING);
        final JsonValue bravoUserMapping = genericMappings.get(BRAVO_USER_MAPPING);
        // If either mapping is absent, return early before the predicates read its properties.
        if (alphaUserMapping.isNull() || bravoUserMapping.isNull()) {
            return emptyList();
        }
        if (repoContainsTaskProxiesAndTaskPrincipals.test(alphaUserMapping)
                && repoContainsTaskProxiesAndTaskPrincipals.test(bravoUserMapping)) {
            logConfigInstalled.accept(REPO_DS);
            return singletonList(REPO_DS);
        }
        return emptyList();
    }

    /**
     * All three names are needed, e.g. [managed, repo.ds] without config_exists gives null, so no
     * version is reported as installed.
     */
    protected String determineInstalledVersion(final List<String> installedConfigs) {
        return installedConfigs.contains(MANAGED) && installedConfigs.contains(REPO_DS) && installedConfigs.contains(CONFIG_EXISTS) ?
                EntitlementCertificationFeatureService.VERSION : null;
    }
}
