/*
 * Derives virtual property values for one resource by walking relationship edges outward from the
 * origin collection set at activation. The constructor parses a stringified query config once into
 * an RDVPTraversalTree. Each processVirtualProperties call narrows that tree to the signaled
 * relationship fields and seeds a VirtualPropertyFieldAggregator with defaults. For each top-level
 * branch it then either uses edge state carried in the request or fetches edges from the
 * relationship endpoint. Every hop tests a predicate, feeds a consumer that writes into the shared
 * aggregator, and recurses into child branches through dispatchReadOrQuery, which pages a query
 * for array fields and reads otherwise. Hops are timed under metric tags that grow along the path,
 * and a TraversalAccount records traversed, skipped and not-found edges for TRACE logging.
 */
package org.braledex.openidm.relationship;

import static java.util.Map.entry;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.openidm.relationship.TemporalConstraintsPredicateFactory.edgeTemporalConstraintInEffect;
import static org.braledex.openidm.relationship.VirtualPropertyQueryConfig.queryConfigDecomposeTraversedRelationships;
import static org.braledex.openidm.util.JsonUtil.parseStringified;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This concrete <i>RDVPConstitution</i> derives <i>RDVPs</i> either by walking a <i>VPQC</i>-derived
 * <i>RDVPTraversalTree</i> or, when a relationship field is included in the <i>relationshipFields</i> field list,
 * the <i>RDVPs</i> derived from that field are calculated by walking a sub-tree of the <i>RDVPTraversalTree</i>
 * for the passed-in <i>RDVPs</i>.</p>
 * <p>This class must be configured with the <i>resourceCollection</i> from which the traversal will begin. Thus,
 * this <i>RDVPConstitution</i>is for a single relationship-based <i>frame of reference</i>. An arbitrarily large
 * number of constitutions can be configured for any one resource collection or any arbitrarily large number of
 * <i>frames of reference</i>.</p>
 */
@Component(
        name = ListBasedRelationshipDerivedVirtualPropertyConstitution.NAME,
        factory = ListBasedRelationshipDerivedVirtualPropertyConstitution.NAME
)
public class ListBasedRelationshipDerivedVirtualPropertyConstitution implements RelationshipDerivedVirtualPropertyConstitution {

    /**
     * Serves as both the component name and the factory name, so instances come from the OSGi
     * component factory, one per configured origin collection.
     */
    public static final String NAME = "org.braledex.openidm.relationship.ListBasedRelationshipDerivedVirtualPropertyConstitution";
    private static final Logger logger = LoggerFactory.getLogger(ListBasedRelationshipDerivedVirtualPropertyConstitution.class);
    /**
     * Kept as a string because it is the default handed to getProperty and then parsed by
     * Integer.parseInt in the constructor; a non-numeric configured value fails activation with
     * NumberFormatException.
     */
    private static final String DEFAULT_RELATIONSHIP_ENDPOINT_QUERY_PAGE_SIZE = "250";
    private static final String RDVP_RELATIONSHIP_ENDPOINT_QUERY_PAGE_SIZE_KEY =
            "openidm.rdvp.relationship.endpoint.query.page.size";
    /**
     * Base metric id; the NotFound and UnsatisfiedTempConstraint ids are appended after it to name
     * the secondary counters.
     */
    private static final String PRIMARY_METRIC_ID = "VirtualPropertiesFromRelationships";
    private static final String UNSATISFIED_TEMP_CONSTRAINT_METRIC_ID = "UnsatisfiedTempConstraint";
    private static final String NOT_FOUND_METRIC_ID = "NotFound";
    /**
     * Used to build traversal ids for tags: the collection "managed/user" with field "roles"
     * becomes "managed_user.roles".
     */
    private static final String TAG_DELIMITER = ".";
    private static final String SLASH = "/";
    private static final String UNDERSCORE = "_";
    /**
     * Shared stateless account used when TRACE is off, so no per-edge JSON objects are built just
     * to be thrown away.
     */
    static final TraversalAccount NO_OP_TRAVERSAL_ACCOUNT = new TraversalAccount() {

        @Override
        public void addTraversal(JsonPointer relationshipField, JsonValue edgeState) {
            // no-op impl for efficient TRACE logging
        }

        @Override
        public void addSkippedTraversal(JsonPointer relationshipField, JsonValue edgeState) {
            // no-op impl for efficient TRACE logging
        }

        @Override
        public void addNotFoundTraversal(String resourcePath) {
            // no-op impl for efficient TRACE logging
        }
    };
    /**
     * Field list passed on every relationship read and query so each edge comes back with all its
     * default fields.
     */
    private static final String[] ALL_DEFAULT = {"*"};

