package org.braledex.openidm.jsonstore;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.util.ContextUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * A keyed store of JSON values (such as tokens) kept in the repository at {@code repo/jsonstorage/<key>}.
 */
@Component(name = JsonStoreService.PID, service = JsonStoreService.class)
public class JsonStoreService {

    static final String PID = "org.braledex.openidm.jsonstore";
    private static final ResourcePath STORE = ResourcePath.valueOf("repo/jsonstorage");

    private final ConnectionFactory connectionFactory;

    /**
     * Creates the store.
     *
     * @param connectionFactory reaches the repository
     */
    @Activate
    public JsonStoreService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Stores a value under a key that is not taken yet.
     *
     * @param key the key
     * @param value the value
     * @throws ResourceException if it cannot be stored, or the key is taken
     */
    public void put(String key, JsonValue value) throws ResourceException {
        // A create request, not an update, so a key that is already stored is refused instead of
        // overwritten.
        connectionFactory.getConnection().create(ContextUtil.createInternalContext(),
                Requests.newCreateRequest(STORE, key, value));
    }

    /**
     * Takes the value of a key out of the store.
     *
     * @param key the key
     * @return the value, or empty if the key is not stored
     * @throws ResourceException if the store cannot be reached
     */
    public Optional<JsonValue> getAndRemove(String key) throws ResourceException {
        try {
            // The delete response carries the removed content, so reading and removing take one
            // request instead of a read followed by a delete.
            return Optional.of(connectionFactory.getConnection().delete(ContextUtil.createInternalContext(),
                    Requests.newDeleteRequest(STORE, key)).getContent());
        } catch (NotFoundException e) {
            // A missing key is an ordinary outcome here. Other resource failures still reach the
            // caller.
            return Optional.empty();
        }
    }
}
