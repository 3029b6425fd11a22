/*
 * Shared base for feature handlers: constants naming router paths, configuration resources and
 * response fields, plus helpers that build read, validate and install responses. Subclasses load
 * JSON patch files from the class path through getJsonConfiguration and wrap them into patch
 * requests aimed at the managed or repo.ds configuration. Validation results arrive as a JSON
 * object holding failedConfiguration and existingResources messages.
 * determineValidateActionResponse turns them into an action response, and
 * PRE_VALIDATE_ACTION_RESPONSE turns an unsuccessful one into a bad-request failure. The loggers,
 * callbacks and response constants are static and shared, except logConfigInstalled, which belongs
 * to each instance.
 */
package org.braledex.openidm.feature;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newPatchRequest;
import static org.braledex.json.resource.ResourceException.newResourceException;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.Function;
import org.braledex.util.promise.ResultHandler;
import org.osgi.service.component.ComponentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class hosting functionality shared among all feature handlers. */
public abstract class FeatureHandler {

    private static final Logger logger = LoggerFactory.getLogger(FeatureHandler.class);

    public static final String JSON_FILE_TYPE = ".json";

    // Router Paths
    public static final ResourcePath CONFIG_PATH = resourcePath("config");
    protected static final ResourcePath REPO_PATH = resourcePath("repo");

    // Managed Fields
    public static final String MANAGED = "managed";
    public static final ResourcePath MANAGED_PATH = resourcePath(MANAGED);
    /**
     * Resolves to config/managed, the target of every managed patch request built below.
     */
    public static final ResourcePath CONFIG_MANAGED = CONFIG_PATH.concat(MANAGED_PATH);
    protected static final String CONFIG_EXISTS = "config_exists";

    // Repo Fields
    public static final String REPO_DS = "repo.ds";
    /**
     * child adds repo.ds as one path segment, giving config/repo.ds.
     */
    public static final ResourcePath CONFIG_REPO_DS = CONFIG_PATH.child(REPO_DS);
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";

    // Specific Resources
    public static final String ALPHA_USER = "alpha_user";
    public static final String BRAVO_USER = "bravo_user";
    /**
     * The string form of the managed path plus the object name is used as the key under
     * genericMapping in the repo.ds configuration.
     */
    public static final String ALPHA_USER_MAPPING = MANAGED_PATH.child(ALPHA_USER).toString();
    public static final String BRAVO_USER_MAPPING = MANAGED_PATH.child(BRAVO_USER).toString();
    protected static final String FAILED_CONFIGURATION = "failedConfiguration";
    protected static final String EXISTING_RESOURCES = "existingResources";

    // Responses
    protected static final int EMPTY = 0;
    /**
     * The leading space keeps the text apart from whatever message it is appended to, such as
     * VALIDATE_COMPLETE.
     */
    public static final String MANAGED_USER_OBJECTS_MUST_BE_DEFINED =
            " Managed configuration must already define the " + ALPHA_USER + " and " + BRAVO_USER + " objects.";
    public static final String REPO_USER_MAPPINGS_MUST_BE_DEFINED =
            " Repo.ds configuration must already define the " + ALPHA_USER + " and " + BRAVO_USER + " genericMapping.";
    public static final String RESOURCES_MUST_NOT_EXIST_FOR = "Resources must NOT already exist in the repository for: ";
    public static final String AVAILABLE_VERSIONS = "availableVersions";
    public static final String INSTALLED_VERSION = "installedVersion";
    public static final String VALIDATE_COMPLETE = "Validate complete.";
    public static final String PRE_VALIDATE_FAILED = "Pre-validate failed.";
    public static final String SUCCESS = "success";
    protected static final String EXCEPTION_DETECTED = "exception_detected";

    // Patterns
    public static final JsonPointer REPO_DS_GENERIC_MAPPING_PTR =
            ptr("resourceMapping").child("genericMapping");

    /**
     * Completion callbacks for install patch and create calls; they only log at debug level and
     * return nothing.
     */
    protected static final ResultHandler<ResourceResponse> logPatchSuccess =
            response -> logger.debug("Install patch succeeded for resource: {}", response.getId());
    protected static final ResultHandler<ResourceResponse> logCreateSuccess =
            response -> logger.debug("Install create succeeded for resource: {}", response.getId());
    /**
     * Logs an error only when the builder already holds failure text; an empty builder means the
     * named configuration passed.
     */
    public static final BiConsumer<StringBuilder, String> logConfigOnValidateFailure =
        (StringBuilder failureMessages, String configName) -> {
            if (failureMessages.length() != EMPTY) {
                logger.error("Validate failed on configuration: {}", configName);
            }
        };
    protected final Consumer<String> logConfigInstalled =
            configName -> logger.debug("Configuration is currently installed for: {}", configName);

    /**
     * Builds a response with no id or revision whose content records the path under
     * exception_detected, so callers get a response instead of an exception.
     */
    protected static ResourceResponse notFoundResponse(ResourcePath resourcePath) {
        return newResourceResponse(null, null,
                json(object(field(EXCEPTION_DETECTED, resourcePath)))
        );
    }

