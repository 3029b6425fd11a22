package org.braledex.openidm.feature.password.timestamps;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureValidateHandler;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.feature.FeatureValidateHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Feature Validate Handler for Password Timestamps.
 * <p/>
 * For managed.json the alpha_user and bravo_user objects must already be defined, and neither of them may
 * already define passwordLastChangedTime or passwordExpirationTime.
 * <p/>
 * For repo.ds the same checks are applied to the alpha_user and bravo_user genericMapping.
 */
public class PasswordTimestampsFeatureValidateHandler extends FeatureHandler implements FeatureValidateHandler {

    @VisibleForTesting
    static final String MANAGED_USER_PASSWORD_TIMESTAMP_PROPERTIES_MUST_NOT_BE_DEFINED =
            String.format(" Managed configuration for %s and %s must NOT already define the %s or %s properties.",
                    "alpha_user", "bravo_user", "passwordLastChangedTime", "passwordExpirationTime");

    @VisibleForTesting
    static final String REPO_DS_PASSWORD_TIMESTAMP_PROPERTIES_MUST_NOT_BE_DEFINED =
            String.format(" Repo.ds configuration for %s and %s genericMapping must NOT already define the %s or %s " +
                            "properties.", "alpha_user", "bravo_user", "passwordLastChangedTime",
                    "passwordExpirationTime");

    private final BundleResourceFeatureValidateHandler bundleResourceFeatureValidateHandler;

    /**
     * Constructor - just sets up our BundleResourceFeatureValidateHandler for use to defer to our dynamic bundle
     * resources if available.  We then setup our config validation checks for this particular feature.
     *
     * @param connectionFactory our IDMConnectionFactory
     * @param bundleResources the dynamic bundle resources
     */
    PasswordTimestampsFeatureValidateHandler(IDMConnectionFactory connectionFactory,
            List<BundleResource> bundleResources) {
        // The empty string is the bundle handler's failure message. Only the two checks registered
        // below contribute failure text for this feature.
        bundleResourceFeatureValidateHandler =
                new BundleResourceFeatureValidateHandler(connectionFactory, bundleResources, "")
                        .withConfigValidationCheck(context -> connectionObject -> {
                            Connection connection = (Connection) connectionObject;
                            return connection.readAsync(context, Requests.newReadRequest(CONFIG_MANAGED))
                                    .then(response -> response.getContent())
                                    .then(this::validateManagedConfig);
                        })
                        .withConfigValidationCheck(context -> connectionObject -> {
                            Connection connection = (Connection) connectionObject;
                            return connection.readAsync(context, Requests.newReadRequest(CONFIG_REPO_DS))
                                    .then(response -> response.getContent())
                                    .then(this::validateRepoDsConfig);
                        });
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleValidate(Context context) {
        return bundleResourceFeatureValidateHandler.handleValidate(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> preValidate(Context context) {
        return bundleResourceFeatureValidateHandler.preValidate(context);
    }

    private String validateManagedConfig(JsonValue managedConfig) {
        Predicate<Set<String>> realmUserObjectsMissing = names
                -> !names.contains("alpha_user") || !names.contains("bravo_user");

        StringBuilder failureMessages = new StringBuilder();

        Map<String, JsonValue> realmObjects = getRealmManagedObjects(managedConfig);

        // A missing object is reported but does not stop the checks, so one call can return
        // several concatenated messages.
        if (realmUserObjectsMissing.test(realmObjects.keySet())) {
            failureMessages.append(" Managed configuration must already define the alpha_user and bravo_user objects.");
        }

        // Having at least one of the 2 fail is enough to bail
        JsonValue alphaUserJson = realmObjects.get("alpha_user");
        JsonValue bravoUserJson = realmObjects.get("bravo_user");

        // Each side is null-checked because either object may be absent. The missing object was
        // already reported above, and the timestamp check still runs for whichever one is present.
        if (alphaUserJson != null && hasPasswordTimestampPropertiesDefined(alphaUserJson.get("schema"))
                || bravoUserJson != null && hasPasswordTimestampPropertiesDefined(bravoUserJson.get("schema"))) {
            failureMessages.append(MANAGED_USER_PASSWORD_TIMESTAMP_PROPERTIES_MUST_NOT_BE_DEFINED);
        }

        // The handler is given the accumulated messages and the "managed" label. The returned
        // string is the validation result, and an empty string means no failures.
        logConfigOnValidateFailure.accept(failureMessages, "managed");

        return failureMessages.toString();
    }

    /**
     * This mirrors validateManagedConfig, but it inspects the repo.ds genericMapping entries
     * instead of managed objects.
     */
    private String validateRepoDsConfig(JsonValue repoDsConfig) {
        StringBuilder failureMessages = new StringBuilder();

        JsonValue genericMappings = repoDsConfig.get(REPO_DS_GENERIC_MAPPING_PTR);

        // both must exist
        JsonValue alphaUserMapping = genericMappings.get(ALPHA_USER_MAPPING);
        JsonValue bravoUserMapping = genericMappings.get(BRAVO_USER_MAPPING);

        // JsonValue.get yields a null-valued JsonValue rather than Java null for an absent key.
        // That is why isNull() is used here and why the property check below can run on a missing
        // mapping without a NullPointerException.
        if (alphaUserMapping.isNull() || bravoUserMapping.isNull()) {
            failureMessages
                    .append(" Repo.ds configuration must already define the alpha_user and bravo_user genericMapping.");
        }

        // neither can have lastChange or expiration
        if (hasPasswordTimestampPropertiesDefined(alphaUserMapping)
                || hasPasswordTimestampPropertiesDefined(bravoUserMapping)) {
            failureMessages.append(REPO_DS_PASSWORD_TIMESTAMP_PROPERTIES_MUST_NOT_BE_DEFINED);
        }

        // The "repo.ds" label tells apart which config produced the failures.
        logConfigOnValidateFailure.accept(failureMessages, "repo.ds");

        return failureMessages.toString();
    }


    /**
     * Only objects whose "name" is alpha_user or bravo_user are kept and keyed by that name. An
     * object with no "name" would fail on asString().equals, and two objects with the same realm
     * name make toMap throw IllegalStateException, so duplicates are never silently merged.
     */
    private static Map<String, JsonValue> getRealmManagedObjects(JsonValue managedConfig) {
        return managedConfig.get("objects").stream()
                .filter(managedObject -> {
                    String name = managedObject.get("name").asString();
                    return name.equals("alpha_user") || name.equals("bravo_user");
                })
                .collect(Collectors.toMap(
                        managedObject -> managedObject.get("name").asString(),
                        managedObject -> managedObject));
    }

    /**
     * Method which inspects different areas of the schema/mapping to see if either of our feature affected properties
     * exist.
     *
     * @param schema the section of managed configuration relevant to the managed.json schema or the section of repo
     *               configuration relevant to the repo.ds schema
     * @return true if one or both of our properties are defined
     */
    static boolean hasPasswordTimestampPropertiesDefined(JsonValue schema) {
        // This is true when either property key is present under "properties", even if its value
        // is null, because isDefined checks for the key and not the value.
        return schema.get("properties").isDefined("passwordLastChangedTime")
                || schema.get("properties").isDefined("passwordExpirationTime");
    }
}