    private final IDMConnectionFactory connectionFactory;
    private final TemporalConstraintsPredicateFactory predicateFactory;
    private final VirtualPropertyResourceResponseConsumerFactory consumerFactory;
    private final SchemaService schemaService;
    private final MetricsCollector metricsCollector;

    // Origin, here, is referring to the originating vertex of the graph search.
    private final ResourcePath originResourceCollection;
    /**
     * Fixed at construction from the system property, so a changed value takes effect only for
     * instances activated afterward.
     */
    private final int relationshipEndpointQueryPageSize;

    /**
     * Built once in the constructor and never replaced; each call works on a filtered view of it.
     */
    private final RDVPTraversalTree rdvpTraversalTree;

    /**
     * Instantiates a constitution which contains the <i>RDVPs</i> for an <i>edge-based resource</i> or <i>frame of reference</i>.
     * @param connectionFactory the connectionFactory used to connect to relationship endpoint
     * @param hierarchyParser a hierarchy parser which generates a tree-based structure of a group of <i>RDVPs</i>
     * @param predicateFactory a factory which generates a predicate for processing any qualified relationship state
     * @param consumerFactory a factory which generates a consumer for processing relation field state for the <i>VirtualPropertyFieldAggregator</i>
     * @param schemaService the schema service used to test if a relationship has a collection in the <i>Resource Schema</i>.
     * This is necessary to determine a <i>VirtualProperty field</i>'s state.
     * @param metricsCollector a collector for timing any <i>RDVP</i> calculation.
     * @param componentContext the context containing variables resolved during component's activation.
     */
    @Activate
    public ListBasedRelationshipDerivedVirtualPropertyConstitution(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory connectionFactory,
            @Reference TrieVirtualPropertyQueryConfigHierarchyParser hierarchyParser,
            @Reference TemporalConstraintsPredicateFactory predicateFactory,
            @Reference VirtualPropertyResourceResponseConsumerFactory consumerFactory,
            @Reference SchemaService schemaService,
            @Reference MetricsCollector metricsCollector,
            ComponentContext componentContext
    ) {
        this.connectionFactory = connectionFactory;
        this.predicateFactory = predicateFactory;
        this.consumerFactory = consumerFactory;
        this.schemaService = schemaService;
        this.metricsCollector = metricsCollector;
        // The resourceCollection component property must be a String; the traversal always starts
        // from this collection.
        this.originResourceCollection = resourcePath((String) componentContext.getProperties().get("resourceCollection"));
        // The system property overrides the default of 250 edges per page for relationship
        // endpoint queries.
        relationshipEndpointQueryPageSize = Integer.parseInt(IdentityServer.getInstance().getProperty(
                RDVP_RELATIONSHIP_ENDPOINT_QUERY_PAGE_SIZE_KEY, DEFAULT_RELATIONSHIP_ENDPOINT_QUERY_PAGE_SIZE));
        // Parses the stringified query config and lets the hierarchy parser arrange the resulting
        // configs into the traversal tree logged below.
        rdvpTraversalTree = hierarchyParser.determineHierarchy(
                parseQueryConfigString((String) componentContext.getProperties().get("relationshipDerivedVirtualPropertyQueryConfig"))
        );
        logger.info("The RDVPTraversalTree for managed object {}: {}", originResourceCollection, rdvpTraversalTree);
    }

