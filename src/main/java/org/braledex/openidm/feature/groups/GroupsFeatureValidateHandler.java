/*
 * Checks config/managed and config/repo.ds before the groups feature is installed. The managed
 * configuration is read first and the repo configuration only after it, and both failure texts are
 * joined into the failedConfiguration field of one validate response. Full validation and
 * pre-validation share one routine. Its flag decides whether the absence of the groups objects and
 * properties is also checked, while the presence of both realm users is checked either way. Each
 * configuration yields at most one failure message, since the absence check runs only when the
 * user definitions are present.
 */
package org.braledex.openidm.feature.groups;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newReadRequest;

import java.util.HashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.feature.FeatureValidateHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Validates that the groups feature can be installed: config/managed defines the realm users without the groups
 * properties and without the group objects, and config/repo.ds maps the realm users without them. Pre-validation
 * checks only that the realm users and their mappings are defined.
 */
class GroupsFeatureValidateHandler extends GroupsFeatureHandler implements FeatureValidateHandler {

    /**
     * Starts with a space, as the other failure messages do, so appended messages stay separated
     * when the two configuration results are concatenated.
     */
    static final String MANAGED_GROUPS_MUST_NOT_BE_DEFINED = " Managed configuration must NOT already define the "
            + GroupsFeatureService.GROUPS + " or " + EFFECTIVE_GROUPS + " properties of " + ALPHA_USER + " and "
            + BRAVO_USER + ", nor the " + ALPHA_GROUP + " and " + BRAVO_GROUP + " objects.";
    static final String REPO_GROUPS_MUST_NOT_BE_DEFINED = " Repo.ds configuration must NOT already define the "
            + GroupsFeatureService.GROUPS + " or " + EFFECTIVE_GROUPS + " properties of the " + ALPHA_USER + " and "
            + BRAVO_USER + " genericMapping, nor the " + ALPHA_GROUP + " and " + BRAVO_GROUP + " genericMapping.";

    private final IDMConnectionFactory connectionFactory;

    /**
     * Constructor.
     * @param connectionFactory A {@link IDMConnectionFactory}.
     */
    GroupsFeatureValidateHandler(IDMConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleValidate(Context context) {
        return validate(context, true);
    }

    @Override
    public Promise<ActionResponse, ResourceException> preValidate(Context context) {
        return validate(context, false);
    }

    private Promise<ActionResponse, ResourceException> validate(Context context, boolean checkAbsent) {
        // A failed read of either configuration fails the whole promise. The repo read waits for
        // the managed check, and its failures are appended after the managed ones.
        return connectionFactory.withConnectionAsync(connection ->
                connection.readAsync(context, newReadRequest(CONFIG_MANAGED))
                        .then(managed -> validateManagedConfig(managed.getContent(), checkAbsent))
                        .thenAsync(managedFailures -> connection.readAsync(context, newReadRequest(CONFIG_REPO_DS))
                                .then(repo -> managedFailures + validateRepoDsConfig(repo.getContent(), checkAbsent))))
                .then(failures -> determineValidateActionResponse(json(object(
                        field(FAILED_CONFIGURATION, failures)))));
    }

    private String validateManagedConfig(JsonValue managedConfig, boolean checkAbsent) {
        final Map<String, JsonValue> objects = new HashMap<>();
        // Indexes managed objects by name; if two share a name, the later one replaces the
        // earlier.
        managedConfig.get("objects").forEach(object -> objects.put(object.get("name").asString(), object));
        final StringBuilder failures = new StringBuilder();
        // Missing realm users take precedence and skip the groups check below, which also keeps
        // the schema lookups from running on absent objects.
        if (!objects.containsKey(ALPHA_USER) || !objects.containsKey(BRAVO_USER)) {
            failures.append(MANAGED_USER_OBJECTS_MUST_BE_DEFINED);
        } else if (checkAbsent && (objects.containsKey(ALPHA_GROUP) || objects.containsKey(BRAVO_GROUP)
                || hasGroupsProperty(objects.get(ALPHA_USER).get("schema"))
                || hasGroupsProperty(objects.get(BRAVO_USER).get("schema")))) {
            failures.append(MANAGED_GROUPS_MUST_NOT_BE_DEFINED);
        }
        // The logger receives the builder even when it is empty.
        logConfigOnValidateFailure.accept(failures, MANAGED);
        return failures.toString();
    }

    private String validateRepoDsConfig(JsonValue repoDsConfig, boolean checkAbsent) {
        final JsonValue genericMappings = repoDsConfig.get(REPO_DS_GENERIC_MAPPING_PTR);
        final StringBuilder failures = new StringBuilder();
        // A missing generic mapping section and a missing user mapping both count as undefined
        // users.
        if (genericMappings == null || genericMappings.get(ALPHA_USER_MAPPING).isNull()
                || genericMappings.get(BRAVO_USER_MAPPING).isNull()) {
            failures.append(REPO_USER_MAPPINGS_MUST_BE_DEFINED);
        } else if (checkAbsent && (genericMappings.get(ALPHA_GROUP_PATH.toString()).isNotNull()
                || genericMappings.get(BRAVO_GROUP_PATH.toString()).isNotNull()
                || hasGroupsProperty(genericMappings.get(ALPHA_USER_MAPPING))
                || hasGroupsProperty(genericMappings.get(BRAVO_USER_MAPPING)))) {
            failures.append(REPO_GROUPS_MUST_NOT_BE_DEFINED);
        }
        logConfigOnValidateFailure.accept(failures, REPO_DS);
        return failures.toString();
    }

    /**
     * True when the properties object names either the groups or the effective groups property. It
     * is used alike on a managed schema and on a repo mapping.
     */
    private static boolean hasGroupsProperty(JsonValue schemaOrMapping) {
        return schemaOrMapping.get("properties").isDefined(GroupsFeatureService.GROUPS)
                || schemaOrMapping.get("properties").isDefined(EFFECTIVE_GROUPS);
    }
}
