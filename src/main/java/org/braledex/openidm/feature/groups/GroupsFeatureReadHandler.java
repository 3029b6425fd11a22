package org.braledex.openidm.feature.groups;

import static org.braledex.json.resource.Requests.newReadRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.feature.FeatureReadHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;

/**
 * Determines what [if any] of the Groups feature is installed.
 */
class GroupsFeatureReadHandler extends FeatureHandler implements FeatureReadHandler {

    /**
     * A group mapping must list all three object classes. Extra classes are allowed because the
     * check uses containsAll.
     */
    private final List<String> groupObjectClasses = Arrays.asList("top", "groupOfURLs", "fr-idm-managed-group");
    /**
     * The version reported by determineInstalledVersion must be in this list for the read
     * response.
     */
    private final List<String> availableVersions = Collections.singletonList(GroupsFeatureService.VERSION);

    private final IDMConnectionFactory connectionFactory;

    /**
     * Constructor.
     * @param connectionFactory A {@link IDMConnectionFactory}.
     */
    GroupsFeatureReadHandler(IDMConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context) {
        return getGroupsFeatureDetails(context);
    }

    /**
     * Reads the managed.json and repo.ds.json for groups related properties.
     * @param context The ContainerRequestContext.
     * @return A promise of a ResourceResponse.
     */
    private Promise<ResourceResponse, ResourceException> getGroupsFeatureDetails(Context context) {

        // The repo.ds read starts only after managed.json is evaluated. Its result is appended to
        // the same list, so the list holds "managed", "repo.ds", both or neither.
        return connectionFactory.withConnectionAsync(connection ->
                connection.readAsync(context, newReadRequest(CONFIG_MANAGED))
                          .then(this::getInstalledManagedConfig)
                          .thenAsync(installedConfigs ->
                                  connection.readAsync(context, newReadRequest(CONFIG_REPO_DS))
                                            .then(getInstalledRepoDsConfig(installedConfigs))))
                          .then(this::determineInstalledVersion)
                          .then(readResponseFromVersion(GroupsFeatureService.GROUPS, availableVersions));
    }

    /**
     * As there is only one version of the Groups feature at the moment, just return the lone available version
     * if managed config and repo.ds contain the required properties, else null.
     * @param installedConfigs List of installed configs.
     * @return The installed version as a string, or null if not installed.
     */
    private String determineInstalledVersion(List<String> installedConfigs) {
        // A partly installed feature, with only one config present, reports null just like an
        // absent feature.
        return installedConfigs.contains("managed") && installedConfigs.contains("repo.ds")
                ? GroupsFeatureService.VERSION : null;
    }

    /**
     * Check if managed.json contains the required groups properties.
     * @param managedConfig Managed config.
     * @return List of installed configs, containing "managed" if the groups properties are present.
     */
    private List<String> getInstalledManagedConfig(ResourceResponse managedConfig) {
        List<String> installedConfigs = new ArrayList<>();
        JsonValue managedObjects = managedConfig.getContent().get("objects");

        Map<String, JsonValue> objectsMap  = new HashMap<>();
        // If two objects share a name, the later one replaces the earlier in the map.
        managedObjects.forEach(object -> objectsMap.put(object.get("name").asString(), object));

        Set<String> objectNames = objectsMap.keySet();
        // Requires both realm users with both properties and both group objects. Any one missing
        // leaves "managed" out.
        if (hasRealmUserGroupsProperties(objectNames, objectsMap)
                && objectNames.contains(GroupsFeatureService.ALPHA_GROUP)
                && objectNames.contains(GroupsFeatureService.BRAVO_GROUP)) {
            logConfigInstalled.accept("managed");
            installedConfigs.add("managed");
        }

        return installedConfigs;
    }

    /**
     * Check if both the alpha and bravo users contain groups and effectiveGroups.
     * @param objectNames A set of managed object names.
     * @param objectsMap A map of realm users.
     * @return True if both users have the groups and effectiveGroups properties, false otherwise.
     */
    private boolean hasRealmUserGroupsProperties(Set<String> objectNames, Map<String, JsonValue> objectsMap) {
        // The name checks come first so that get() is never called on an absent map entry.
        return objectNames.contains("alpha_user") && objectNames.contains("bravo_user")
                && hasGroupsAndEffectiveGroups(objectsMap.get("alpha_user").get("schema").get("properties").keys())
                && hasGroupsAndEffectiveGroups(objectsMap.get("bravo_user").get("schema").get("properties").keys());
    }

    /**
     * Checks whether the alpha_user and bravo_user contain the required groups and effectiveGroups properties along
     * with having a generic mapping that contains the alpha_group and bravo_group mappings.
     * @param installedConfigs List of configs already found to be installed.
     * @return A function that checks what parts of the feature are installed and then returns the list of
     * valid installed configs.
     */
    private Function<ResourceResponse, List<String>, ResourceException>
    getInstalledRepoDsConfig(List<String> installedConfigs) {
        return response -> {
            JsonValue genericMappings = response.getContent().get(REPO_DS_GENERIC_MAPPING_PTR);
            JsonValue alphaUserMapping = genericMappings.get(ALPHA_USER_MAPPING);
            JsonValue bravoUserMapping = genericMappings.get(BRAVO_USER_MAPPING);

            // A missing user mapping means repo.ds is not installed. The list comes back
            // unchanged.
            if (alphaUserMapping.isNull() || bravoUserMapping.isNull()) {
                return installedConfigs;
            } else if (hasGroupsAndEffectiveGroups(alphaUserMapping.get("properties").keys())
                        && hasGroupsAndEffectiveGroups(bravoUserMapping.get("properties").keys())
                        && hasGroupMappings(genericMappings)) {
                logConfigInstalled.accept("repo.ds");
                installedConfigs.add("repo.ds");
            }
            return installedConfigs;
        };
    }

    /**
     * Check whether the properties contain the groups and effective groups properties.
     * @param properties Set of property names.
     * @return True if both properties exist, false otherwise.
     */
    private boolean hasGroupsAndEffectiveGroups(Set<String> properties) {
        return properties.contains(GroupsFeatureService.GROUPS)
                && properties.contains(GroupsFeatureService.EFFECTIVE_GROUPS);
    }

    /**
     * Checks the generic mapping section of repo.ds.json for alpha and bravo group mappings.
     * @param genericMappings Repo.ds generic mappings.
     * @return True if mappings exist, false otherwise.
     */
    private boolean hasGroupMappings(JsonValue genericMappings) {
        // Group mappings are keyed by the managed resource path as a string, not by the bare
        // object name.
        JsonValue alphaGroupMapping = genericMappings.get(GroupsFeatureService.ALPHA_GROUP_PATH.toString());
        JsonValue bravoGroupMapping = genericMappings.get(GroupsFeatureService.BRAVO_GROUP_PATH.toString());
        // The null checks come first so objectClasses is read only from mappings that exist.
        return alphaGroupMapping.isNotNull()
                && bravoGroupMapping.isNotNull()
                && alphaGroupMapping.get("objectClasses").asList().containsAll(groupObjectClasses)
                && bravoGroupMapping.get("objectClasses").asList().containsAll(groupObjectClasses);
    }
}
