/*
 * Turns relationship property definitions sent to the schema resource into JSON patch operations
 * on the resourceMapping of the repo.ds configuration, so that each create, update or delete of a
 * relationship becomes at most one config patch. Each handler reads the request content and
 * consults in-memory maps: the current direct references, the reverse references, and the custom
 * LDAP attributes already used per object path. It then builds replace or remove operations under
 * genericMapping or explicitMapping and sends them through a connection from the connection
 * factory. The patched config that comes back is passed to updateConfigBasedResources, which
 * rebuilds those maps and mapping views so the next request sees the new state. When a referenced
 * collection has no object mapping yet, its base OU is created through the rest2ldap handler
 * before a generic mapping is added, and the handler waits for that step to finish.
 */
package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.EXPLICIT_MAPPING_PTR;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.GENERIC_MAPPING_PTR;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.getName;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.getOriginResourceCollection;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.getResourceCollection;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.getReversePropertyName;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.isPropertyMultiValued;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.isReversePropertyMultiValued;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.isReverseRelationship;
import static org.braledex.openidm.repo.opendj.impl.SchemaUtils.objectPropertyPath;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

public class SchemaTypeHandler implements TypeHandler {
    /**
     * Source of the connection that carries each repo config patch; every handler asks it for a
     * new connection per request.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Passed to SchemaUtils.generateBaseOuIfNotFound when a collection without an object mapping
     * needs its base OU before a generic mapping can be written.
     */
    private final RequestHandler rest2LdapHandler;
    /**
     * When useSpecReferenceTypeHandlers() is false, create and update treat the content as the
     * older format and also configure a reverse reference named _reverse_<name>.
     */
    private final DSRepoHints repoHints;
    /**
     * Never reassigned; buildCustomReferenceLdapAttributesMap reads this value both at
     * construction and on every refresh after a patch.
     */
    private final JsonValue resourceMappings;
    /**
     * Object path to object mapping; the map behind this value is cleared and refilled in place by
     * updateConfigBasedResources. Lookups throughout check genericMapping first, so an object path
     * listed in both groups is handled as generic.
     */
    private final JsonValue explicitMapping;
    private final JsonValue genericMapping;
    /**
     * Object path, then property name, mapping to the ReferenceProperty of a direct reference; a
     * non-null entry here is what isCurrentReference reports. Its contents are replaced after each
     * successful patch.
     */
    private final ConcurrentHashMap<String, Map<String, ReferenceProperty>> fieldsWithReference;
    /**
     * Same shape as fieldsWithReference but for reverse references; isCurrentReverseReference and
     * the delete and update paths read the referredToObjects of these entries to find the direct
     * reference they mirror.
     */
    private final ConcurrentHashMap<String, Map<String, ReferenceProperty>> fieldsWithReverseReference;

    /**
     * Object path, taken as the leaf of each object mapping's pointer, to the custom LDAP
     * attribute names that reference properties there already use;
     * getAvailableCustomRelationshipsLdapAttribute returns the first configured name missing from
     * this set.
     */
    private final ConcurrentHashMap<String, Set<String>> customReferenceLdapAttributesMap = new ConcurrentHashMap<>();

    /**
     * Every patch request built here targets this config resource, and the content of its response
     * must contain resourceMapping because updateConfigBasedResources requires it.
     */
    final static ResourcePath REPO_CONFIG_PATH = ResourcePath.resourcePath("config").child("repo.ds");
    /**
     * Create and update reject request content with more than one element and then read element 0
     * only.
     */
    private static final int ALLOWED_NUM_RESOURCE_COLLECTIONS = 1;
    private static final int SINGLE_RESOURCE_COLLECTION = 0;
    /**
     * Shared instance returned inside a failed promise, not thrown, when every custom LDAP
     * attribute name is taken on the collection that would store the reference.
     */
    private static final ResourceException BAD_REQUEST_NO_AVAILABLE_ATTRIBUTES =
            new BadRequestException("No Available ldapAttribute for custom relationship");
    /**
     * Shared instance returned inside a failed promise when the request content has more than one
     * element.
     */
    private static final ResourceException BAD_REQUEST_ONLY_ONE_RESOURCE_COLLECTION =
            new BadRequestException("Only one resource collection per relationship property is allowed");

    /**
     * Fails at construction if the config lacks resourceMapping or it is not an object. The
     * consumer passed to determineFieldsWithReferences ignores whatever it receives, both here and
     * on refresh.
     */
    SchemaTypeHandler(ConnectionFactory connectionFactory, JsonValue repoConfig,
                      RequestHandler rest2LdapHandler, DSRepoHints repoHints) {
        this.connectionFactory = connectionFactory;
        this.rest2LdapHandler = rest2LdapHandler;
        this.repoHints = repoHints;

        this.resourceMappings = repoConfig.get("resourceMapping").required().expect(Map.class);
        Pair<ConcurrentHashMap<String, Map<String, ReferenceProperty>>,
                ConcurrentHashMap<String, Map<String, ReferenceProperty>>> references =
                ReferenceUtils.determineFieldsWithReferences(resourceMappings, ignored -> {
                });
        this.fieldsWithReference = references.getFirst();
        this.fieldsWithReverseReference = references.getSecond();

        this.explicitMapping = resourceMappings.get("explicitMapping");
        this.genericMapping = resourceMappings.get("genericMapping");

        // Must run after resourceMappings is assigned, since it iterates that value to fill the
        // attribute map.
        buildCustomReferenceLdapAttributesMap(resourceMappings);

    }

    @Override
    public String getRepoResource() {
        return "schema";
    }

