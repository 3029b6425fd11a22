/*
 * Serves a read-only collection at info/features listing each known feature, whether it is enabled
 * and which router endpoints back it. A fixed list of names seeds the map of features. A service
 * tracker then watches every OSGi service carrying an openidm.feature.name property, and its add,
 * modify and remove callbacks merge or strip that service's router prefixes. Entries are never
 * mutated; each change swaps in a new FeatureResource in a concurrent map, so query and read can
 * run while tracker callbacks are updating it. The constructor opens the tracker and deactivate
 * closes it.
 */
package org.braledex.openidm.info;

import static java.util.Collections.emptySet;
import static java.util.Optional.ofNullable;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.info.api.FeatureResource;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers/unregisters the feature provider endpoints registered based on the configuration
 * for that feature.
 */
@CollectionProvider(
        details = @Handler(
                id = "featureAvailabilityProvider:0",
                title = "Information",
                resourceSchema = @Schema(fromType = FeatureResource.class),
                description = "Provides a list of available features in this OpenIDM instance, their " +
                              "enablement status, and any related endpoints.",
                mvccSupported = false))
@Component(name = FeatureAvailabilityProvider.NAME,
           service = CollectionResourceProvider.class)
@RouterPrefix("info/features")
public class FeatureAvailabilityProvider implements CollectionResourceProvider,
        ServiceTrackerCustomizer<Object, Object> {

    static final String NAME = "org.braledex.openidm.info.features";
    // Matches any service that has the feature-name property at all, whatever its value; the
    // callbacks then decide what the value means.
    static final String SERVICE_FILTER = "(openidm.feature.name=*)";
    // These three keys name the JSON fields built identically by queryCollection and readInstance,
    // and the query filter is evaluated against them.
    static final String FEATURE_NAME = "name";
    static final String FEATURE_ENABLED = "enabled";
    static final String FEATURE_ENDPOINTS = "endpoints";

    private static final Logger logger = LoggerFactory.getLogger(FeatureAvailabilityProvider.class);
    // A single shared instance is returned for every unknown resource id in readInstance.
    private static final ResourceException FEATURE_DOES_NOT_EXIST =
            new NotFoundException("Requested feature does not exist.");

    // Features that are listed even before any service has registered them.
    private static final List<String> defaultFeatures = Arrays.asList("kba", "email", "workflow", "identityProviders",
            "passwordReset", "registration", "retrieveUsername", "endpoint", "fieldPolicyConfig");

    // Keyed by feature name; each value is replaced as a whole by addFeatureEndpoint and
    // removeFeatureEndpoint rather than changed in place.
    private final Map<String, FeatureResource> features = new ConcurrentHashMap<>();
    private final ServiceTracker<Object, Object> serviceTracker;
    private final BundleContext bundleContext;
    private final EnhancedConfig enhancedConfig;

    @Activate
    public FeatureAvailabilityProvider(final @Reference EnhancedConfig enhancedConfig,
                                       final BundleContext bundleContext) {
        // Both fields must be assigned before the tracker opens, because opening it can call
        // addingService, which uses bundleContext and, through isFeatureEnabled, enhancedConfig.
        this.bundleContext = bundleContext;
        this.enhancedConfig = enhancedConfig;

        // Populate the list of features with default features.
        defaultFeatures.forEach(feature-> features.computeIfAbsent(feature, FeatureResource::new));

        // Opening the tracker reports services that are already registered through addingService,
        // so the default features are seeded first; those callbacks then find and update the
        // existing entries rather than creating fresh disabled ones.
        try {
            serviceTracker = new ServiceTracker<>(bundleContext, bundleContext.createFilter(SERVICE_FILTER), this);
            serviceTracker.open();
        } catch (InvalidSyntaxException e) {
            logger.debug("Failed to create service filter {}", SERVICE_FILTER);
            // An invalid filter fails component activation instead of leaving the provider without
            // a tracker.
            throw new ComponentException(e);
        }
    }

    @Query(operationDescription = @Operation(
            description = "Provides a list of available features in this OpenIDM instance, whether the feature is enabled, and any related endpoints."),
            type = QueryType.FILTER)
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(final Context context,
                                                                     final QueryRequest request,
                                                                     final QueryResourceHandler handler) {

        // Each feature becomes a JSON object, and the request's query filter is evaluated against
        // it. Matches go to the handler with the feature name as resource id and no revision; for
        // example, a filter on enabled being true passes only features that currently have
        // endpoints or were enabled by a service.
        features.values().stream()
                .map(feature -> json(object(
                        field(FEATURE_NAME, feature.getName()),
                        field(FEATURE_ENABLED, feature.isEnabled()),
                        field(FEATURE_ENDPOINTS, feature.getEndpoints())
                )))
                .filter(featureJson -> request.getQueryFilter().accept(jsonValueFilterVisitor(), featureJson))
                .forEach(featureJson -> handler.handleResource(
                        newResourceResponse(featureJson.get(FEATURE_NAME).asString(), null, featureJson)));

        // Every match has already been handed over synchronously, so an empty query response
        // completes the promise at once.
        return newResultPromise(newQueryResponse());
    }

    @Read(operationDescription = @Operation(
            description = "Provides a single feature in this OpenIDM instance, whether it's enabled, and any related " +
                          "endpoints."))
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(final Context context,
                                                                     final String resourceId,
                                                                     final ReadRequest request) {

        // A name that is missing from the map yields a failed promise carrying the shared
        // not-found exception, rather than an empty resource.
        return ofNullable(features.get(resourceId))
                .map(feature -> newResourceResponse(resourceId, null, json(object(
                        field(FEATURE_NAME, feature.getName()),
                        field(FEATURE_ENABLED, feature.isEnabled()),
                        field(FEATURE_ENDPOINTS, feature.getEndpoints())))))
                .map(Promises::<ResourceResponse, ResourceException>newResultPromise)
                .orElseGet(() -> Promises.<ResourceResponse, ResourceException>newExceptionPromise(FEATURE_DOES_NOT_EXIST));
    }

    @Override
    public Object addingService(ServiceReference<Object> reference) {
        // Computed once per service, so every feature name listed on that service is treated the
        // same way.
        boolean serviceEnabled = isFeatureEnabled(reference);

        // Merge any endpoints into existing features availability resources map.
        featureNamesFromProperty(reference.getProperty("openidm.feature.name"))
                .map(featureName -> ofNullable(features.get(featureName))
                        .orElseGet(() -> features.computeIfAbsent(featureName, name ->
                                new FeatureResource(name, false, emptySet()))))
                .forEach(feature -> {
                    if (serviceEnabled) {
                        addFeatureEndpoint(feature, getRouterPrefix(reference));
                    }
                });

        // The tracker stores whatever this returns and later passes it to modifiedService and
        // removedService.
        return bundleContext.getService(reference);
    }

    @Override
    public void removedService(ServiceReference<Object> reference, Object service) {
        // Strips this service's prefixes from each named feature. With endpoints {a, b}, removing
        // a service with prefix a leaves {b} and the feature enabled; removing b afterwards leaves
        // {} and the feature disabled.
        featureNamesFromProperty(reference.getProperty("openidm.feature.name"))
                .map(featureName -> ofNullable(features.get(featureName))
                        .orElseGet(() -> features.computeIfAbsent(featureName, name ->
                                new FeatureResource(name, false, emptySet()))))
                .forEach(feature -> removeFeatureEndpoint(feature, getRouterPrefix(reference)));
    }

    @Override
    public void modifiedService(ServiceReference<Object> reference, Object service) {
        // Runs when the service's properties change, so a config or component-flag change can
        // switch its endpoints on or off without re-registering the service.
        boolean serviceEnabled = isFeatureEnabled(reference);

        // Add or remove the endpoints depending on whether the service is enabled.
        featureNamesFromProperty(reference.getProperty("openidm.feature.name"))
                .map(featureName -> ofNullable(features.get(featureName))
                        .orElseGet(() -> features.computeIfAbsent(featureName, name ->
                                new FeatureResource(name, false, emptySet()))))
                .forEach(feature -> {
                    if (serviceEnabled) {
                        addFeatureEndpoint(feature, getRouterPrefix(reference));
                    } else {
                        removeFeatureEndpoint(feature, getRouterPrefix(reference));
                    }
                });
    }

    // Returns false when the component flag is set; otherwise the service configuration decides,
    // and a missing enabled key counts as true.
    private boolean isFeatureEnabled(ServiceReference<?> reference) {
        boolean serviceEnabled = true;
        // If feature indicates a component governed by a feature's services then the feature should not be
        // available.
        if (Boolean.TRUE.equals(reference.getProperty("openidm.feature.component"))) {
            serviceEnabled = false;
        } else {
            // Otherwise feature service configuration should dictate whether the feature is available
            // or not, so we check its config.
            String pid = (String) reference.getProperty(Constants.SERVICE_PID);
            // Looks up configuration using the service's own properties and PID; the final false
            // argument is passed through to EnhancedConfig unchanged.
            JsonValue configJson = enhancedConfig.getConfiguration(reference.getProperties(), pid, false);
            if (!configJson.get("enabled").defaultTo(true).asBoolean()) {
                serviceEnabled = false;
            }
        }
        return serviceEnabled;
    }

    // Accepts the prefix as a single string or a string array, and returns an empty array for
    // anything else or when absent. An enabled service with no prefix therefore still marks its
    // feature enabled in addFeatureEndpoint without adding any endpoint.
    private String[] getRouterPrefix(ServiceReference<Object> reference) {
        Object propertyValue = reference.getProperty("openidm.router.prefix");
        if (propertyValue instanceof String) {
            return new String[] {(String) propertyValue};
        } else if (propertyValue instanceof String[]) {
            return (String[]) propertyValue;
        }
        return new String[0];
    }

    private void addFeatureEndpoint(FeatureResource feature, String[] routerPrefix) {
        // Copies the endpoints into a new set, so the old FeatureResource, which a concurrent
        // query may still be reading, stays unchanged.
        Set<String> endpoints = new HashSet<>(feature.getEndpoints());
        if (routerPrefix != null) {
            endpoints.addAll(Arrays.asList(routerPrefix));
        }
        // Marks the feature enabled regardless of whether any prefix was added; replace only
        // writes when the name is already mapped, which the callers guarantee by creating missing
        // entries first.
        features.replace(feature.getName(), new FeatureResource(
                feature.getName(),
                true,
                endpoints
        ));
    }

    private void removeFeatureEndpoint(FeatureResource feature, String[] routerPrefix) {
        Set<String> endpoints = new HashSet<>(feature.getEndpoints());
        // Removing prefixes that were never present is harmless; a service with no prefix leaves
        // the endpoint set as it was.
        endpoints.removeAll(Arrays.asList(routerPrefix));
        features.replace(feature.getName(), new FeatureResource(
                feature.getName(),
                !endpoints.isEmpty(),
                endpoints
        ));
    }

    // Only a String[] value yields names. A plain String such as "kba" gives an empty stream, so
    // that service affects no feature, while {"kba", "email"} gives two names.
    private Stream<String> featureNamesFromProperty(Object property) {
        return ofNullable(property)
                .filter(String[].class::isInstance)
                .map(String[].class::cast)
                .stream()
                .flatMap(Arrays::stream);
    }

    // Closing the tracker calls removedService for each service still tracked, which strips their
    // endpoints from the map.
    @Deactivate
    public void deactivate() {
        if (serviceTracker != null) {
            serviceTracker.close();
        }
    }
}