    /**
     * Turns a stringified JSON object into configs: every key is converted to a JsonPointer with
     * ptr and every value is wrapped as JSON before decomposition.
     */
    private List<VirtualPropertyQueryConfig> parseQueryConfigString(String queryConfigString) {
        // Keys come from a parsed JSON object, so they are distinct and toMap meets no duplicate
        // keys.
        Map<JsonPointer, JsonValue> queryConfig = parseStringified(queryConfigString).asMap().entrySet()
                .stream()
                .map(entry -> entry(ptr(entry.getKey()), json(entry.getValue())))
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
        return parseQueryConfig(queryConfig);
    }

    /**
     * One entry can decompose into several configs, one per traversed relationship, and the
     * streams are flattened into a single list.
     */
    private List<VirtualPropertyQueryConfig> parseQueryConfig(Map<JsonPointer, JsonValue> queryConfig) {
        return queryConfig.entrySet()
                .stream()
                .flatMap(entry -> queryConfigDecomposeTraversedRelationships(entry.getKey(), entry.getValue()))
                .collect(toList());
    }

    /**
     * Receives relationship state from the <i>originResourceCollection</i> declared during activation and traverses this
     * <i>relationshipState</i> and return the <i>virtual property fields</i> derives from the queried <i>RDVPs</i>.
     * @param context the context chain, required for RPC call
     * @param vertexId the id of the vertex for processing; can be {@code null} when relationshipState contains no useful
     * <i>edge ref</i>
     * @param relationshipState the relationship state received by the resource
     * @param relationshipFields the names of the <i>relationship fields</i> whose value was changed.
     * @param existingVirtualPropertyState the <i>existing reified virtual property fields</i> present on the resource
     *                                     prior to calculating
     */
    @Override
    public Map<String, Object> processVirtualProperties(
            Context context,
            String vertexId,
            JsonValue relationshipState,
            Collection<JsonPointer> relationshipFields,
            JsonValue existingVirtualPropertyState) throws ResourceException {

        // Keeps only the branches whose RDVPs derive from the signaled relationship fields, so
        // unrelated virtual properties are not recalculated.
        RDVPTraversalTree traversalTree = rdvpTraversalTree.filteredTreeForRdvpsDerivedFromSignaledRelationships(relationshipFields);

        // The aggregator works on existingVirtualPropertyState.copy(), not on the argument itself,
        // and starts with defaults for every terminal state of the filtered tree.
        VirtualPropertyFieldAggregator virtualPropertyAggregator =
                new VirtualPropertyFieldAggregator(existingVirtualPropertyState.copy(), initializeVirtualPropertyFieldsInAggregator(traversalTree));
        logger.debug(
                "For vertexId {} in originResourceCollection {}, signaled by {}, the following tree will be processed {}.",
                vertexId, originResourceCollection, relationshipFields, traversalTree);
        // Each child is one relationship field on the origin vertex; it gets its own traversal
        // account and its own origin tags.
        for (RDVPTraversalTree childTree : traversalTree.getChildren()) {
            String currentRelationshipField = childTree.getVirtualPropertyFieldState().getRelationshipFieldName().leaf();
            TraversalAccount traversalAccount = traversalAccount();
            Tags originTags = originTags(childTree);
            // The endpoint is visited only when the vertex id is known and the request lacks the
            // field; otherwise the supplied field state is used, and
            // processExistingPrimordialRelationshipState acts only on a non-empty list or map.
            if (null != vertexId && !relationshipState.isDefined(currentRelationshipField)) {
                dispatchReadOrQuery(
                        context,
                        originResourceCollection,
                        vertexId,
                        childTree,
                        virtualPropertyAggregator,
                        traversalAccount,
                        originTags
                );
            } else {
                processExistingPrimordialRelationshipState(
                        context,
                        relationshipState.get(currentRelationshipField),
                        childTree,
                        virtualPropertyAggregator,
                        traversalAccount,
                        originTags
                );
            }
            // Logged per branch, with the whole relationshipState as the resource description.
            logTraversal(virtualPropertyNames(childTree), relationshipState, traversalAccount);
        }
        // Every branch has written into the same aggregator, so the result merges all branches
        // over the existing state.
        return virtualPropertyAggregator.getJsonValue().asMap();
    }