    /**
     * The schema resource reports no reference or non-reference properties, applies no query
     * filter transformer, and returns objects unchanged.
     */
    @Override
    public Map<String, ReferenceProperty> getReferenceProperties() {
        return Collections.emptyMap();
    }

    @Override
    public Set<String> getNonReferenceProperties() {
        return Collections.emptySet();
    }

    @Override
    public Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer() {
        return Optional.empty();
    }

    @Override
    public JsonValue transformObject(JsonValue object) {
        return object;
    }

    /**
     * Two paths. If either end of the relationship already exists as a direct reference, only the
     * missing reverse reference is patched in and no LDAP attribute is taken. Otherwise a free
     * custom attribute is chosen and the new reference, plus its reverse when requested, is
     * written. Example: content for managed/user property manager, reverse managed/user reports,
     * where manager is already a reference, yields one replace that makes reports a reverse
     * reference to manager.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {

        //Only one relationship property per request
        if (request.getContent().size() > ALLOWED_NUM_RESOURCE_COLLECTIONS) {
            return newExceptionPromise(BAD_REQUEST_ONLY_ONE_RESOURCE_COLLECTION);
        }

        // Works on a copy of element 0, so the old-format defaults added by getRelationshipContent
        // do not alter the request itself.
        JsonValue relationshipContent = getRelationshipContent(request.getContent());

        String objectPath = getOriginResourceCollection(relationshipContent);
        String relationshipName = getName(relationshipContent);
        String resourceCollection = getResourceCollection(relationshipContent);
        boolean isMultiValued = isPropertyMultiValued(relationshipContent);
        boolean hasReverseRelationship = isReverseRelationship(relationshipContent);
        String reversePropertyName = getReversePropertyName(relationshipContent);
        boolean isReversePropertyMultiValued = isReversePropertyMultiValued(relationshipContent);

        // Both ends are checked against the direct-reference map: the origin property, and the
        // reverse property on the referenced collection.
        final boolean isFirstCurrentReference = isCurrentReference(objectPath, relationshipName);
        final boolean isSecondCurrentReference = isCurrentReference(resourceCollection, reversePropertyName);

        if (isFirstCurrentReference || isSecondCurrentReference) {
            //An existing reference only needs the reverse reference configured on the other side
            return connectionFactory.getConnectionAsync()
                    .thenAsync(connection -> connection.patchAsync(context, newRepoConfigPatchRequest(
                            buildPatchOperationsForReverseReferenceCreate(context, isFirstCurrentReference,
                                    ResourcePath.resourcePath(objectPath).child(relationshipName), isMultiValued,
                                    ResourcePath.resourcePath(resourceCollection).child(reversePropertyName),
                                    isReversePropertyMultiValued)))
                            .then(this::updateConfigBasedResources));
        }

        // New References, build patch ops that are dependent on availability of ldapAttribute
        Function<String, Promise<ResourceResponse, ResourceException>> buildAndSendOperationsForReferenceCreate =
                ldapAttribute -> {
                    // Operations are collected first; a ResourceException while building them, for
                    // example from base OU creation, becomes a failed promise before any
                    // connection is opened.
                    List<PatchOperation> operations = new ArrayList<>();
                    try {
                        if (hasReverseRelationship) {
                            operations.addAll(buildPatchOperationsForDirectAndReverseReferenceCreate(context,
                                    ldapAttribute,
                                    ResourcePath.resourcePath(objectPath).child(relationshipName), isMultiValued,
                                    ResourcePath.resourcePath(resourceCollection).child(reversePropertyName),
                                    isReversePropertyMultiValued));
                        } else {
                            // Without a reverse side the referenced collection still needs an
                            // object mapping; that operation is added before the reference itself.
                            ensureObjectMappingForResourceCollection(context, resourceCollection, operations::add);
                            buildReferencePatch(context, objectPath, relationshipName, ldapAttribute,
                                    resourceCollection, isMultiValued, operations::add);
                        }
                    } catch (ResourceException e) {
                        return newExceptionPromise(e);
                    }

                    // All operations go out as one patch, and the patched config refreshes the
                    // in-memory state before the response is returned.
                    return connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.patchAsync(context,
                                            newRepoConfigPatchRequest(operations)))
                            .then(this::updateConfigBasedResources);
                };

        // The attribute comes from whichever side will store the reference, as chosen by
        // getAvailableAttributeForCreate; when none is free the request fails and nothing is
        // patched.
        return getAvailableAttributeForCreate(hasReverseRelationship, objectPath,
                resourceCollection,
                isMultiValued, isReversePropertyMultiValued)
                .map(buildAndSendOperationsForReferenceCreate)
                .orElseGet(() -> newExceptionPromise(BAD_REQUEST_NO_AVAILABLE_ATTRIBUTES));


    }

    /**
     * Resolves the request path to a known relationship property and removes it together with its
     * counterpart on the other collection. A path matching no property succeeds with
     * NO_OP_RESOURCE_RESPONSE and sends no patch.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        final ResourcePath requestPath = request.getResourcePathObject();

        //find property matching config to be deleted
        Pair<String, String> objectPathPropertyNamePair = getReferencePropertyInRequestPath(requestPath);
        // A pair without an object path selects the no-op branch.
        return Optional.ofNullable(objectPathPropertyNamePair.getFirst())
                .map(objectPath -> {
                    String relationshipName = objectPathPropertyNamePair.getSecond();
                    ArrayList<PatchOperation> operationsList = new ArrayList<>();

                    // Direct reference: the reverse property on the referenced collection that
                    // points back is removed first, then the reference itself.
                    if (isCurrentReference(objectPath, relationshipName)) {
                        //delete the reverse reference (if there is one) and the reference itself
                        buildPatchOperationForReverseReferenceDelete(objectPath, relationshipName,
                                operationsList::add);
                        buildPatchOperationForDelete(objectPath, relationshipName, operationsList::add);
                    } else {
                        //delete from both sides
                        buildPatchOperationForDelete(objectPath, relationshipName, operationsList::add);
                        // Reached only for a match found in the reverse map, since any match in
                        // the direct map makes isCurrentReference true, so this entry exists. The
                        // direct reference it mirrors on its own collection is removed as well.
                        ReferenceProperty reverseReferenceProperty =
                                fieldsWithReverseReference.get(objectPath).get(relationshipName);
                        String directResourceCollection = reverseReferenceProperty.getResourceCollection();
                        buildPatchOperationForDelete(directResourceCollection,
                                reverseReferenceProperty.referredToObjects.get(directResourceCollection),
                                operationsList::add);
                    }

                    return connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.patchAsync(context,
                                            newRepoConfigPatchRequest(operationsList)))
                            .then(this::updateConfigBasedResources);

                })
                .orElseGet(() -> Promises.newResultPromise(NO_OP_RESOURCE_RESPONSE));

    }

    /**
     * Chooses the operation builder by whether the named property is currently a reverse
     * reference, appends the old-format reverse reference when needed, then sends everything in
     * one patch and refreshes state from the response.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        //Only one relationship property per request
        if (request.getContent().size() > ALLOWED_NUM_RESOURCE_COLLECTIONS) {
            return newExceptionPromise(BAD_REQUEST_ONLY_ONE_RESOURCE_COLLECTION);
        }
        // Unlike create, the element is used as sent, without the defaults added by
        // getRelationshipContent; the old-format reverse reference is added instead by
        // backwardsCompatibleUpdatePatch.
        JsonValue requestContent = request.getContent().get(SINGLE_RESOURCE_COLLECTION);

        boolean isRequestReverse = isReverseRelationship(requestContent);

        //Determine current state of the configuration and create patch operations based on that
        Promise<List<PatchOperation>, ResourceException> updateDeterminedByStateOfCurrentReverseProperty =
                isCurrentReverseReference(requestContent) ?
                        updateWhenReversePropertyIsConfigured(context, requestContent, isRequestReverse) :
                        updateWhenReversePropertyIsNotConfigured(context, requestContent, isRequestReverse);

        // backwardsCompatibleUpdatePatch runs after the main operations are built, so its replace
        // comes last in the patch.
        return updateDeterminedByStateOfCurrentReverseProperty
                .then(backwardsCompatibleUpdatePatch(context, requestContent, isRequestReverse))
                .thenAsync(operations -> connectionFactory.getConnectionAsync()
                        .thenAsync(connection -> connection.patchAsync(context,
                                        newRepoConfigPatchRequest(operations))
                                .then(this::updateConfigBasedResources)));
    }

    /**
     * The patch response is later read by updateConfigBasedResources, which needs resourceMapping
     * in its content.
     */
    private PatchRequest newRepoConfigPatchRequest(final List<PatchOperation> operationsList)
            throws BadRequestException {
        return Requests.newPatchRequest(REPO_CONFIG_PATH, operationsList.toArray(PatchOperation[]::new))
                .setAdditionalParameter("waitForCompletion", "true");
    }

