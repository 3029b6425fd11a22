/*
 * Turns the router configuration into filter services, one per entry of its filter list, and
 * publishes them in the OSGi registry under the catch-all prefix so that the router applies them.
 * The constructor does all the work: for each entry it compiles the three optional scripts, picks
 * the filter type, wraps the filter in a path condition when a pattern is given, and registers it
 * with a ranking that keeps the listed order. The registrations are kept so that deactivation, or
 * a failure partway through, can unregister them.
 */
package org.braledex.openidm.router.filter;

import static org.braledex.openidm.osgi.ComponentContextUtil.componentProperties;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.Filters;
import org.braledex.openidm.authz.DelegatedAdminFilter;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.openidm.script.ScriptRegistry;
import org.braledex.util.Pair;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * The router's filters, from {@code conf/router.json}: each of its {@code filters[]}, in order, becomes a
 * {@link ScriptedFilter} with its {@code onRequest}, {@code onResponse} and {@code onFailure} scripts, or, with
 * {@code "delegatedAdmin": true}, the {@link DelegatedAdminFilter}. Each sits at the root of the router, so that it
 * sees the whole resource path, and acts only on the requests whose path matches its {@code pattern} (a regular
 * expression; all requests when absent). The first filter listed sees a request first.
 */
@Component(name = RouterFilters.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true,
        service = {})
public class RouterFilters {

    static final String PID = "org.braledex.openidm.router";

    // The filter services registered so far, in configuration order; only this component registers
    // and unregisters them.
    private final List<ServiceRegistration<Filter>> registrations = new ArrayList<>();

    @Activate
    public RouterFilters(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory,
            @Reference ScriptRegistry scriptRegistry,
            @Reference SchemaService schemaService,
            @Reference MetricsCollector metricsCollector,
            @Reference EnhancedConfig enhancedConfig,
            ComponentContext context) {
        final BundleContext bundleContext = context.getBundleContext();
        // With no filters key the list is empty, so nothing is registered and the component still
        // starts.
        final JsonValue filters = enhancedConfig.getConfigurationAsJson(context).get("filters").defaultTo(List.of());
        try {
            for (JsonValue config : filters) {
                // A script that fails to compile throws ScriptException, which the catch below
                // turns into a component failure.
                final Pair<JsonPointer, ScriptEntry> onRequest = script(scriptRegistry, config, "onRequest");
                final Pair<JsonPointer, ScriptEntry> onResponse = script(scriptRegistry, config, "onResponse");
                final Pair<JsonPointer, ScriptEntry> onFailure = script(scriptRegistry, config, "onFailure");
                Filter filter = config.get("delegatedAdmin").defaultTo(false).asBoolean()
                        ? new DelegatedAdminFilter(onRequest, onResponse, onFailure, () -> connectionFactory,
                                () -> schemaService, () -> metricsCollector)
                        : new ScriptedFilter(onRequest, onResponse, onFailure, () -> metricsCollector);
                // A pattern that is absent or not a string leaves the filter acting on every
                // request.
                if (config.get("pattern").isString()) {
                    filter = Filters.conditionalFilter(Filters.matchResourcePath(config.get("pattern").asString()),
                            filter);
                }
                // The ranking is computed before the add, so with three filters they get 3, 2 and
                // 1; the router runs the highest ranking first, which keeps the listed order.
                registrations.add(bundleContext.registerService(Filter.class, filter, componentProperties(
                        "openidm.router.prefix", "*", Constants.SERVICE_RANKING, filters.size() - registrations.size())));
            }
        } catch (ScriptException | RuntimeException e) {
            // Unregisters the filters already registered before the bad entry, so that the router
            // is not left with only part of the configured chain.
            deactivate();
            throw new ComponentException("Invalid router filter configuration: " + e.getMessage(), e);
        }
    }

    @Deactivate
    void deactivate() {
        registrations.forEach(ServiceRegistration::unregister);
        // Emptying the list means a later call does not unregister the same services again.
        registrations.clear();
    }

    private static Pair<JsonPointer, ScriptEntry> script(ScriptRegistry registry, JsonValue filter, String name)
            throws ScriptException {
        final JsonValue script = filter.get(name);
        // A missing or null key gives null, which the filters treat as no script; otherwise the
        // script is named "router" followed by its pointer, such as router/filters/0/onRequest.
        return script.isNull() ? null
                : Pair.of(script.getPointer(), registry.takeScript(script, "router" + script.getPointer()));
    }
}
