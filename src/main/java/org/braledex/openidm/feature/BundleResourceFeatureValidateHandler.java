package org.braledex.openidm.feature;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Validates a bundle-resource feature: no resource of its folder may exist yet, and each configuration check must
 * answer no failure. Pre-validation runs the configuration checks only.
 */
public class BundleResourceFeatureValidateHandler extends FeatureHandler implements FeatureValidateHandler {

    private final IDMConnectionFactory connectionFactory;
    private final List<BundleResource> bundleResources;
    private final String mustNotBeDefinedMessage;
    /**
     * Filled through withConfigValidationCheck; each check answers an empty string when it passes.
     */
    private final List<Function<Context, AsyncFunction<Connection, String, ResourceException>>> validationChecks =
            new ArrayList<>();

    /**
     * Creates the handler.
     *
     * @param connectionFactory the router
     * @param bundleResources the files of the feature folder
     * @param mustNotBeDefinedMessage the message added when resources of the folder exist already
     */
    public BundleResourceFeatureValidateHandler(IDMConnectionFactory connectionFactory,
            List<BundleResource> bundleResources, String mustNotBeDefinedMessage) {
        this.connectionFactory = connectionFactory;
        this.bundleResources = bundleResources;
        this.mustNotBeDefinedMessage = mustNotBeDefinedMessage;
    }

    /**
     * Adds a check answering its failure messages (empty when it passes).
     *
     * @param check the check
     * @return this handler
     */
    public BundleResourceFeatureValidateHandler withConfigValidationCheck(
            Function<Context, AsyncFunction<Connection, String, ResourceException>> check) {
        validationChecks.add(check);
        return this;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleValidate(Context context) {
        return validate(context, true);
    }

    @Override
    public Promise<ActionResponse, ResourceException> preValidate(Context context) {
        // Pre-validation leaves out the existence check, but an empty string still fills its slot.
        return validate(context, false);
    }

    private Promise<ActionResponse, ResourceException> validate(Context context, boolean checkResources) {
        return connectionFactory.withConnectionAsync(connection -> {
            final List<Promise<String, ResourceException>> checks = new ArrayList<>();
            for (Function<Context, AsyncFunction<Connection, String, ResourceException>> check : validationChecks) {
                checks.add(check.apply(context).apply(connection));
            }
            // This result must stay last: the response below treats every message but the last as
            // a configuration failure, and the last as the existing-resources message. An empty
            // string stands for a pass, including when the check is skipped.
            checks.add(!checkResources ? Promises.newResultPromise("")
                    : BundleResourceAccessor.existingResources(connection, context, bundleResources)
                            .then(existing -> existing.isEmpty() ? "" : RESOURCES_MUST_NOT_EXIST_FOR
                                    + existing.stream().map(r -> r.getResourcePath().toString())
                                            .collect(Collectors.joining(", ")) + "." + mustNotBeDefinedMessage));
            return Promises.when(checks);
        }).then(messages -> determineValidateActionResponse(json(object(
                field(FAILED_CONFIGURATION, compileValidateMessages(messages.subList(0, messages.size() - 1))),
                field(EXISTING_RESOURCES, messages.get(messages.size() - 1))))));
    }
}