    /**
     * Example: old-format content named manager with no reverse relationship gains
     * reverseRelationship true, reversePropertyName _reverse_manager and reversePropertyType
     * relationship; content already marked reverse, or any content when spec handlers are in use,
     * is returned as copied.
     */
    private JsonValue getRelationshipContent(JsonValue requestContent) {
        JsonValue relationshipContent = requestContent.get(0).copy();
        //create reverse relationship if dealing with the old PUT format
        if (!repoHints.useSpecReferenceTypeHandlers() && !SchemaUtils.isReverseRelationship(relationshipContent)) {
            relationshipContent.put("reverseRelationship", true);
            relationshipContent.put("reversePropertyName", "_reverse_" + getName(relationshipContent));
            relationshipContent.put("reversePropertyType", "relationship");
        }
        return relationshipContent;
    }

    private Pair<String, String> getReferencePropertyInRequestPath(final ResourcePath requestPath) {
        // Cheap prefilter: the object path text must occur somewhere in the request path string;
        // the exact path match is done per property below.
        final Predicate<Map.Entry<String, Map<String, ReferenceProperty>>> objectFoundInRequestPath =
                objectPathWithReferences -> requestPath.toString().contains(objectPathWithReferences.getKey());
        final Function<Map.Entry<String, Map<String, ReferenceProperty>>, Optional<Pair<String, String>>>
                findRequestPathMatch =
                objectPathWithReferences -> objectPathWithReferences
                        .getValue().keySet().stream()
                        .filter(requestPathMatchesProperty(objectPathWithReferences.getKey(), requestPath))
                        .findFirst()
                        .map(propertyName -> Pair.of(objectPathWithReferences.getKey(), propertyName));
        // Direct references are searched before reverse references. Every object path whose name
        // occurs in the request path is tried on each side. The property must then match
        // schema/<objectPath>/properties/<name> exactly.
        return fieldsWithReference.entrySet().stream()
                .filter(objectFoundInRequestPath).map(findRequestPathMatch)
                .flatMap(Optional::stream).findFirst()
                .or(() -> fieldsWithReverseReference.entrySet().stream()
                        .filter(objectFoundInRequestPath).map(findRequestPathMatch)
                        .flatMap(Optional::stream).findFirst())
                .orElseGet(Pair::empty);
    }

