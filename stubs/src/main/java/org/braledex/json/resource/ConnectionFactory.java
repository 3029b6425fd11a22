// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.io.Closeable;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Hands out connections. */
public interface ConnectionFactory extends Closeable {

    /** Releases the factory. */
    @Override
    void close();

    /**
     * Returns a connection.
     *
     * @return the connection
     * @throws ResourceException if no connection can be had
     */
    Connection getConnection() throws ResourceException;

    /** Returns a promise of a connection; by default it wraps {@link #getConnection()}. */
    default Promise<Connection, ResourceException> getConnectionAsync() {
        try {
            return Promises.newResultPromise(getConnection());
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }
}