    /**
     * Retrieves the list of <i>VPs</i> that this constitution <i>calculates</i>.
     * @return the list of <i>virtual property pointers</i> within this constitution
     */
    @Override
    public List<JsonPointer> getVirtualPropertiesNames() {
        // Returns a new list on each call, so callers may change it without touching the tree.
        return new ArrayList<>(rdvpTraversalTree.rdvpNames());
    }

    /**
     * Handles edge state carried in the request: a list holds many edges, a map one edge, and an
     * empty list, empty map or any other value yields no traversal, though the timer still runs.
     */
    private void processExistingPrimordialRelationshipState(
            Context context,
            JsonValue relationshipFieldState,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags
    ) throws ResourceException {

        VirtualPropertyRelationshipFieldState currentField = traversalTree.getVirtualPropertyFieldState();

        // The whole first hop, including every recursive descent below it, is timed under the
        // origin tags.
        metricsCollector.time(metricName(metricTags), () -> {
            if (relationshipFieldState.isList() && !relationshipFieldState.asList().isEmpty()) {
                for (JsonValue edgeState : relationshipFieldState) {
                    processReadOfExistingEdge(
                            context,
                            edgeState,
                            currentField,
                            traversalTree,
                            virtualPropertyFieldAggregator,
                            traversalAccount,
                            metricTags
                    );
                }
            } else if (relationshipFieldState.isMap() && !relationshipFieldState.asMap().isEmpty()) {
                processReadOfExistingEdge(
                        context,
                        relationshipFieldState,
                        currentField,
                        traversalTree,
                        virtualPropertyFieldAggregator,
                        traversalAccount,
                        metricTags
                );
            }
        });
    }

    private void processReadOfExistingEdge(
            Context context,
            JsonValue relationshipFieldState,
            VirtualPropertyRelationshipFieldState currentField,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags
    ) throws ResourceException {
        // Edges whose temporal constraint is not in effect are dropped here without a metric or
        // account entry, unlike predicate failures later on.
        if (edgeTemporalConstraintInEffect(relationshipFieldState)) {
            // Throws IllegalStateException when the edge carries neither usable ref form.
            ResourcePath refPath = pathForEdgeWithRef(relationshipFieldState);
            // Reads the referred-to vertex itself rather than the relationship endpoint, so the
            // response content is vertex state, not edge state.
            ResourceResponse response = connectionFactory.getConnection().read(context, Requests.newReadRequest(refPath));
            processPrimordialFieldRead(
                    context,
                    response,
                    refPath,
                    currentField,
                    traversalTree,
                    virtualPropertyFieldAggregator,
                    traversalAccount,
                    metricTags
            );
        }
    }

    /**
     * Applies the first-hop predicate and consumer to a referred-to vertex and then continues the
     * walk from that vertex.
     */
    private void processPrimordialFieldRead(
            Context context,
            ResourceResponse resource,
            ResourcePath referredToVertexPath,
            VirtualPropertyRelationshipFieldState currentRelationshipField,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags) throws ResourceException {
        // Dropping the last path element gives the collection: "managed/role/abc" yields
        // "managed/role".
        ResourcePath referredToResourceCollection = resourceCollectionFromRef(referredToVertexPath);
        // The predicate sees the collection and the response; on a pass the consumer writes into
        // the aggregator before any child hop runs.
        if (predicateFactory.predicateForPrimordialRelationshipField().test(referredToResourceCollection, resource)) {
            consumerFactory.consumerForPrimordialRelationshipField(currentRelationshipField, virtualPropertyFieldAggregator)
                    .accept(referredToResourceCollection, resource);
            traversalAccount.addTraversal(currentRelationshipField.getRelationshipFieldName(), resource.getContent());
            // Child hops start from the referred-to vertex, using the leaf of its path as the id
            // and extending the tags with the next relationship field.
            for (RDVPTraversalTree childTree : traversalTree.getChildren()) {
                dispatchReadOrQuery(
                        context,
                        referredToResourceCollection,
                        referredToVertexPath.leaf(),
                        childTree,
                        virtualPropertyFieldAggregator,
                        traversalAccount,
                        appendNextFieldToTags(
                                metricTags,
                                referredToResourceCollection,
                                childTree.getVirtualPropertyFieldState().getRelationshipFieldName()
                        )
                );
            }
        } else {
            // A failed predicate counts an unsatisfied temporal constraint and records the edge as
            // skipped; the children below it are not visited.
            metricsCollector.record(metricNameForUnsatisfiedTempConstraint(metricTags));
            traversalAccount.addSkippedTraversal(currentRelationshipField.getRelationshipFieldName(), resource.getContent());
        }
    }