    /**
     * Example: objectPath managed/user with property manager matches only the request path
     * schema/managed/user/properties/manager, not a longer or shorter path.
     */
    private Predicate<String> requestPathMatchesProperty(final String objectPath, final ResourcePath requestPath) {
        return propertyName -> ResourcePath.resourcePath("schema").concat(objectPath)
                .child("properties").child(propertyName)
                .equals(requestPath);
    }

    /**
     * Runs after each successful patch. The new maps are computed in full before any field is
     * cleared, so a response without resourceMapping fails before the old state is touched; the
     * clears and refills then replace the contents of the same objects the final fields hold.
     */
    private ResourceResponse updateConfigBasedResources(ResourceResponse updatedConfigResponse) {
        //Need to make sure these structures are updated for the rest of the processing
        final JsonValue updatedMappings = updatedConfigResponse
                .getContent().get("resourceMapping").required().expect(Map.class);
        final Pair<ConcurrentHashMap<String, Map<String, ReferenceProperty>>,
                ConcurrentHashMap<String, Map<String, ReferenceProperty>>> references =
                ReferenceUtils.determineFieldsWithReferences(updatedMappings, ignored -> {
                });

        fieldsWithReference.clear();
        fieldsWithReverseReference.clear();
        explicitMapping.asMap().clear();
        genericMapping.asMap().clear();

        fieldsWithReference.putAll(references.getFirst());
        fieldsWithReverseReference.putAll(references.getSecond());
        explicitMapping.asMap().putAll(updatedMappings.get("explicitMapping").asMap());
        genericMapping.asMap().putAll(updatedMappings.get("genericMapping").asMap());

        //This one just clears before it builds, so does not need to be cleared.
        buildCustomReferenceLdapAttributesMap(resourceMappings);
        return updatedConfigResponse;
    }

    /**
     * Returns the ldapAttribute currently stored on the property, looking in genericMapping before
     * explicitMapping; returns null when objectPath is in neither, which callers take as no
     * attribute to reuse.
     */
    private String getCurrentReferenceLdapAttribute(String objectPath, String relationshipName) {
        if (genericMapping.keys().contains(objectPath)) {
            return genericMapping.get(objectPath).get("properties").get(relationshipName)
                    .get("ldapAttribute").asString();
        } else if (explicitMapping.keys().contains(objectPath)) {
            return explicitMapping.get(objectPath).get("properties")
                    .get(relationshipName).get("ldapAttribute").asString();
        }

        return null;
    }

    /**
     * Walks every property of every object mapping in every mapping group and records, per object
     * path, the names from CUSTOM_LDAP_ATTRIBUTE_NAMES that properties of type reference use.
     */
    private void buildCustomReferenceLdapAttributesMap(JsonValue resourceMappings) {
        customReferenceLdapAttributesMap.clear();
        for (JsonValue mapping : resourceMappings) {
            for (JsonValue objectMapping : mapping) {
                for (JsonValue property : objectMapping.get("properties")) {
                    if (property.get("type").asString().equals("reference")
                            && SchemaUtils.CUSTOM_LDAP_ATTRIBUTE_NAMES
                            .contains(property.get("ldapAttribute").asString())) {
                        // Only one of the two calls adds the name: computeIfPresent extends an
                        // existing set, and computeIfAbsent runs its function only while the key
                        // is still missing, which after computeIfPresent means the first attribute
                        // found for that object path.
                        customReferenceLdapAttributesMap
                                .computeIfPresent(objectMapping.getPointer().leaf(), (objectPath, attributeList) -> {
                                    attributeList.add(property.get("ldapAttribute").asString());
                                    return attributeList;
                                });
                        customReferenceLdapAttributesMap
                                .computeIfAbsent(objectMapping.getPointer().leaf(), objectPath -> {
                                    Set<String> attributeList = new HashSet<>();
                                    attributeList.add(property.get("ldapAttribute").asString());
                                    return attributeList;
                                });
                    }
                }
            }
        }
    }

    /**
     * True only when the property exists as a direct reference; reverse references do not count.
     */
    private boolean isCurrentReference(String objectPath, String relationshipName) {
        return (fieldsWithReference.containsKey(objectPath)
                && null != fieldsWithReference.get(objectPath).get(relationshipName));
    }

    /**
     * Uses the request's origin collection and property name as the keys into the reverse map.
     */
    private boolean isCurrentReverseReference(JsonValue requestContent) {
        String resourceCollection = getOriginResourceCollection(requestContent);
        return (fieldsWithReverseReference.containsKey(resourceCollection)
                && null != fieldsWithReverseReference.get(resourceCollection).get(getName(requestContent)));
    }

    /**
     * Writes at most one reverse reference config. The side already configured keeps its direct
     * reference and the other side is made to point back at it; each branch passes the cardinality
     * of the property it writes.
     */
    private List<PatchOperation> buildPatchOperationsForReverseReferenceCreate(Context context,
            boolean isReferenceFirst,
            ResourcePath propertyPath, boolean isMultiValued,
            ResourcePath reversePropertyPath,
            boolean isReversePropertyMultiValued) throws ResourceException {
        List<PatchOperation> operationsList = new ArrayList<>();

        String objectPath = propertyPath.parent().toString();
        String relationshipName = propertyPath.leaf();
        String reverseObjectPath = reversePropertyPath.parent().toString();
        String reversePropertyName = reversePropertyPath.leaf();

        if (isReferenceFirst) {
            //means the thing that was already configured has to be the reverse
            buildReverseReferencePatch(context, reverseObjectPath, reversePropertyName,
                    objectPath, relationshipName, isReversePropertyMultiValued,
                    operationsList::add);
        } else {
            buildReverseReferencePatch(context, objectPath, relationshipName,
                    reverseObjectPath, reversePropertyName, isMultiValued, operationsList::add);
        }
        return operationsList;
    }

