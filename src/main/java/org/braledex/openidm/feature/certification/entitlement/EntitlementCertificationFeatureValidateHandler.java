package org.braledex.openidm.feature.certification.entitlement;

import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.openidm.feature.FeatureHandler.ALPHA_USER_MAPPING;
import static org.braledex.openidm.feature.FeatureHandler.BRAVO_USER_MAPPING;
import static org.braledex.openidm.feature.FeatureHandler.CONFIG_MANAGED;
import static org.braledex.openidm.feature.FeatureHandler.CONFIG_REPO_DS;
import static org.braledex.openidm.feature.FeatureHandler.REPO_DS_GENERIC_MAPPING_PTR;
import static org.braledex.openidm.feature.FeatureHandler.logConfigOnValidateFailure;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureValidateHandler;
import org.braledex.openidm.feature.FeatureValidateHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Validates whether this certification feature is in a good state to install.
 */
class EntitlementCertificationFeatureValidateHandler implements FeatureValidateHandler {

    /** Predicate that checks if the given {@link JsonValue} contains taskPrincipals or taskProxies in repo.ds. */
    private static final Predicate<JsonValue> repoContainsEitherTaskProxiesOrTaskPrincipals =
            object -> object.get("properties").isDefined("taskPrincipals")
                    || object.get("properties").isDefined("taskProxies");

    /** Predicate checks if "order" contains either the "taskProxies" or "taskPrincipals". */
    private static final Predicate<JsonValue> schemaOrderContainsEitherTaskProxiesOrTaskPrincipals =
            object -> object.get("schema").get("order").asList().contains("taskProxies")
                       || object.get("schema").get("order").asList().contains("taskPrincipals");

    /** Predicate checks if "properties" contains either the "taskProxies" or "taskPrincipals". */
    private static final Predicate<JsonValue> schemaPropertiesContainsEitherTaskProxiesOrTaskPrincipals =
            object -> object.get("schema").get("properties").isDefined("taskProxies")
                            || object.get("schema").get("properties").isDefined("taskPrincipals");

    /**
     * Each message starts with a space because failures are appended to one builder; two failures
     * then read as separate sentences.
     */
    static final String MANAGED_USER_TASK_PROPERTIES_MUST_NOT_BE_DEFINED = " Managed configuration for "
            + "alpha_user and bravo_user must NOT already define the taskPrincipals or "
            + "taskProxies properties.";
    static final String REPO_USER_TASK_PROPERTIES_MUST_NOT_BE_DEFINED = " Repo.ds configuration for "
            + "alpha_user and bravo_user genericMapping must NOT already define the taskPrincipals"
            + " or taskProxies properties.";
    /**
     * This is handed to the bundle-resource validator as its failure text, separate from the two
     * managed and repo.ds checks added below.
     */
    static final String CONFIG_MUST_NOT_BE_DEFINED = " Schedules and IGA scheduleHandler endpoint must NOT be already "
            + "defined";

    private final FeatureValidateHandler bundleResourceFeatureValidateHandler;

