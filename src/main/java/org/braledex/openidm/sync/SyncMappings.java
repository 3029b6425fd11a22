/*
 * Keeps a registry of ObjectMapping instances keyed by mapping name, filled and emptied as OSGi
 * binds and unbinds them, and exposes it both through the Mappings lookups and as a read and query
 * REST collection. Reads and queries turn each mapping's config into a resource response that also
 * reports whether its source and target routes are available. The promise-returning lookups
 * resolve a mapping, its reverse (the mapping with swapped source and target sets that shares
 * links with it) and the sibling mappings whose source sets sit under the same parent path. They
 * fail with NotFoundException and are timed through the metrics collector. Every lookup reads the
 * shared concurrent map, so it sees whichever mappings are bound at call time.
 */
package org.braledex.openidm.sync;

import static java.util.Optional.ofNullable;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.sync.impl.api.SyncMappingResource;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Manages the lifecycle and access to mappings, as well as crafting a CrestResource from them.
 */
@CollectionProvider(details = @Handler(id = "syncmappings:0",
                                       title = "Sync Mappings",
                                       description = "Sync Mapping access.",
                                       mvccSupported = false,
                                       resourceSchema = @Schema(fromType = SyncMappingResource.class)))
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM object mapping service")
@RouterPrefix("sync/mappings")
@Component(name = SyncMappings.NAME)
public class SyncMappings implements Mappings, CollectionResourceProvider {

    public static final String NAME = "org.braledex.openidm.sync.mappings";
    // Prefix for the metric names recorded by the timed lookup methods.
    private static final String SYNC_MAPPINGS = "SyncMappings";
    // A source object set starting with this text marks its mapping as the system side in
    // systemMapping and managedMapping.
    private static final String SYSTEM = "system";

    // Concurrent because the dynamic reference lets binds and unbinds run while requests are
    // reading; a mapping bound under an existing name replaces the earlier entry.
    private final Map<String, ObjectMapping> mappings = new ConcurrentHashMap<>();
    private final MetricsCollector metricsCollector;

    @Activate
    public SyncMappings(@Reference MetricsCollector metricsCollector) {
        this.metricsCollector = metricsCollector;
    }

    @Deactivate
    void deactivate(ComponentContext context) {
        // Drops every bound mapping so no lookups resolve after the component stops.
        mappings.clear();
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public void addMapping(ObjectMapping objectMapping) {
        // Binding a mapping whose name is already present overwrites the previous instance.
        mappings.put(objectMapping.getName(), objectMapping);
    }

    // Serves as the unbind method for the dynamic reference declared on addMapping, matched
    // through the DS add/remove naming convention.
    public void removeMapping(ObjectMapping objectMapping) {
        // Removes the entry only if it still holds this instance, so a newer mapping with the same name is kept.
        mappings.remove(objectMapping.getName(), objectMapping);
    }

    @Override
    public Iterator<ObjectMapping> iterator() {
        // Sorting relies on ObjectMapping's natural ordering and gives queries a stable result
        // order, unlike the map's own iteration order.
        return mappings.values()
                       .stream()
                       .sorted()
                       .iterator();
    }

    @Override
    public Optional<ObjectMapping> getMapping(String name) {
        // An unknown name gives an empty Optional; a null name makes ConcurrentHashMap throw
        // NullPointerException.
        return ofNullable(mappings.get(name));
    }

    private ResourceResponse mappingToResourceResponse(ObjectMapping mapping) {
        // The resource id is the mapping name and the revision is null because the handler
        // declares no MVCC support; the content is the config plus the two route-readiness flags.
        return newResourceResponse(mapping.getName(), null,
                mapping.getConfig()
                        .put("sourceRouteReady", mapping.isSourceRouteAvailable())
                        .put("targetRouteReady", mapping.isTargetRouteAvailable()));
    }

    @Read(operationDescription = @Operation(description = "Returns the configuration details about a given mapping"))
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId, ReadRequest request) {
        // An unknown id yields a failed promise with NotFoundException instead of throwing; the
        // explicit type witness lets the success branch match the promise type.
        return getMapping(resourceId).map(this::mappingToResourceResponse)
                .map(Promises::<ResourceResponse, ResourceException>newResultPromise)
                .orElseGet(() -> newExceptionPromise(new NotFoundException()));
    }