    /**
     * When referenceCardinalitiesMatch reports true, the origin stores the reference with
     * ldapAttribute and the referenced collection gets a reverse property pointing back, in that
     * order; otherwise buildPatchOperationsByCardinality decides which side stores the reference.
     */
    private List<PatchOperation> buildPatchOperationsForDirectAndReverseReferenceCreate(Context context,
            String ldapAttribute,
            ResourcePath propertyPath,
            boolean isMultiValued,
            ResourcePath reversePropertyPath,
            boolean isReversePropertyMultiValued
    ) throws ResourceException {
        List<PatchOperation> operationsList = new ArrayList<>();

        final String objectPath = propertyPath.parent().toString();
        final String relationshipName = propertyPath.leaf();
        final String reverseObjectPath = reversePropertyPath.parent().toString();
        final String reversePropertyName = reversePropertyPath.leaf();

        if (SchemaUtils.referenceCardinalitiesMatch(isMultiValued, isReversePropertyMultiValued)) {
            buildReferencePatch(context, objectPath, relationshipName, ldapAttribute, reverseObjectPath,
                    isMultiValued, operationsList::add);
            buildReverseReferencePatch(context, reverseObjectPath, reversePropertyName,
                    objectPath, relationshipName, isReversePropertyMultiValued, operationsList::add);
        } else {
            operationsList.addAll(buildPatchOperationsByCardinality(context, ldapAttribute, isMultiValued, objectPath,
                    relationshipName, reverseObjectPath, reversePropertyName));
        }

        return operationsList;
    }

    /**
     * The property is currently a reverse reference. If the content keeps it reverse, the work
     * moves to updateWhenContentAndCurrentPropertyAreReverse. Otherwise it becomes a direct
     * reference using a free custom attribute of objectPath, and the direct reference it mirrored
     * on the other collection is removed.
     */
    private Promise<List<PatchOperation>, ResourceException> updateWhenReversePropertyIsConfigured(final Context context,
            final JsonValue requestContent, final boolean contentIsReverseRelationship) {
        String objectPath = getOriginResourceCollection(requestContent);
        String relationshipName = getName(requestContent);

        if (contentIsReverseRelationship) {
            return updateWhenContentAndCurrentPropertyAreReverse(context, requestContent);
        } else {
            Function<String, Promise<List<PatchOperation>, ResourceException>>
                    buildOperationsForCurrentReverseUpdate = ldapAttribute -> {
                final List<PatchOperation> operations = new ArrayList<>();
                try {
                    buildReferencePatch(context, objectPath, relationshipName, ldapAttribute,
                            getResourceCollection(requestContent),
                            isPropertyMultiValued(requestContent), operations::add);
                } catch (ResourceException e) {
                    return newExceptionPromise(e);
                }
                // This entry exists, because isCurrentReverseReference checked the same origin
                // collection and name before this path was chosen.
                ReferenceProperty reverseReferenceProperty =
                        fieldsWithReverseReference.get(objectPath).get(relationshipName);
                String directResourceCollection = reverseReferenceProperty.getResourceCollection();
                buildPatchOperationForDelete(directResourceCollection,
                        reverseReferenceProperty.referredToObjects.get(directResourceCollection),
                        operations::add);
                return newResultPromise(operations);
            };

            return getAvailableCustomRelationshipsLdapAttribute(objectPath)
                    .map(buildOperationsForCurrentReverseUpdate)
                    .orElseGet(() -> newExceptionPromise(BAD_REQUEST_NO_AVAILABLE_ATTRIBUTES));
        }
    }

    /**
     * The property is not currently a reverse reference. An ldapAttribute already on the property
     * is reused; only when there is none is a free custom attribute of objectPath taken, and when
     * none is free the update fails.
     */
    private Promise<List<PatchOperation>, ResourceException> updateWhenReversePropertyIsNotConfigured(
            final Context context, final JsonValue requestContent, final boolean contentIsReverseRelationship) {
        final String objectPath = getOriginResourceCollection(requestContent);
        final String relationshipName = getName(requestContent);
        final Function<String, Promise<List<PatchOperation>, ResourceException>>
                buildOperationsForDirectReferenceUpdate =
                ldapAttribute -> {
                    return buildPatchOperationsForReferenceUpdate(context, contentIsReverseRelationship,
                            objectPropertyPath(objectPath, relationshipName), isPropertyMultiValued(requestContent),
                            objectPropertyPath(getResourceCollection(requestContent),
                                    getReversePropertyName(requestContent)),
                            isReversePropertyMultiValued(requestContent), ldapAttribute);
                };

        return Optional.ofNullable(getCurrentReferenceLdapAttribute(objectPath, relationshipName))
                .map(buildOperationsForDirectReferenceUpdate)
                .orElseGet(() -> getAvailableCustomRelationshipsLdapAttribute(objectPath)
                        .map(buildOperationsForDirectReferenceUpdate)
                        .orElseGet(() -> newExceptionPromise(BAD_REQUEST_NO_AVAILABLE_ATTRIBUTES)));
    }

