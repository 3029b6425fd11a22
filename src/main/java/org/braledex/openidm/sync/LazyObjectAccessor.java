/*
 * Holds one object of a sync operation and reads it through the router at most once, limited to
 * the given fields and timed under the read metric. A preloaded value counts as already loaded, so
 * it never causes a read. The read uses the context of the current object set operation when there
 * is one. A found object and a not-found result are both kept, so getObject reads again only after
 * a failed read.
 */
package org.braledex.openidm.sync;

import java.util.List;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.util.ContextUtil;

/**
 * An object of a sync operation that is read from its object set only when first asked for, or handed in
 * already loaded. A missing object reads as {@code null}.
 */
public class LazyObjectAccessor {
    private static final Name READ = Name.name("sync.object.read");

    private final ConnectionFactory connectionFactory;
    private final String objectSet;
    private final String id;
    private final MetricsCollector metricsCollector;
    private final List<JsonPointer> fields;
    private JsonValue object;
    /**
     * True after a successful read or when preloaded; object stays null for a missing object, so
     * this flag, not object, tells whether a read happened.
     */
    private boolean loaded;

    public LazyObjectAccessor(ConnectionFactory connectionFactory, String objectSet, String id,
            MetricsCollector metricsCollector, List<JsonPointer> fields) {
        this.connectionFactory = connectionFactory;
        this.objectSet = objectSet;
        this.id = id;
        this.metricsCollector = metricsCollector;
        this.fields = fields;
    }

    public LazyObjectAccessor(ConnectionFactory connectionFactory, String objectSet, String id, JsonValue preloaded,
            MetricsCollector metricsCollector, List<JsonPointer> fields) {
        this(connectionFactory, objectSet, id, metricsCollector, fields);
        // A null or JSON-null preload is kept as null, so it reads as a missing object and no read
        // follows.
        this.object = preloaded == null || preloaded.isNull() ? null : preloaded;
        this.loaded = true;
    }

    /**
     * @return the object, read the first time; {@code null} when it does not exist
     * @throws SynchronizationException if it cannot be read
     */
    public JsonValue getObject() throws SynchronizationException {
        // With a null id nothing is read: getObject returns null and loaded stays false.
        if (!loaded && id != null) {
            ReadRequest request = Requests.newReadRequest(objectSet, id);
            // Each pointer narrows the fields that are read; an empty list adds none.
            fields.forEach(request::addField);
            try {
                object = metricsCollector.time(READ,
                        (MetricsCollector.TimedSupplier<JsonValue, ResourceException>) () -> read(request));
            } catch (ResourceException e) {
                // loaded stays false on failure, so a later call reads again.
                throw new SynchronizationException("Failed to read " + objectSet + "/" + id, e);
            }
            loaded = true;
        }
        return object;
    }

    private JsonValue read(ReadRequest request) throws ResourceException {
        try {
            // Uses the context that ObjectSetContext.get() returns, if any, and otherwise a new
            // internal context.
            return connectionFactory.getConnection().read(Optional.ofNullable(ObjectSetContext.get())
                    .orElseGet(ContextUtil::createInternalContext), request).getContent();
        } catch (NotFoundException e) {
            // A missing object becomes null, which getObject then keeps as loaded, so it is not
            // read again; other ResourceExceptions go up to getObject.
            return null;
        }
    }

    public String getResourceId() {
        return id;
    }

    public String getObjectSet() {
        return objectSet;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
