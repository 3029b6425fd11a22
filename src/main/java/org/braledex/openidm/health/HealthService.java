package org.braledex.openidm.health;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the server's state from the services it needs to answer requests: the router's two connection factories,
 * {@value #ROUTER_INTERNAL} and {@value #ROUTER_SERVLET}. The server is {@code STARTING} until both have come,
 * {@code ACTIVE_READY} while both are there, {@code ACTIVE_NOT_READY} when one went away after that, and
 * {@code STOPPING} once this component is deactivated.
 */
@Component(name = HealthService.NAME, configurationPolicy = ConfigurationPolicy.IGNORE, immediate = true)
public class HealthService implements HealthInfo {

    /** The component name. */
    static final String NAME = "org.braledex.openidm.health";

    static final String ROUTER_INTERNAL = "org.braledex.openidm.router.internal";
    static final String ROUTER_SERVLET = "org.braledex.openidm.router.servlet";
    private static final String[] REQUIRED = {ROUTER_INTERNAL, ROUTER_SERVLET};

    /** The server's states. */
    enum State { STARTING, ACTIVE_READY, ACTIVE_NOT_READY, STOPPING }

    private static final Logger logger = LoggerFactory.getLogger(HealthService.class);

    /** Number of services present per required component name. */
    private final Map<String, Integer> present = new LinkedHashMap<>();
    private boolean active;
    private boolean wasReady;

    @Activate
    synchronized void activate() {
        active = true;
        logState();
    }

    @Deactivate
    synchronized void deactivate() {
        active = false;
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC,
            service = ConnectionFactory.class,
            target = "(|(component.name=" + ROUTER_INTERNAL + ")(component.name=" + ROUTER_SERVLET + "))")
    synchronized void bindConnectionFactory(Map<String, Object> properties) {
        present.merge(String.valueOf(properties.get("component.name")), 1, Integer::sum);
        logState();
    }

    synchronized void unbindConnectionFactory(Map<String, Object> properties) {
        present.computeIfPresent(String.valueOf(properties.get("component.name")), (k, n) -> n > 1 ? n - 1 : null);
        logState();
    }

    @Override
    public synchronized JsonValue getHealthInfo() {
        List<String> missing = missing();
        State state;
        String shortDesc;
        if (!active) {
            state = State.STOPPING;
            shortDesc = "OpenIDM stopping";
        } else if (missing.isEmpty()) {
            wasReady = true;
            state = State.ACTIVE_READY;
            shortDesc = "OpenIDM ready";
        } else {
            state = wasReady ? State.ACTIVE_NOT_READY : State.STARTING;
            shortDesc = (wasReady ? "OpenIDM not ready" : "OpenIDM starting") + ": waiting for "
                    + String.join(", ", missing);
        }
        return json(object(field("state", state.name()), field("shortDesc", shortDesc)));
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String name : REQUIRED) {
            if (!present.containsKey(name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    private void logState() {
        if (active) {
            JsonValue health = getHealthInfo();
            logger.info("{}", health.get("shortDesc").asString());
        }
    }
}