    /**
     * Fetches the edges of one relationship field on one vertex and times the hop; schema decides
     * between a paged query and a single read.
     */
    private void dispatchReadOrQuery(
            Context context,
            ResourcePath originVertexResourceCollection,
            String originVertexId,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags) throws ResourceException {
        final VirtualPropertyRelationshipFieldState currentRelationship = traversalTree.getVirtualPropertyFieldState();
        metricsCollector.time(metricName(metricTags), () -> {
            try {
                // A collection with no schema, or a field missing from the schema, counts as a
                // collection, so the query path is used.
                if (fieldIsCollection(
                        originVertexResourceCollection,
                        currentRelationship.getRelationshipFieldName()
                )) {
                    doQuery(
                            context,
                            originVertexResourceCollection,
                            originVertexId,
                            traversalTree,
                            virtualPropertyFieldAggregator,
                            traversalAccount,
                            metricTags,
                            currentRelationship
                    );
                } else {
                    doRead(
                            context,
                            originVertexResourceCollection,
                            originVertexId,
                            traversalTree,
                            virtualPropertyFieldAggregator,
                            traversalAccount,
                            metricTags,
                            currentRelationship
                    );
                }
            } catch (NotFoundException e) {
                // A missing vertex or endpoint ends only this branch: the NotFound counter is
                // bumped and origin/id/field is noted, while sibling branches go on. Other
                // ResourceExceptions propagate.
                metricsCollector.record(metricNameForNotFound(metricTags));
                traversalAccount.addNotFoundTraversal(
                        originVertexResourceCollection.child(
                                originVertexId
                        ).child(
                                currentRelationship.getRelationshipFieldName()
                                        .leaf()
                        ).toString()
                );
            }
        });
    }

    /**
     * Queries every edge of an array relationship field page by page, handing each finished page
     * to processResponses.
     */
    private void doQuery(
            Context context,
            ResourcePath originVertexResourceCollection,
            String originVertexId,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags,
            VirtualPropertyRelationshipFieldState currentRelationship) throws ResourceException {
        // Queries origin/id/field with an always-true filter, so every edge is returned, capped
        // per page by the configured page size.
        QueryRequest queryRequest = queryRequestFromOriginVertexResourcePath(
                originVertexResourceCollection.child(originVertexId),
                currentRelationship
        ).setPageSize(relationshipEndpointQueryPageSize);
        // Buffer shared between the per-resource handler, which fills it, and the per-page
        // callback, which drains it.
        List<ResourceResponse> resourceList = new ArrayList<>();
        // Each page of results is processed once complete, then discarded
        connectionFactory.pagedQuery(
                context,
                queryRequest,
                resourceList::add,
                queryResponse -> {
                    // With 600 edges and a page size of 250, pages of 250, 250 and 100 are
                    // processed in turn.
                    processResponses(
                            context,
                            resourceList,
                            originVertexResourceCollection,
                            currentRelationship,
                            traversalTree,
                            virtualPropertyFieldAggregator,
                            traversalAccount,
                            metricTags
                    );
                    // Clearing after each page keeps memory bounded to one page and stops edges
                    // from being processed twice.
                    resourceList.clear();
                }
        );
    }