    @Query(operationDescription = @Operation(description = "Provides the list of mappings."), type = QueryType.FILTER)
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Counts only the resources the handler accepted, and that number is reported as an exact
        // total.
        int count = 0;
        for (ObjectMapping mapping : this) {
            // The filter is evaluated against the raw config, before mappingToResourceResponse
            // adds the route flags, so a filter on those flags does not see them.
            Boolean accepted = request.getQueryFilter().accept(jsonValueFilterVisitor(), mapping.getConfig());
            if (accepted) {
                if (handler.handleResource(mappingToResourceResponse(mapping))) {
                    count++;
                } else {
                    // A false return from the handler means it wants no more results, so iteration
                    // stops early. For example, with three matching mappings and a handler that
                    // refuses the second, the count is 1.
                    break;
                }
            }
        }
        // No paged-results cookie is returned, so every result is delivered in this one pass.
        return newResultPromise(newQueryResponse(null, CountPolicy.EXACT, count));
    }

    @Override
    public Promise<LinkedMappings, ResourceException> linkedMappingsForMappingName(String mappingName) {
        // Fails with NotFoundException if the name is unknown or if no reverse mapping exists;
        // otherwise relatedMappingsForMapping assembles the system, managed and sibling mappings.
        return metricsCollector.time(Name.name(SYNC_MAPPINGS, "linkedMappingsForMappingName"),
            () -> getMapping(mappingName).map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                                         .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find ObjectMapping instance corresponding to name " + mappingName)))
                                         .thenAsync(relatedMappingsForMapping()));
    }

    @Override
    public Promise<ObjectMapping, ResourceException> mappingForNonAccountObject(String mappingName,
            JsonPointer nonAccountObjectReferenceField) {
        // Chains three steps, and any failure short-circuits the rest. First it resolves the
        // linked mappings. Next it finds the system-side property whose source pointer equals the
        // given field and names a referenced object type. Finally it picks the sibling mapping
        // whose source set is the system source set's parent plus that type. For example, source
        // "system/ldap/account" with referenced type "group" looks for a sibling sourcing
        // "system/ldap/group".
        return metricsCollector.time(Name.name(SYNC_MAPPINGS, "mappingForNonAccountObject"),
            () -> linkedMappingsForMappingName(mappingName).thenAsync(linkedMappings ->
                    referencedObjectTypeForSourceField(linkedMappings.systemSourceMapping,
                            nonAccountObjectReferenceField).thenAsync(referencedObject ->
                            objectMappingForNonAccountObjectResourcePath(linkedMappings.systemSourceMapping,
                                    referencedObject, linkedMappings.nonAccountObjectMappings))));
    }

    @Override
    public Promise<ObjectMapping, ResourceException> objectMappingForName(String mappingName) {
        // Same lookup as getMapping, but returned as a timed promise that fails with
        // NotFoundException.
        return metricsCollector.time(Name.name(SYNC_MAPPINGS, "objectMappingForName"),
            () -> ofNullable(mappings.get(mappingName)).map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                                                       .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find mapping for mapping name " + mappingName))));
    }

    @Override
    public Promise<ObjectMapping, ResourceException> reverseMappingForMappingName(String mappingName) {
        // Uses the same two predicates as findReverseMapping; an unknown name and a missing
        // reverse both produce the same NotFoundException.
        return metricsCollector.time(Name.name(SYNC_MAPPINGS, "reverseMappingForMappingName"),
            () -> ofNullable(mappings.get(mappingName)).flatMap(mapping -> mappings.values().stream()
                                                                                   .filter(isReverseMapping(mapping)
                                                                                               .and(mappingsShareLinks(mapping)))
                                                                                   .findFirst())
                                                       .map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                                                       .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find reverse mapping for mapping name " + mappingName))));
    }

    private AsyncFunction<ObjectMapping, LinkedMappings, ResourceException> relatedMappingsForMapping() {
        // Whichever of the pair has a source set starting with the system prefix becomes the
        // system mapping, and its siblings are collected from that mapping's provisioner path.
        return namedMapping -> findReverseMapping(namedMapping)
                .then(reverseMapping -> {
                    ObjectMapping systemMapping = systemMapping(namedMapping, reverseMapping);
                    ObjectMapping managedMapping = managedMapping(namedMapping, reverseMapping);
                    List<ObjectMapping> nonAccountObjectMappings =
                            nonAccountMappingsForApplicationAccountObjectMapping(systemMapping);
                    return new LinkedMappings(managedMapping,
                            systemMapping, nonAccountObjectMappings);
                });
    }

    // Candidates must both have swapped object sets and share links; if several qualify, findFirst
    // picks whichever the concurrent map yields first, which is not a defined order.
    private Promise<ObjectMapping, ResourceException> findReverseMapping(ObjectMapping objectMapping) {
        return mappings.values().stream().filter(isReverseMapping(objectMapping)
                                                         .and(mappingsShareLinks(objectMapping)))
                               .findFirst()
                               .map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                               .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find " +
                                       "ObjectMapping instance corresponding to reverse of mapping with source " +
                                       "ResourceCollection " + objectMapping.getSourceObjectSet())));
    }

    private List<ObjectMapping> nonAccountMappingsForApplicationAccountObjectMapping(
            ObjectMapping applicationAccountMapping) {
        // The parent of the account mapping's source set, e.g. "system/ldap/account" gives
        // "system/ldap".
        ResourcePath provisionerPath = 
                provisionerPath(applicationAccountMapping.getSourceObjectSet());
        // Every other bound mapping whose source set has the same parent path, so the list can be
        // empty if no siblings exist.
        return mappings.values().stream()
                .filter(provisionerPathMatches(provisionerPath)
                        .and(differentMapping(applicationAccountMapping)))
                .collect(Collectors.toList());
    }

    private Predicate<ObjectMapping> provisionerPathMatches(ResourcePath provisionerPath) {
        return objectMapping -> {
            ResourcePath sourceObjectSetResourcePath =
                    resourcePath(objectMapping.getSourceObjectSet());
            // Drops the last path element before comparing, matching the computation in
            // provisionerPath.
            return sourceObjectSetResourcePath.subSequence(0, sourceObjectSetResourcePath.size() -1)
                    .equals(provisionerPath);
        };
    }

    private Predicate<ObjectMapping> differentMapping(ObjectMapping objectMapping) {
        // Compared by name, which is also the map key, so exactly the account mapping's own entry
        // is excluded.
        return mapping -> !mapping.getName().equals(objectMapping.getName());
    }

    private Promise<String, ResourceException> referencedObjectTypeForSourceField(ObjectMapping systemSourceMapping,
            JsonPointer sourceField) {
        // Takes the first property, in getProperties order, that has both the requested source
        // pointer and a referenced object type; the get cannot be empty because the second
        // predicate already required presence.
        return systemSourceMapping.getProperties()
                .stream()
                .filter(mappingHasSourcePointer(sourceField)
                        .and(mappingHasReferencedObject()))
                .findFirst()
                .map(propertyMapping -> org.braledex.openidm.util.promise.Promises.newResultPromise(
                        propertyMapping.getReferencedObjectType().get()))
                .orElseGet(() -> newExceptionPromise(new NotFoundException("Could not find property in  " +
                        systemSourceMapping.getName() + " with a source field corresponding to " + sourceField + " and a " +
                        "referencedObjectField identifying a non-account-object mapping")));
    }

    private Promise<ObjectMapping, ResourceException> objectMappingForNonAccountObjectResourcePath(
            ObjectMapping accountSourceMapping, String referencedObjectType, List<ObjectMapping> nonAccountObjectMappings) {
        ResourcePath nonAccountObjectPath =
                nonAccountObjectResourcePath(
                        accountSourceMapping.getSourceObjectSet(),
                        referencedObjectType);
        // Returns the first sibling whose source set equals the computed path; on failure the
        // message lists every candidate name to show what was searched.
        return nonAccountObjectMappings.stream()
                .filter(mappingMatchesSourceObjectSet(nonAccountObjectPath))
                .findFirst()
                .map(org.braledex.openidm.util.promise.Promises::newResultPromise)
                .orElseGet(() -> {
                    List<String> nonAccountMappingNames =
                            nonAccountObjectMappings.stream()
                                    .map(ObjectMapping::getName)
                                    .collect(Collectors.toList());
                    return newExceptionPromise(new NotFoundException("Could not find a non-account-object mapping out of set " +
                            "of " + nonAccountMappingNames + "  with a sourceObjectSet matching " + nonAccountObjectPath));
                });
    }

    private Predicate<PropertyMapping> mappingHasSourcePointer(JsonPointer sourceField) {
        // Null entries and properties without a source pointer are skipped rather than failing the
        // stream.
        return propertyMapping -> propertyMapping != null && propertyMapping.getSourcePointer().isPresent() &&
                sourceField.equals(propertyMapping.getSourcePointer().get());
    }

    private Predicate<ObjectMapping> mappingMatchesSourceObjectSet(ResourcePath sourceResourceCollection) {
        // Compares parsed ResourcePath values rather than the raw object-set strings.
        return objectMapping -> sourceResourceCollection.equals(resourcePath(objectMapping.getSourceObjectSet()));
    }

    private Predicate<PropertyMapping> mappingHasReferencedObject() {
        return propertyMapping -> propertyMapping != null && propertyMapping
                .getReferencedObjectType()
                .isPresent();
    }

    private ObjectMapping systemMapping(ObjectMapping first, ObjectMapping second) {
        // A plain string prefix test; if neither mapping starts with the prefix, the second is
        // returned as the system mapping.
        return first.getSourceObjectSet().startsWith(SYSTEM) ? first : second;
    }

    private ObjectMapping managedMapping(ObjectMapping first, ObjectMapping second) {
        // Mirror of systemMapping, so the two always return different members of the pair.
        return first.getSourceObjectSet().startsWith(SYSTEM) ? second : first;
    }
    private static Predicate<ObjectMapping> isReverseMapping(ObjectMapping objectMapping) {
        // For example, a mapping from "system/ldap/account" to "managed/user" is reversed by one
        // from "managed/user" to "system/ldap/account".
        return mapping -> mapping.getTargetObjectSet().equals(objectMapping.getSourceObjectSet()) &&
                mapping.getSourceObjectSet().equals(objectMapping.getTargetObjectSet());
    }

    private static Predicate<ObjectMapping> mappingsShareLinks(ObjectMapping objectMapping) {
        // Holds in either direction: the candidate's link type names this mapping, or this
        // mapping's link type names the candidate.
        return mapping -> mapping.getLinkTypeName().equals(objectMapping.getName()) ||
                objectMapping.getLinkTypeName().equals(mapping.getName());
    }

    private ResourcePath nonAccountObjectResourcePath(String accountObjectSourceObjectSet, String nonAccountObjectReference) {
        // Replaces the last path element of the account source set with the referenced object
        // type.
        return provisionerPath(accountObjectSourceObjectSet).child(nonAccountObjectReference);
    }

    private ResourcePath provisionerPath(String objectSet) {
        ResourcePath objectSetResourcePath = resourcePath(objectSet);
        // Keeps every element except the last, so a single-element path yields an empty parent.
        return objectSetResourcePath.subSequence(0, objectSetResourcePath.size() -1);
    }
}
