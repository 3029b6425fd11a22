// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.io.Closeable;

/**
 * What requests and responses share: headers and an entity.
 *
 * @param <M> the concrete message type, returned by the chainable setters
 */
public abstract class Message<M extends Message<M>> implements Closeable {

    private final Headers headers = new Headers();
    private final Entity entity = new Entity(this);

    public Headers getHeaders() {
        return headers;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Sets the entity from an object; see {@link Entity#setRawContentOrJson(Object)}.
     *
     * @param value the body
     * @return this
     */
    public M setEntity(Object value) {
        entity.setRawContentOrJson(value);
        return self();
    }

    @Override
    public void close() {
        entity.close();
    }

    @SuppressWarnings("unchecked")
    private M self() {
        return (M) this;
    }
}