    /**
     * Reads a single-valued relationship field as one edge and wraps it in a one-element list so
     * it is handled the same way as query pages.
     */
    private void doRead(
            Context context,
            ResourcePath originVertexResourceCollection,
            String originVertexId,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags,
            VirtualPropertyRelationshipFieldState currentRelationship) throws ResourceException {
        ResourceResponse resource = connectionFactory.getConnection().read(
                context,
                readRequestFromOriginVertexResourcePath(
                        originVertexResourceCollection.child(originVertexId),
                        currentRelationship
                )
        );
        processResponses(
                context,
                Collections.singletonList(resource),
                originVertexResourceCollection,
                currentRelationship,
                traversalTree,
                virtualPropertyFieldAggregator,
                traversalAccount,
                metricTags
        );
    }

    /**
     * For each edge response, tests the predicate and feeds the consumer, then recurses from the
     * vertex the edge points to, once per child branch.
     */
    private void processResponses(
            Context context,
            List<ResourceResponse> responses,
            ResourcePath originVertexResourceCollection,
            VirtualPropertyRelationshipFieldState currentRelationshipField,
            RDVPTraversalTree traversalTree,
            VirtualPropertyFieldAggregator virtualPropertyFieldAggregator,
            TraversalAccount traversalAccount,
            Tags metricTags
    ) throws ResourceException {
        for (ResourceResponse response : responses) {
            // The predicate is built for each response from the origin collection and the
            // relationship field being walked.
            if (predicateFactory.predicateForRelationshipField(originVertexResourceCollection, currentRelationshipField).test(response)) {
                consumerFactory
                        .consumerForRelationshipField(currentRelationshipField, virtualPropertyFieldAggregator)
                        .accept(response);
                traversalAccount.addTraversal(currentRelationshipField.getRelationshipFieldName(), response.getContent());
                for (RDVPTraversalTree childTree : traversalTree.getChildren()) {
                    // The next hop comes from the edge's _refResourceCollection and
                    // _refResourceId; required() rejects an edge missing either field.
                    ResourcePath referredToVertexResourceCollection = getReferredToVertexResourceCollection(response.getContent());
                    dispatchReadOrQuery(
                            context,
                            referredToVertexResourceCollection,
                            getReferredToVertexId(response.getContent()),
                            childTree,
                            virtualPropertyFieldAggregator,
                            traversalAccount,
                            appendNextFieldToTags(
                                    metricTags,
                                    referredToVertexResourceCollection,
                                    childTree.getVirtualPropertyFieldState().getRelationshipFieldName()
                            )
                    );
                }
            } else {
                // As on the first hop, a failed predicate is counted and logged as skipped, and
                // that edge's subtree is not walked.
                metricsCollector.record(metricNameForUnsatisfiedTempConstraint(metricTags));
                traversalAccount.addSkippedTraversal(currentRelationshipField.getRelationshipFieldName(), response.getContent());
            }
        }
    }

    /**
     * Targets the relationship endpoint origin/id/field rather than the referred-to vertices.
     */
    private QueryRequest queryRequestFromOriginVertexResourcePath(
            ResourcePath originVertexResourcePath,
            VirtualPropertyRelationshipFieldState relationshipFieldState
    ) {
        // The "*" field list asks for all default fields of all the edges.
        return Requests.newQueryRequest(
                originVertexResourcePath.child(relationshipFieldState.getRelationshipFieldName().leaf())
        ).setQueryFilter(org.braledex.util.query.QueryFilter.alwaysTrue()).addField(ALL_DEFAULT);
    }

    private ReadRequest readRequestFromOriginVertexResourcePath(
            ResourcePath originVertexResourcePath,
            VirtualPropertyRelationshipFieldState relationshipFieldState
    ) {
        // Same endpoint path as the query but without filter or paging, for single-valued fields.
        return Requests.newReadRequest(
                originVertexResourcePath.child(relationshipFieldState.getRelationshipFieldName().leaf())
        ).addField(ALL_DEFAULT);
    }

    /**
     * Used on edge responses, where the split ref fields are required.
     */
    private ResourcePath getReferredToVertexResourceCollection(JsonValue edgeState) {
        return resourcePath(edgeState.get("_refResourceCollection").required().asString());
    }

    private String getReferredToVertexId(JsonValue edgeState) {
        return edgeState.get("_refResourceId").required().asString();
    }

