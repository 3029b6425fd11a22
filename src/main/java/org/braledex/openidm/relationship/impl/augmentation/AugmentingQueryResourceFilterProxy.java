package org.braledex.openidm.relationship.impl.augmentation;

import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * A {@link QueryResourceHandler} implementation which augments the object and then passes flow control to the
 * {@link QueryResourceHandler} delegate.
 */
public class AugmentingQueryResourceFilterProxy implements QueryResourceHandler {
    private final AugmentationResponsibility augmentationChainOfResponsibility;
    private final Context context;
    private final QueryResourceHandler delegate;

    /**
     * Get a new {@link AugmentingQueryResourceFilterProxy} instance.
     *
     *
     * @param delegate the handler delegated to after augmentation takes place.
     * @param context the context in which the request is being executed.
     * @param augmentationChainOfResponsibility the chain of responsibility to fire for augmentation of this request.
     * @return instance of AugmentingQueryResourceFilterProxy.
     */
    static AugmentingQueryResourceFilterProxy newAugmentingQueryResourceFilterProxy(
            final QueryResourceHandler delegate, final Context context,
            final AugmentationResponsibility augmentationChainOfResponsibility) {
        return new AugmentingQueryResourceFilterProxy(delegate, context, augmentationChainOfResponsibility);
    }

    @Override
    public boolean handleResource(ResourceResponse resourceResponse) {
        // Augmentation runs before delegation, so the delegate sees the augmented content. A null
        // field name and schema context are passed on purpose: the chain takes the schema context
        // from the request context and the field names from it.
        augmentationChainOfResponsibility.process(resourceResponse.getContent(), null, context, null);
        // The delegate's result is returned unchanged, so it alone decides whether the query keeps
        // delivering resources.
        return delegate.handleResource(resourceResponse);
    }

    @VisibleForTesting
    AugmentingQueryResourceFilterProxy(final QueryResourceHandler delegate, final Context context,
            final AugmentationResponsibility augmentationChainOfResponsibility) {
        this.augmentationChainOfResponsibility = augmentationChainOfResponsibility;
        this.context = context;
        this.delegate = delegate;
    }
}