    /**
     * Both the current property and the content are reverse, so the stored reference belongs on
     * the other side: resourceCollection/reversePropertyName is written as the direct reference to
     * objectPath, and objectPath/name is written as its reverse.
     */
    private Promise<List<PatchOperation>, ResourceException>
    updateWhenContentAndCurrentPropertyAreReverse(final Context context,
            final JsonValue requestContent) {
        String objectPath = getOriginResourceCollection(requestContent);
        String resourceCollection = getResourceCollection(requestContent);
        final List<PatchOperation> operations = new ArrayList<>();

        //delete current reverse property if it might be out of sync
        String reversePropertyName = getReversePropertyName(requestContent);
        // Out of sync means the requested reverse property is missing from the direct map or
        // refers to a collection other than objectPath; in that case reversePropertyName is
        // removed from the collection that the current reverse property points to.
        if (!fieldsWithReference.containsKey(resourceCollection)
                || null == fieldsWithReference.get(resourceCollection).get(reversePropertyName)
                || !fieldsWithReference.get(resourceCollection).get(reversePropertyName)
                .getResourceCollection().equals(objectPath)) {
            buildPatchOperationForDelete(fieldsWithReverseReference.get(objectPath)
                            .get(getName(requestContent)).getResourceCollection(), reversePropertyName,
                    operations::add);
        }

        Function<String, Promise<List<PatchOperation>, ResourceException>>
                buildOperationsForReferenceWithReverse = ldapAttribute -> {
            return buildPatchOperationsForReferenceUpdate(context, true,
                    ResourcePath.resourcePath(resourceCollection).child(reversePropertyName),
                    isReversePropertyMultiValued(requestContent),
                    ResourcePath.resourcePath(objectPath).child(getName(requestContent)),
                    isPropertyMultiValued(requestContent), ldapAttribute)
                    .then(referenceUpdateOperations -> {
                        // Appends to the shared list, so the remove above, when present, comes
                        // before these operations in the patch.
                        operations.addAll(referenceUpdateOperations);
                        return operations;
                    });
        };

        // An ldapAttribute already held by the reverse property is reused. Otherwise a free custom
        // attribute of the referenced collection, where the reference is stored, is taken.
        return Optional.ofNullable(getCurrentReferenceLdapAttribute(resourceCollection, reversePropertyName))
                .map(buildOperationsForReferenceWithReverse)
                .orElseGet(() -> getAvailableCustomRelationshipsLdapAttribute(resourceCollection)
                        .map(buildOperationsForReferenceWithReverse)
                        .orElseGet(() -> newExceptionPromise(BAD_REQUEST_NO_AVAILABLE_ATTRIBUTES)));
    }

    /**
     * Returns a step for Promise.then instead of acting at once; it adds to the list it receives
     * and returns that same list. Example: an old-format update of managed/user property manager
     * referring to managed/user adds a single-valued reverse property _reverse_manager there
     * pointing to manager.
     */
    private org.braledex.util.Function<List<PatchOperation>, List<PatchOperation>, ResourceException>
    backwardsCompatibleUpdatePatch(Context context, JsonValue relationshipContent,
            boolean requestIsReverse) {
        return patchOperations -> {
            String relationshipName = getName(relationshipContent);
            //create reverse reference in config if dealing with old update format
            if (!requestIsReverse && !repoHints.useSpecReferenceTypeHandlers()) {
                // The reverse property is always written single-valued, whatever cardinality the
                // content declares.
                buildReverseReferencePatch(context, getResourceCollection(relationshipContent),
                        "_reverse_" + relationshipName, getOriginResourceCollection(relationshipContent),
                        relationshipName, false, patchOperations::add);
            }
            return patchOperations;
        };
    }

    /**
     * Three stages in order: write the origin property as a reference with ldapAttribute to the
     * reverse collection; if the origin was already a reference, drop the old reverse property on
     * its current collection unless that is the one being kept; and when requestIsReverse, write
     * the reverse property pointing back.
     */
    private Promise<List<PatchOperation>, ResourceException>
    buildPatchOperationsForReferenceUpdate(Context context,
            boolean requestIsReverse,
            ResourcePath originPropertyPath, boolean isMultiValued,
            ResourcePath reversePropertyPath,
            boolean isReversePropertyMultiValued, String ldapAttribute) {
        final String objectPath = originPropertyPath.parent().toString();
        final String propertyName = originPropertyPath.leaf();
        final String reverseObjectPath = reversePropertyPath.parent().toString();

        final Promise<List<PatchOperation>, ResourceException> contentDefinedReferenceUpdate;
        try {
            final List<PatchOperation> operationsList = new ArrayList<>();
            //make sure an object mapping exists for the referenced collection
            if (!requestIsReverse) {
                // Skipped when requestIsReverse, because the reverse patch written later targets
                // reverseObjectPath and buildPatchForReferenceConfig then creates its mapping if
                // it is missing.
                ensureObjectMappingForResourceCollection(context, reverseObjectPath, operationsList::add);
            }
            buildReferencePatch(context, objectPath, propertyName, ldapAttribute, reverseObjectPath, isMultiValued,
                    operationsList::add);
            contentDefinedReferenceUpdate = newResultPromise(operationsList);
        } catch (ResourceException e) {
            return newExceptionPromise(e);
        }

        // The lookup sees the map state from before this update, so currentReference describes the
        // reference being replaced; with no current reference the list passes through unchanged.
        return contentDefinedReferenceUpdate.then(operations -> Optional
                .ofNullable(fieldsWithReference.get(objectPath))
                .map(references -> references.get(propertyName))
                .map(currentReference -> {
                    String currentRefResourceCollection = currentReference.getResourceCollection();
                    return findReverseReferenceProperty(currentRefResourceCollection, objectPath, propertyName)
                            .map(buildRemoveOfCurrentReverseIfInvalidOnUpdate(currentRefResourceCollection,
                                    reverseObjectPath,
                                    reversePropertyPath.leaf(), requestIsReverse, operations))
                            .orElse(operations);
                }).orElse(operations))
                .then(operations -> {
                    if (requestIsReverse) {
                        buildReverseReferencePatch(context, reverseObjectPath, reversePropertyPath.leaf(),
                                objectPath, propertyName, isReversePropertyMultiValued, operations::add);
                    }
                    return operations;
                });
    }