    EntitlementCertificationFeatureValidateHandler(IDMConnectionFactory connectionFactory,
                                                   List<BundleResource> bundleResources) {
        // Each added check reads one config and turns its content into a failure string. The
        // bundle-resource checks and these two config checks are all run through this one
        // delegate.
        bundleResourceFeatureValidateHandler =
                new BundleResourceFeatureValidateHandler(connectionFactory, bundleResources, CONFIG_MUST_NOT_BE_DEFINED)
                        .withConfigValidationCheck(context -> connection ->
                                connection.readAsync(context, newReadRequest(CONFIG_MANAGED))
                                          .then(ResourceResponse::getContent)
                                          .then(this::validateManagedConfig))
                        .withConfigValidationCheck(context -> connection ->
                                connection.readAsync(context, newReadRequest(CONFIG_REPO_DS))
                                          .then(ResourceResponse::getContent)
                                          .then(this::validateRepoDsConfig));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleValidate(Context context) {
        return bundleResourceFeatureValidateHandler.handleValidate(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> preValidate(Context context) {
        return bundleResourceFeatureValidateHandler.preValidate(context);
    }

    /**
     * Validates the passed in managed config for the alpha_user and bravo_user objects.
     * <ul>
     * <li>Ensures that both objects are defined in the managed.json.
     * <li>If either object is defined, checks that it does not already contain the properties to be installed.
     * </ul>
     *
     * @param managedConfig A {@link JsonValue} containing the managed config in the repo.
     * @return A string detailing what are the validation failures for the supplied {@link JsonValue}.
     */
    private String validateManagedConfig(JsonValue managedConfig) {
        // Fails if either realm user is absent, not only when both are.
        final Predicate<Set<String>> realmUserObjectsMissing =
                names -> !names.contains("alpha_user") || !names.contains("bravo_user");

        StringBuilder failureMessages = new StringBuilder();
        // Only alpha_user and bravo_user entries are kept. Two objects with the same name make
        // Collectors.toMap throw IllegalStateException.
        Map<String, JsonValue> realmObjects = getRealmManagedObjects(managedConfig);

        // Both checks run independently, so one call can report a missing object and existing task
        // properties together.
        if (realmUserObjectsMissing.test(realmObjects.keySet())) {
            failureMessages.append(" Managed configuration must already define the alpha_user and bravo_user objects.");
        }

        // A missing object is skipped here because the check above already reports it. Task
        // properties in either schema.properties or schema.order count as already defined.
        if ((realmObjects.get("alpha_user") != null
                && (schemaPropertiesContainsEitherTaskProxiesOrTaskPrincipals.test(realmObjects.get("alpha_user"))
                        || schemaOrderContainsEitherTaskProxiesOrTaskPrincipals.test(realmObjects.get("alpha_user"))))
                        || (realmObjects.get("bravo_user") != null
                        && (schemaOrderContainsEitherTaskProxiesOrTaskPrincipals.test(realmObjects.get("bravo_user"))
                                || schemaPropertiesContainsEitherTaskProxiesOrTaskPrincipals
                                .test(realmObjects.get("bravo_user"))))) {
            failureMessages.append(MANAGED_USER_TASK_PROPERTIES_MUST_NOT_BE_DEFINED);
        }
        // The section name "managed" tells the shared logger which config failed.
        logConfigOnValidateFailure.accept(failureMessages, "managed");
        // Returns an empty string when neither check appended anything.
        return failureMessages.toString();
    }

    /**
     *  Validates that the repo config for the alpha_user and the bravo_user is defined in repo.ds.json.
     *  Checks that it does not already contain the properties to be installed.
     *
     * @param dsRepoConfig A {@link JsonValue} containing the repo.ds config.
     * @return The failure message for the validation failures.
     */
    private String validateRepoDsConfig(JsonValue dsRepoConfig) {
        StringBuilder failureMessages = new StringBuilder();
        // Mappings are looked up through the shared generic-mapping pointer, not by walking the
        // document by hand.
        JsonValue genericMappings = dsRepoConfig.get(REPO_DS_GENERIC_MAPPING_PTR);
        JsonValue alphaUserMapping = genericMappings.get(ALPHA_USER_MAPPING);
        JsonValue bravoUserMapping = genericMappings.get(BRAVO_USER_MAPPING);

        // A failure is reported if either mapping is absent, even when the other is present.
        if (alphaUserMapping.isNull() || bravoUserMapping.isNull()) {
            failureMessages.append(" Repo.ds configuration must already define the alpha_user and bravo_user genericMapping.");
        }

        // This runs even when a mapping is missing, so the presence check above does not stop the
        // property check.
        if (repoContainsEitherTaskProxiesOrTaskPrincipals.test(alphaUserMapping)
                || repoContainsEitherTaskProxiesOrTaskPrincipals.test(bravoUserMapping)) {
            failureMessages.append(REPO_USER_TASK_PROPERTIES_MUST_NOT_BE_DEFINED);
        }

        logConfigOnValidateFailure.accept(failureMessages, "repo.ds");
        // Returns an empty string when neither check appended anything.
        return failureMessages.toString();
    }

    /**
     * Keyed by the object's "name", which is why only the two realm user names get through the
     * filter.
     */
    private Map<String, JsonValue> getRealmManagedObjects(JsonValue managedConfig) {
        return managedConfig.get("objects").stream()
                            .filter(managedObject -> {
                                String name = managedObject.get("name").asString();
                                return name.equals("alpha_user") || name.equals("bravo_user");
                            })
                            .collect(Collectors.toMap(managedObject -> managedObject.get("name").asString(),
                                                      managedObject -> managedObject));
    }

}
