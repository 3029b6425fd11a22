package org.braledex.openidm.feature;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A feature at its route: a read tells which version is installed, the action {@code validate} whether the
 * configuration is ready for the feature, and {@code install} installs it once its pre-validation passes.
 */
public abstract class AbstractFeatureService implements RequestHandler, FeatureService {

    private final FeatureHandlers handlers;
    private final String featureId;

    /**
     * Creates the service.
     *
     * @param handlers the feature's read, validate and install handlers
     * @param featureId the feature's id
     */
    protected AbstractFeatureService(FeatureHandlers handlers, String featureId) {
        this.handlers = handlers;
        this.featureId = featureId;
    }

    /**
     * Groups the handlers of a feature.
     *
     * @param readHandler the read handler
     * @param validateHandler the validate handler
     * @param installHandler the install handler
     * @return the handlers
     */
    protected static FeatureHandlers newFeatureHandlers(FeatureReadHandler readHandler,
            FeatureValidateHandler validateHandler, FeatureInstallHandler installHandler) {
        return new FeatureHandlers(readHandler, validateHandler, installHandler);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // Only the feature's own path is readable; any sub-path answers 404.
        if (!request.getResourcePath().isEmpty()) {
            return new NotFoundException("Feature " + featureId + " has no " + request.getResourcePath()).asPromise();
        }
        return handlers.readHandler.handleRead(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        final FeatureActions action;
        try {
            // An unknown action name throws IllegalArgumentException, which is answered as 400
            // with its message.
            action = request.getActionAsEnum(FeatureActions.class);
        } catch (IllegalArgumentException e) {
            return new BadRequestException(e.getMessage()).asPromise();
        }
        // Every action other than install runs validate.
        return action == FeatureActions.install ? install(context) : validate(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> validate(Context context) {
        return handlers.validateHandler.handleValidate(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> install(Context context) {
        // A failed pre-validation becomes a 400 before the installer runs, so handleInstall is
        // reached only after pre-validation succeeds. The validate response is then dropped, and
        // the installer's answer is returned.
        return handlers.validateHandler.preValidate(context)
                .then(FeatureHandler.PRE_VALIDATE_ACTION_RESPONSE)
                .thenAsync(validated -> handlers.installHandler.handleInstall(context));
    }

    /** The read, validate and install handlers of a feature. */
    protected static final class FeatureHandlers {
        private final FeatureReadHandler readHandler;
        private final FeatureValidateHandler validateHandler;
        private final FeatureInstallHandler installHandler;

        /**
         * Private, so instances come only from newFeatureHandlers.
         */
        private FeatureHandlers(FeatureReadHandler readHandler, FeatureValidateHandler validateHandler,
                FeatureInstallHandler installHandler) {
            this.readHandler = readHandler;
            this.validateHandler = validateHandler;
            this.installHandler = installHandler;
        }
    }
}