    /**
     * Reads a class-path resource and parses it as JSON.
     * @param resource pointer whose string form is the resource path
     * @return a JsonValue representation of the resource
     */
    protected JsonValue getJsonConfiguration(final JsonPointer resource) {
        // A path without a leading slash is resolved relative to this class's package. A missing
        // resource gives a null stream, and requireNonNull then throws NullPointerException rather
        // than the ComponentException below. Lines are rejoined with "\n", and the reader uses the
        // platform default charset.
        try (final InputStream stream = getClass().getResourceAsStream(resource.toString())) {
            return JsonUtil.parseStringified(new BufferedReader(
                    new InputStreamReader(requireNonNull(stream))).lines()
                    .collect(joining("\n"))
            );
        } catch (IOException e) {
            // I/O failures while reading or closing the stream become a ComponentException that
            // names the resource.
            throw new ComponentException("Failed to read file: " + resource, e);
        }
    }

    /**
     * Returns a function that maps the installed version, which may be null, to a read response
     * whose id and content id are both featureId.
     */
    protected static Function<String, ResourceResponse, ResourceException> readResponseFromVersion(
            final String featureId, final List<String> availableVersions) {
        return version -> newResourceResponse(featureId, null,
                json(object(
                        field(ResourceResponse.FIELD_CONTENT_ID, featureId),
                        field(FeatureHandler.INSTALLED_VERSION, version),
                        field(FeatureHandler.AVAILABLE_VERSIONS, availableVersions)))
        );
    }

    /**
     * Status is 200 even when validateSuccess is false; the success field carries the outcome.
     */
    protected static ActionResponse validateActionResponse(final boolean validateSuccess, final String validateMessage) {
        return newActionResponse(json(object(
                field(STATUS, 200),
                field(SUCCESS, validateSuccess),
                field(MESSAGE, validateMessage))));
    }

    protected static final ActionResponse INSTALL_COMPLETE_RESPONSE = newActionResponse(json(
            object(
                    field(STATUS, 200),
                    field(MESSAGE, "Install complete.")
            ))
    );

    /**
     * Appends with no separator, so ["a.", " b."] gives "a. b."; each message must carry its own
     * leading space.
     */
    protected String compileValidateMessages(List<String> validateResponses) {
        final StringBuilder validateMessages = new StringBuilder();
        validateResponses.forEach(validateMessages::append);
        return validateMessages.toString();
    }

    protected ActionResponse determineValidateActionResponse(final JsonValue validateResultData) {
        final JsonValue validateResults = validateResultData.copy();
        // A missing key defaults to the empty string, which counts as no failure.
        final String failedConfigMessages = validateResults.get(FAILED_CONFIGURATION).defaultTo("").asString();
        final String existingResourcesMessages = validateResults.get(EXISTING_RESOURCES).defaultTo("").asString();
        final boolean validateSucceeded = failedConfigMessages.isEmpty() && existingResourcesMessages.isEmpty();
        // On failure the messages follow the fixed prefix, e.g. failedConfiguration " X." and no
        // existingResources give "Validate complete. X.".
        final String responseMessage = validateSucceeded ? VALIDATE_COMPLETE : VALIDATE_COMPLETE + failedConfigMessages + existingResourcesMessages;
        logger.info(responseMessage);
        return validateActionResponse(validateSucceeded, responseMessage);
    }


    /**
     * Passes a successful validate response through unchanged. When success is false it logs the
     * content and fails with BAD_REQUEST, with the validate content as detail, so the promise
     * chain fails instead of continuing.
     */
    protected static final Function<ActionResponse, ActionResponse, ResourceException> PRE_VALIDATE_ACTION_RESPONSE =
            validateResponse -> {
                final JsonValue validateContent = validateResponse.getJsonContent();
                if (!validateContent.get(SUCCESS).asBoolean()) {
                    logger.error(PRE_VALIDATE_FAILED + ": {}", validateContent);
                    throw newResourceException(ResourceException.BAD_REQUEST,
                            PRE_VALIDATE_FAILED).setDetail(validateContent);
                }
                return validateResponse;
            };

    /**
     * Reads patch_repo.ds.json under pathPtr, parses it as a list of patch operations and targets
     * config/repo.ds.
     */
    @SuppressWarnings("unchecked")
    protected PatchRequest buildPatchRequestForRepoDS(final JsonPointer pathPtr) throws ResourceException {
        return newPatchRequest(CONFIG_REPO_DS,
                PatchOperation.valueOfList(getJsonConfiguration(pathPtr.child("patch_" + REPO_DS + JSON_FILE_TYPE)))
                        .toArray(PatchOperation[]::new)
        );
    }

    /**
     * Reads patch_managed.json under pathPtr, converts it through
     * JsonValuePatch.toEncodedPatchOperations and targets config/managed.
     */
    protected PatchRequest buildPatchRequestForManaged(final JsonPointer pathPtr) throws ResourceException {
        return newPatchRequest(CONFIG_MANAGED, JsonValuePatch.toEncodedPatchOperations(
                        getJsonConfiguration(pathPtr.child("patch_managed" + JSON_FILE_TYPE)))
                        .toArray(PatchOperation[]::new)
        );
    }
}