    /**
     * Searches the reverse properties declared on referenceResourceCollection for the first whose
     * referredToObjects entry for objectPath contains propertyName; empty when that collection has
     * no reverse properties or none matches.
     */
    private Optional<ReferenceProperty> findReverseReferenceProperty(String referenceResourceCollection,
            String objectPath,
            String propertyName) {
        return Optional.ofNullable(fieldsWithReverseReference.get(referenceResourceCollection))
                .flatMap(objectWithReverseReference -> objectWithReverseReference
                        .values().stream()
                        .filter(refProperty -> refProperty.referredToObjects.containsKey(objectPath))
                        .filter(refProperty -> refProperty.referredToObjects.get(objectPath).contains(propertyName))
                        .findFirst());
    }

    /**
     * The config comes from SchemaUtils.buildReferenceConfig with resourcePath as the referenced
     * collection; where it is placed is left to buildPatchForReferenceConfig.
     */
    private void buildReferencePatch(
            Context context, String objectPath, String relationshipName, String ldapAttribute,
            String resourcePath,
            boolean isMultiValued, Consumer<PatchOperation> operationConsumer) throws ResourceException {
        buildPatchForReferenceConfig(context, objectPath, relationshipName,
                SchemaUtils.buildReferenceConfig(resourcePath, ldapAttribute, isMultiValued), operationConsumer);
    }

    /**
     * Here resourcePath and reversePropertyName name the direct reference that this reverse
     * property mirrors, not the property being written.
     */
    private void buildReverseReferencePatch(
            Context context, String objectPath, String relationshipName, String resourcePath,
            String reversePropertyName,
            boolean isMultiValued, Consumer<PatchOperation> operationConsumer) throws ResourceException {
        buildPatchForReferenceConfig(context, objectPath, relationshipName,
                SchemaUtils.buildReverseReferenceConfig(resourcePath, reversePropertyName, isMultiValued),
                operationConsumer);
    }

    /**
     * Replaces the whole property entry under the mapping that lists objectPath, generic first.
     * When neither lists it, a new generic object mapping is built; this can create a base OU and
     * waits for it, rethrowing a failure as ResourceException.
     */
    private void buildPatchForReferenceConfig(Context context, String objectPath, String relationshipName,
            JsonValue referenceConfig, Consumer<PatchOperation> operationConsumer) throws ResourceException {
        if (genericMapping.keys().contains(objectPath)) {
            operationConsumer.accept(PatchOperation.replace(GENERIC_MAPPING_PTR.child(objectPath)
                    .child("properties").child(relationshipName), referenceConfig));
        } else if (explicitMapping.keys().contains(objectPath)) {
            operationConsumer.accept(PatchOperation.replace(EXPLICIT_MAPPING_PTR.child(objectPath)
                    .child("properties").child(relationshipName), referenceConfig));
        } else {
            // The collection has no mapping yet, so the whole generic object mapping is written
            // with this property already inside it; a null result adds no operation.
            Optional.ofNullable(prepareNewGenericObjectMapping(context, ResourcePath.resourcePath(objectPath),
                            relationshipName, referenceConfig))
                    .ifPresent(newObjectMapping -> operationConsumer.accept(
                            PatchOperation.replace(GENERIC_MAPPING_PTR.child(objectPath),
                                    newObjectMapping)));
        }
    }

    /**
     * The existing reverse is kept only when the content is reverse and names the same collection
     * and property; in every other case a copy of the list gets a remove for that reverse
     * property, so the list passed in is never changed. The pointer is under genericMapping when
     * that group lists the collection, otherwise under explicitMapping.
     */
    private Function<ReferenceProperty, List<PatchOperation>> buildRemoveOfCurrentReverseIfInvalidOnUpdate(
            String referenceResourceCollection, String contentReverseObjectPath, String contentReversePropertyName,
            boolean contentIsReverseRelationship,
            List<PatchOperation> currentOperations) {
        return currentReverseReference -> {
            if (contentIsReverseRelationship && contentReverseObjectPath.equals(referenceResourceCollection)
                    && contentReversePropertyName.equals(currentReverseReference.name)) {
                return currentOperations;
            }
            final List<PatchOperation> updatedOperations = new ArrayList<>(currentOperations);
            final JsonPointer propertyPtr = genericMapping.keys().contains(referenceResourceCollection)
                    ? GENERIC_MAPPING_PTR.child(referenceResourceCollection).child("properties")
                    : EXPLICIT_MAPPING_PTR.child(referenceResourceCollection).child("properties");
            updatedOperations.add(PatchOperation.remove(propertyPtr.child(currentReverseReference.name)));
            return updatedOperations;
        };
    }

    /**
     * Emits one remove under the mapping group that lists objectPath, generic first; emits nothing
     * when objectPath is in neither group.
     */
    private void buildPatchOperationForDelete(String objectPath, String relationshipName,
            Consumer<PatchOperation> patchOperationConsumer) {
        if (genericMapping.keys().contains(objectPath)
                && null != GENERIC_MAPPING_PTR.child(objectPath).child("properties").child(relationshipName)) {
            patchOperationConsumer.accept(PatchOperation.remove(GENERIC_MAPPING_PTR.child(objectPath)
                    .child("properties").child(relationshipName)));
        } else if (explicitMapping.keys().contains(objectPath) && null != EXPLICIT_MAPPING_PTR.child(objectPath)
                .child("properties").child(relationshipName)) {
            patchOperationConsumer.accept(PatchOperation.remove(EXPLICIT_MAPPING_PTR.child(objectPath)
                    .child("properties").child(relationshipName)));
        }
    }