    /**
     * Maps each terminal state's virtual property leaf to an empty array when the schema says
     * array (or is unknown), else to the singleton default; a repeated leaf keeps the last value,
     * in LinkedHashMap insertion order.
     */
    @VisibleForTesting
    JsonValue initializeVirtualPropertyFieldsInAggregator(RDVPTraversalTree traversalTree) {
        return json(
                traversalTree.getTerminalStates()
                        .stream()
                        .collect(
                                LinkedHashMap::new,
                                (map, ts) -> map.put(
                                        ts.getVirtualPropertyFieldName().leaf(),
                                        fieldIsCollection(originResourceCollection, ts.getVirtualPropertyFieldName())
                                                ? array()
                                                : defaultSingletonVirtualPropertyField(ts)
                                ),
                                HashMap::putAll
                        )
        );
    }

    /**
     * A flattened terminal state with exactly one vertex field defaults to null, since its value
     * is a bare scalar; two fields, or no flattening, default to an empty object.
     */
    final Map<String, Object> defaultSingletonVirtualPropertyField(VirtualPropertyRelationshipFieldState.TerminalState terminalState) {
        return terminalState.getTerminalVertexFields().size() == 1 && terminalState.isFlattenProperties()
                ? null
                : object();
    }

    /**
     * Collection "managed/role" with id "abc" gives "managed/role/abc"; the split fields win over
     * _ref when both are strings.
     */
    private ResourcePath pathForEdgeWithRef(JsonValue edgeState) {
        // Prefer the _refResourceCollection/_refResourceId fields over _ref when both are present
        if (edgeState.get("_refResourceId").isString() && edgeState.get("_refResourceCollection").isString()) {
            return resourcePath(edgeState.get("_refResourceCollection").asString())
                    .child(edgeState.get("_refResourceId").asString());
        } else if (edgeState.get("_ref").isString()) {
            return resourcePath(edgeState.get("_ref").asString());
        } else {
            throw new IllegalStateException("Could not compose referred-to resource path from edge state!");
        }
    }

    /**
     * Assumes a path ending in a vertex id, as produced by pathForEdgeWithRef.
     */
    private ResourcePath resourceCollectionFromRef(ResourcePath ref) {
        return ref.head(ref.size() - 1);
    }

    /**
     * Any lookup that comes back empty falls through to true, so unknown fields are treated as
     * arrays.
     */
    private boolean fieldIsCollection(ResourcePath resourceCollection, JsonPointer fieldName) {
        return schemaService.getSchema(resourceCollection)
                .flatMap(schema -> schema.getField(fieldName))
                .map(SchemaField::isArray)
                .orElse(true);
    }

    /**
     * Chosen once per top-level branch, so turning on TRACE mid-call takes effect only for later
     * branches.
     */
    private TraversalAccount traversalAccount() {
        return getLogger().isTraceEnabled() ? new TraversalAccountImpl() : NO_OP_TRAVERSAL_ACCOUNT;
    }

