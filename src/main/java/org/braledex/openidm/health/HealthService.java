package org.braledex.openidm.health;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the server's state from the services it needs to answer requests: the router's two connection factories,
 * {@value #ROUTER_INTERNAL} and {@value #ROUTER_SERVLET}, and every component of the program's bundle that the
 * configuration held in ConfigAdmin (the project's {@code conf/}) starts: each enabled component but component
 * factories and those that require a configuration (by PID or factory PID) that ConfigAdmin does not hold. Such a
 * component is there once it is active, or for a delayed one once its service is registered (and so routed). The
 * server is {@code STARTING} until all are there, {@code ACTIVE_READY} while they are, {@code ACTIVE_NOT_READY}
 * when one went away after that, and {@code STOPPING} once this component is deactivated.
 */
@Component(name = HealthService.NAME, configurationPolicy = ConfigurationPolicy.IGNORE, immediate = true)
public class HealthService implements HealthInfo {

    /** The component name. */
    static final String NAME = "org.braledex.openidm.health";

    static final String ROUTER_INTERNAL = "org.braledex.openidm.router.internal";
    static final String ROUTER_SERVLET = "org.braledex.openidm.router.servlet";
    /**
     * Checked first and in this order, so the two router factories lead the "waiting for" list.
     */
    private static final String[] REQUIRED = {ROUTER_INTERNAL, ROUTER_SERVLET};

    /** The server's states. */
    enum State { STARTING, ACTIVE_READY, ACTIVE_NOT_READY, STOPPING }

    private static final Logger logger = LoggerFactory.getLogger(HealthService.class);

    /** Number of services present per required component name. */
    private final Map<String, Integer> present = new LinkedHashMap<>();
    /**
     * True between activate and deactivate; while false, the state is STOPPING whatever is
     * present.
     */
    private boolean active;
    /**
     * Set the first time nothing is missing and never cleared, so a later gap reports
     * ACTIVE_NOT_READY rather than STARTING.
     */
    private boolean wasReady;
    private Bundle bundle;

    @Reference
    private ServiceComponentRuntime runtime;

    @Reference
    private ConfigurationAdmin configurationAdmin;

    @Activate
    synchronized void activate(BundleContext context) {
        // Only the components of this bundle are checked in missing().
        bundle = context.getBundle();
        active = true;
        // Logs the state at activation; the bind calls that came before it logged nothing, because
        // active was still false.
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
        // Counts registrations per component name. Example: bind, bind, unbind leaves 1, so the
        // factory still counts as present.
        present.merge(String.valueOf(properties.get("component.name")), 1, Integer::sum);
        logState();
    }

    synchronized void unbindConnectionFactory(Map<String, Object> properties) {
        // Returning null removes the key, so a count that falls to zero makes the name missing
        // again. An unbind for a name never counted is ignored.
        present.computeIfPresent(String.valueOf(properties.get("component.name")), (k, n) -> n > 1 ? n - 1 : null);
        logState();
    }

    @Override
    public synchronized JsonValue getHealthInfo() {
        // Computed even while stopping, though the list is then not reported.
        List<String> missing = missing();
        State state;
        String shortDesc;
        if (!active) {
            state = State.STOPPING;
            shortDesc = "OpenIDM stopping";
        } else if (missing.isEmpty()) {
            // Readiness is latched here. logState also calls this method, so a bind or unbind can
            // latch it without anyone asking for the health.
            wasReady = true;
            state = State.ACTIVE_READY;
            shortDesc = "OpenIDM ready";
        } else {
            state = wasReady ? State.ACTIVE_NOT_READY : State.STARTING;
            // Example: "OpenIDM starting: waiting for org.braledex.openidm.router.servlet".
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
        final Set<String> configured = new HashSet<>();
        try {
            // A null filter lists every configuration; a null result means there are none.
            final Configuration[] configurations = configurationAdmin.listConfigurations(null);
            for (Configuration configuration : configurations == null ? new Configuration[0] : configurations) {
                configured.add(configuration.getPid());
                // Both the PID and the factory PID are collected, so a component that requires a
                // factory configuration counts as configured once any instance of that factory
                // exists.
                configured.add(configuration.getFactoryPid());
            }
        } catch (IOException | InvalidSyntaxException e) {
            // A failure to list configurations is reported as one more missing item carrying the
            // message, so the server is not ready while it lasts.
            missing.add("the configurations: " + e.getMessage());
        }
        for (ComponentDescriptionDTO description : runtime.getComponentDescriptionDTOs(bundle)) {
            // Component factories, disabled components and those that require a configuration
            // ConfigAdmin does not hold are skipped; every other component must be started.
            if (description.factory == null && runtime.isComponentEnabled(description)
                    && (!"require".equals(description.configurationPolicy)
                    || Arrays.stream(description.configurationPid).anyMatch(configured::contains))
                    && !started(description, runtime.getComponentConfigurationDTOs(description))) {
                missing.add(description.name);
            }
        }
        return missing;
    }

    /** An immediate component is started once active, a delayed one once its service is registered. */
    private static boolean started(ComponentDescriptionDTO description,
            Collection<ComponentConfigurationDTO> configurations) {
        // A component with no configurations is never started, and every configuration it has must
        // qualify.
        return !configurations.isEmpty() && configurations.stream().allMatch(configuration ->
                configuration.state == ComponentConfigurationDTO.ACTIVE
                        || !description.immediate && configuration.state == ComponentConfigurationDTO.SATISFIED);
    }

    /**
     * Logs only while active, so deactivation produces no STOPPING log line.
     */
    private void logState() {
        if (active) {
            JsonValue health = getHealthInfo();
            logger.info("{}", health.get("shortDesc").asString());
        }
    }
}