    /**
     * Uses the same search as findReverseReferenceProperty: when objectPath/name is a direct
     * reference, the first reverse property on its referenced collection pointing back is removed;
     * otherwise nothing is added.
     */
    private void buildPatchOperationForReverseReferenceDelete(String objectPath, String relationshipName,
            Consumer<PatchOperation> patchOperationConsumer) {
        Optional.ofNullable(fieldsWithReference.get(objectPath))
                .map(references -> references.get(relationshipName))
                .ifPresent(referenceProperty -> Optional
                        .ofNullable(fieldsWithReverseReference.get(referenceProperty.getResourceCollection()))
                        .flatMap(reverseReferencesMap -> reverseReferencesMap
                                .values().stream()
                                .filter(reverseProperty -> reverseProperty.referredToObjects.containsKey(objectPath)
                                        && reverseProperty.referredToObjects.get(objectPath)
                                        .contains(relationshipName))
                                .findFirst())
                        .ifPresent(reverseRefProperty -> buildPatchOperationForDelete(
                                referenceProperty.getResourceCollection(), reverseRefProperty.name,
                                patchOperationConsumer)));
    }

    /**
     * The reference with ldapAttribute is stored multi-valued on the origin when the origin is
     * multi-valued, with a single-valued reverse on the other collection; otherwise it is stored
     * multi-valued as reversePropertyName on the other collection, with a single-valued reverse at
     * the origin.
     */
    private List<PatchOperation> buildPatchOperationsByCardinality(final Context context, String ldapAttribute,
            final boolean isOriginMultiValued,
            final String objectPath,
            final String relationshipName,
            final String resourceCollection,
            final String reversePropertyName)
            throws ResourceException {
        final List<PatchOperation> operationsList = new ArrayList<>();
        if (isOriginMultiValued) {
            buildReferencePatch(context, objectPath, relationshipName, ldapAttribute, resourceCollection, true,
                    operationsList::add);
            buildReverseReferencePatch(context, resourceCollection, reversePropertyName,
                    objectPath, relationshipName, false, operationsList::add);
        } else {
            buildReferencePatch(context, resourceCollection, reversePropertyName,
                    ldapAttribute,
                    objectPath, true, operationsList::add);
            buildReverseReferencePatch(context, objectPath, relationshipName, resourceCollection, reversePropertyName,
                    false, operationsList::add);
        }
        return operationsList;
    }

    /**
     * Follows the order of CUSTOM_LDAP_ATTRIBUTE_NAMES. Example: with names first, second and
     * third, where managed/user already uses first, second is returned; with all three used, the
     * result is empty.
     */
    private Optional<String> getAvailableCustomRelationshipsLdapAttribute(String objectPath) {
        return SchemaUtils.CUSTOM_LDAP_ATTRIBUTE_NAMES.asList(String.class).stream()
                .filter(ldapAttribute -> !customReferenceLdapAttributesMap
                        .getOrDefault(objectPath, Collections.emptySet()).contains(ldapAttribute))
                .findFirst();
    }

    /**
     * Picks the collection that buildPatchOperationsByCardinality will store the reference on.
     * Example: a single-valued origin with a multi-valued reverse whose cardinalities do not match
     * takes the attribute from the reverse collection; any other combination uses the origin.
     */
    private Optional<String> getAvailableAttributeForCreate(boolean hasReverseRelationship,
            String firstObjectPath, String reverseObjectPath,
            boolean isMultiValued,
            boolean isReverseMultiValued) {
        if (hasReverseRelationship && !SchemaUtils.referenceCardinalitiesMatch(isMultiValued, isReverseMultiValued)
                && isReverseMultiValued) {
            return getAvailableCustomRelationshipsLdapAttribute(reverseObjectPath);
        }

        return getAvailableCustomRelationshipsLdapAttribute(firstObjectPath);
    }

    private JsonValue prepareNewGenericObjectMapping(final Context context,
            final ResourcePath objectPath,
            final String referenceName,
            final JsonValue referenceConfig) throws ResourceException {
        final String ou = objectPath.leaf();
        return SchemaUtils.generateBaseOuIfNotFound(context, rest2LdapHandler, ou)
                .then(ignored ->
                        SchemaUtils.buildNewGenericObjectMappingWithProperty(referenceName, referenceConfig, ou,
                                genericMapping.get("managed/*").get("dnTemplate").asString()))
                .getOrThrowIfInterrupted();
    }

    private void ensureObjectMappingForResourceCollection(final Context context,
            final String objectPath,
            final Consumer<PatchOperation> patchOperationConsumer)
            throws ResourceException {
        if (!genericMapping.keys().contains(objectPath) && !explicitMapping.keys().contains(objectPath)) {
            final String ou = ResourcePath.resourcePath(objectPath).leaf();
            SchemaUtils.generateBaseOuIfNotFound(context, rest2LdapHandler, ou)
                    .thenOnResult(ignored -> patchOperationConsumer
                            .accept(PatchOperation.replace(GENERIC_MAPPING_PTR.child(objectPath),
                                    SchemaUtils.buildNewGenericObjectMapping(ou, genericMapping.get("managed/*")
                                            .get("dnTemplate").asString()))))
                    .getOrThrowIfInterrupted();
        }
    }

}