    private void logTraversal(
            String virtualProperties,
            Object originVertexIdState,
            TraversalAccount traversalAccount
    ) {
        // The guard keeps the account's JSON toString from running when TRACE is off.
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(
                    "Relationship field traversals for virtual property(ies) {} on resource {}: {}",
                    virtualProperties,
                    originVertexIdState,
                    traversalAccount
            );
        }
    }

    private Logger getLogger() {
        return logger;
    }

    /**
     * Timing name for a hop under the accumulated path tags.
     */
    private Name metricName(Tags tags) {
        return Name.name(tags, PRIMARY_METRIC_ID);
    }

    /**
     * Counter name for hops whose vertex or endpoint was not found.
     */
    private Name metricNameForNotFound(Tags tags) {
        return Name.name(tags, PRIMARY_METRIC_ID, NOT_FOUND_METRIC_ID);
    }

    /**
     * Counter name for edges rejected by a relationship predicate.
     */
    private Name metricNameForUnsatisfiedTempConstraint(Tags tags) {
        return Name.name(tags, PRIMARY_METRIC_ID, UNSATISFIED_TEMP_CONSTRAINT_METRIC_ID);
    }

    /**
     * Joins the leaves of the branch's RDVP names with commas, as in "roleIds,roleNames".
     */
    private String virtualPropertyNames(RDVPTraversalTree traversalTree) {
        return traversalTree.rdvpNames()
                .stream()
                .map(JsonPointer::leaf)
                .collect(Collectors.joining(","));
    }

    /**
     * Two tags, each with the same string as key and value: the branch's virtual property names
     * and the origin hop id such as "managed_user.roles".
     */
    private Tags originTags(RDVPTraversalTree traversalTree) {
        String vpNames = virtualPropertyNames(traversalTree);
        String originTraversalId = currentTraversalId(
                originResourceCollection,
                traversalTree.getVirtualPropertyFieldState().getRelationshipFieldName().leaf()
        );
        return Tags.of(Tag.of(vpNames, vpNames), Tag.of(originTraversalId, originTraversalId));
    }

    private String currentTraversalId(
            ResourcePath originResourceCollection,
            String originRelationshipField
    ) {
        // Slashes become underscores so the collection and field stay apart from the dot
        // delimiter: "managed/user" plus "roles" gives "managed_user.roles".
        return String.join(TAG_DELIMITER, slashToUnderscore(originResourceCollection.toString()), originRelationshipField);
    }

    private String slashToUnderscore(String originResourceCollection) {
        return originResourceCollection.replace(SLASH, UNDERSCORE);
    }

    /**
     * Adds one tag per hop, so a tag set grows with depth and metrics at each level name the full
     * path taken.
     */
    private Tags appendNextFieldToTags(
            Tags previousTags,
            ResourcePath currentOriginResourceCollection,
            JsonPointer currentRelationshipField
    ) {
        String currentTraversalId = currentTraversalId(
                currentOriginResourceCollection,
                currentRelationshipField.leaf()
        );
        // Returns a new tag set from and, leaving the previous tags as they were for sibling hops.
        return previousTags.and(Tag.of(currentTraversalId, currentTraversalId));
    }

    /**
     * Records the outcome of each hop within one top-level branch for the TRACE log.
     */
    interface TraversalAccount {

        void addTraversal(JsonPointer relationshipField, JsonValue edgeState);
        void addSkippedTraversal(JsonPointer relationshipField, JsonValue edgeState);
        void addNotFoundTraversal(String resourcePath);
    }

    /**
     * Collects outcomes in the order they are recorded; one instance serves a single top-level
     * branch.
     */
    private static final class TraversalAccountImpl implements TraversalAccount {

        private static final String RELATIONSHIP_FIELD = "relationshipField";
        private static final String EDGE_STATE = "edgeState";

        private final List<JsonValue> traversals = new ArrayList<>();
        private final List<String> notFoundTraversals = new ArrayList<>();
        private final List<JsonValue> skippedTraversals = new ArrayList<>();

        TraversalAccountImpl() {}

        @Override
        public void addTraversal(JsonPointer relationshipField, JsonValue edgeState) {
            traversals.add(json(object(
                    field(RELATIONSHIP_FIELD, relationshipField.toString()),
                    field(EDGE_STATE, edgeState)
            )));
        }

        @Override
        public void addSkippedTraversal(JsonPointer relationshipField, JsonValue edgeState) {
            skippedTraversals.add(json(object(
                    field(RELATIONSHIP_FIELD, relationshipField.toString()),
                    field(EDGE_STATE, edgeState)
            )));
        }

        @Override
        public void addNotFoundTraversal(String resourcePath) {
            notFoundTraversals.add(resourcePath);
        }

        @Override
        public String toString() {
            // Renders a single JSON object holding the three lists under traversals,
            // notFoundTraversals and skippedTraversals.
            return json(
                    object(
                            field(
                                    "VirtualPropertyCalculationTraversalAccount",
                                    object(
                                            field("traversals", json(traversals)),
                                            field("notFoundTraversals", json(notFoundTraversals)),
                                            field("skippedTraversals", json(skippedTraversals))
                                    )
                            )
                    )
            ).toString();
        }
    }
}
