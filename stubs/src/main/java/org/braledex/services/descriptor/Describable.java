// Stand-in for the maker's library org.braledex.services.descriptor: only the members this program calls.
package org.braledex.services.descriptor;

import org.braledex.http.ApiProducer;
import org.braledex.services.context.Context;

/**
 * A handler that can describe its own API.
 *
 * @param <D> the type of the API descriptor
 * @param <R> the type of the request asking for the descriptor
 */
public interface Describable<D, R> {

    /**
     * Returns the API descriptor of this handler.
     *
     * @param producer the producer that places and merges descriptors
     * @return the descriptor
     */
    D api(ApiProducer<D> producer);

    /**
     * Answers a request for the API descriptor.
     *
     * @param context the request context
     * @param request the request
     * @return the descriptor
     */
    D handleApiRequest(Context context, R request);

    /**
     * Adds a listener to tell when the descriptor changes. Handlers whose descriptor never changes ignore it.
     *
     * @param listener the listener
     */
    default void addDescriptorListener(Listener listener) {
    }

    /**
     * Removes a listener added by {@link #addDescriptorListener(Listener)}.
     *
     * @param listener the listener
     */
    default void removeDescriptorListener(Listener listener) {
    }

    /** Told when the descriptor of a {@link Describable} changes. */
    interface Listener {

        /** Called after the descriptor changed. */
        void notifyDescriptorChange();
    }
}
