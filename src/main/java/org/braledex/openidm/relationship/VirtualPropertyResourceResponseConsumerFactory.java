package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.util.ContextUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Factory of consumers and biconsumers for operations to be performed on the parsed result of the virtual property
 * fields.
 * <p>
 * The methods consume the computed state of each of the traversed internal queries and parsed relationship fields. If
 * a terminal state requests no terminal vertex fields, {@link VirtualPropertyFieldAggregator#addRefEntry} is used to
 * add the reference to the aggregator state. Otherwise the filtered resource state is passed to
 * {@link VirtualPropertyFieldStateDestructure#addFullEntry}. In either case, this class manages iterating the
 * terminal states of the parsed relationship field.
 */
@Component(
        name = VirtualPropertyResourceResponseConsumerFactory.NAME,
        service = {VirtualPropertyResourceResponseConsumerFactory.class})
public class VirtualPropertyResourceResponseConsumerFactory {
    public static final String NAME = "org.braledex.openidm.relationship.virtualpropertyresourceresponseconsumerfactory";

    private final ContentFilteringSupport contentFilteringSupport;
    private final VirtualPropertyFieldStateDestructure destructure;

    // Both references use the default mandatory cardinality, so the component activates only once
    // both services are available.
    @Activate
    public VirtualPropertyResourceResponseConsumerFactory(
            @Reference ContentFilteringSupport contentFilteringSupport,
            @Reference VirtualPropertyFieldStateDestructure destructure) {
        this.contentFilteringSupport = contentFilteringSupport;
        this.destructure = destructure;
    }

    /**
     * Returns the composed consumers for each terminal state under {@code fieldState}.
     * @param fieldState the field state to consume
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @return the aggregated consumer for the given {@code fieldState}
     */
    Consumer<ResourceResponse> consumerForRelationshipField(
            VirtualPropertyRelationshipFieldState fieldState,
            VirtualPropertyFieldAggregator fieldAggregator) {

        // A non-terminal hop has no terminal states and gets a no-op consumer. Responses for
        // intermediate relationships are then received, but nothing is added to the aggregator.
        return fieldState.getTerminalStates().isEmpty()
               ? noOpConsumer()
               : multiConsumer(consumersFromTerminalStates(fieldAggregator, fieldState.getTerminalStates()));
    }

    /**
     * Returns composed consumers for each of the given {@code terminalStates} provided.
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @param terminalStates the terminal states to consume
     * @return the list of consumers for the given {@code terminalStates}
     */
    private List<Consumer<ResourceResponse>> consumersFromTerminalStates(
            VirtualPropertyFieldAggregator fieldAggregator,
            List<VirtualPropertyRelationshipFieldState.TerminalState> terminalStates) {
        return terminalStates.stream()
                             .map(terminalState -> terminalConsumer(fieldAggregator, terminalState))
                             .collect(Collectors.toList());
    }

    /**
     * Returns a consumer that passes each received instance to each consumer in the given {@code consumers} list.
     * @param consumers the list of consumers to receive the response
     * @return the composition consumer of all the provided consumers
     */
    private Consumer<ResourceResponse> multiConsumer(List<Consumer<ResourceResponse>> consumers) {
        // Every consumer receives the same response instance, in list order. An exception thrown
        // by one stops the consumers after it.
        return (response) -> consumers.forEach(consumer -> consumer.accept(response));
    }

    /**
     * Returns the composed biconsumers for each terminal state under {@code fieldState}.
     * @param fieldState the field state to consume
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @return the aggregated consumer for the given {@code fieldState}
     */
    BiConsumer<ResourcePath, ResourceResponse> consumerForPrimordialRelationshipField(
            VirtualPropertyRelationshipFieldState fieldState,
            VirtualPropertyFieldAggregator fieldAggregator) {

        // Same rule as consumerForRelationshipField, applied to responses read directly together
        // with their collection path.
        return fieldState.getTerminalStates().isEmpty()
               ? noOpBiConsumer()
               : multiBiConsumer(biConsumersFromTerminalStates(fieldAggregator, fieldState.getTerminalStates()));
    }

    /**
     * Returns composed consumers for each of the given {@code terminalStates} provided.
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @param terminalStates the terminal states to consume
     * @return the list of consumers for the given {@code terminalStates}
     */
    private List<BiConsumer<ResourcePath, ResourceResponse>> biConsumersFromTerminalStates(
            VirtualPropertyFieldAggregator fieldAggregator,
            List<VirtualPropertyRelationshipFieldState.TerminalState> terminalStates) {
        return terminalStates.stream()
                             .map(terminalState -> terminalPrimordialConsumer(fieldAggregator, terminalState))
                             .collect(Collectors.toList());
    }

    /**
     * Returns a bi-consumer that passes each received instance to each consumer in the given {@code consumers} list.
     * @param consumers the list of bi-consumers to receive the response
     * @return the composition bi-consumer of all the provided bi-consumers
     */
    private BiConsumer<ResourcePath, ResourceResponse> multiBiConsumer(
            List<BiConsumer<ResourcePath, ResourceResponse>> consumers) {
        // Same ordering and failure behaviour as multiConsumer.
        return (path, response) -> consumers.forEach(consumer -> consumer.accept(path, response));
    }

    /**
     * Returns a consumer for the terminal state when the referred-to resource is received to perform additional
     * adjustments and parsing on the terminal fields, {@code terminalState}.
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @param terminalState the terminal state to consume
     * @return the consumer for the referred-to resource
     */
    private Consumer<ResourceResponse> terminalConsumer(
            VirtualPropertyFieldAggregator fieldAggregator,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState) {
        // The target of the promise/consumer is the state of the target resource for the edge traversal, not the
        // edge!
        return edgeQueryResourceResponse ->
                parseResourceResponseFromEdgeQuery(
                        fieldAggregator, terminalState, edgeQueryResourceResponse);
    }

    /**
     * Returns a bi-consumer for the terminal state when the referred-to resource is received to perform additional
     * adjustments and parsing on the terminal fields, {@code terminalState}.
     * @param fieldAggregator the aggregator to hold the state for each retrieved field
     * @param terminalState the terminal state to consume
     * @return the bi-consumer for the referred-to resource
     */
    private BiConsumer<ResourcePath, ResourceResponse> terminalPrimordialConsumer(
            VirtualPropertyFieldAggregator fieldAggregator,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState) {
        // The target of the promise/consumer is the state of the target resource for the edge traversal, not the
        // edge!
        return (refResourceCollection, refReadResourceResponse) ->
                parseResourceResponseFromPrimordialRead(
                        fieldAggregator,
                        terminalState,
                        refResourceCollection,
                        refReadResourceResponse);
    }

    /**
     * Returns a no-op consumer method.
     * @return a no-op consumer method
     */
    Consumer<ResourceResponse> noOpConsumer() {
        return VirtualPropertyResourceResponseConsumerFactory::noOpConsumerMethod;
    }

    /**
     * Returns a no-op bi-consumer method.
     * @return a no-op bi-consumer method
     */
    BiConsumer<ResourcePath, ResourceResponse> noOpBiConsumer() {
        return VirtualPropertyResourceResponseConsumerFactory::noOpBiConsumerMethod;
    }

    /**
     * Parses, updates, filters and adds the referred-to resource response for the given {@code terminalState}
     * requiring retrieval state. These properties are returned in a form not based on underlying relationships,
     * but rather the relationship field state used to get the reference. It provides the reference entry
     * for the retrieved vertex.
     * @param aggregator the aggregator to hold the state for each retrieved field
     * @param terminalState the terminal state to consume
     * @param response the edge query response to parse
     */
    private void parseResourceResponseFromEdgeQuery(
            VirtualPropertyFieldAggregator aggregator,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState,
            ResourceResponse response) {
        // With no terminal vertex fields, only the reference is recorded. It is keyed by the last
        // token of the virtual property field name, e.g. /attachedDevices gives "attachedDevices".
        List<String> terminalVertexFields = terminalState.getTerminalVertexFields();
        JsonValue refEntry = refStateFromResponse(response);
        if (terminalVertexFields.isEmpty()) {
            String leaf = terminalState.getVirtualPropertyFieldName().leaf();
            aggregator.addRefEntry(leaf, refEntry);
        } else {
            JsonValue fullEntry = adaptedFullResponseStateEdgeQuery(response, terminalState);
            // This must run after filtering. filterResponse strips _ref, _refResourceCollection
            // and _refResourceId, and this step puts them back with the values derived from the
            // edge. _refResourceRev and _refProperties stay removed.
            fullEntry.asMap()
                    .putAll(refEntry.asMap());
            destructure.addFullEntry(terminalState, fullEntry, aggregator);
        }
    }

    /**
     * Parses, updates, filters and adds the referred-to resource response for the given {@code terminalState}
     * requiring retrieval state.
     * @param aggregator the aggregator to hold the state for each retrieved field
     * @param terminalState the terminal state to consume
     * @param refResourceCollection the collection of the referred-to resource
     * @param refReadResponse the referred-to resource state to parse
     */
    private void parseResourceResponseFromPrimordialRead(
            VirtualPropertyFieldAggregator aggregator,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState,
            ResourcePath refResourceCollection,
            ResourceResponse refReadResponse) {
        List<String> terminalVertexFields = terminalState.getTerminalVertexFields();
        // Unlike the edge path, the id comes from the required _id of the read content, and the
        // caller supplies the collection.
        JsonValue refEntry = refStateFromResponse(refResourceCollection, refReadResponse);
        if (terminalVertexFields.isEmpty()) {
            String leaf = terminalState.getVirtualPropertyFieldName().leaf();
            aggregator.addRefEntry(leaf, refEntry);
        } else {
            JsonValue fullEntry = adaptedFullResponseStatePrimordialRead(
                    refReadResponse, refResourceCollection, terminalState);
            fullEntry.asMap()
                    .putAll(refEntry.asMap());
            destructure.addFullEntry(terminalState, fullEntry, aggregator);
        }
    }

    /**
     * Prepares the reference state from the targeted resource response for a relationship traversed for
     * {@code edgeResponse}.
     * @param edgeResponse the response from retrieving the edge containing the reference to the target resource
     * @return the reference resource
     */
    private JsonValue refStateFromResponse(ResourceResponse edgeResponse) {
        // The edge content must carry _refResourceId as a string, and must carry
        // _refResourceCollection. If either is missing, the consumer fails with an exception.
        JsonValue content = edgeResponse.getContent();
        String id = getReferredToVertexIdFromEdgeState(content);
        String resourceCollection =
                content.get("_refResourceCollection").required().asString();

        return refStateFromResponse(resourceCollection, id);
    }

    /**
     * Prepares the reference state from the targeted resource response for a relationship traversed for
     * {@code refReadResponse} but accessed from collection {@code refResourceCollection}.
     * @param refResourceCollection the collection of the targeted resource
     * @param refReadResponse the response from retrieving the targeted resource
     * @return the reference resource
     */
    private JsonValue refStateFromResponse(
            ResourcePath refResourceCollection,
            ResourceResponse refReadResponse) {
        String id = refReadResponse.getContent().get("_id").required().asString();

        return refStateFromResponse(refResourceCollection.toString(), id);
    }

    /**
     * Prepares the reference state from the targeted resource response for a relationship traversed for
     * a resource with collection {@code resourceCollection},
     * and a resource id {@code resourceId}
     * @param resourceCollection the collection of the referred-to/target resource
     * @param resourceId the resource id for the item of interest in resource collection {@code resourceCollection}
     * @return the reference resource
     */
    private JsonValue refStateFromResponse(
            String resourceCollection,
            String resourceId) {
        // For collection managed/user and id 42, this yields _ref "managed/user/42" alongside the
        // two separate fields.
        return json(
                object(
                        field("_refResourceCollection", resourceCollection),
                        field("_refResourceId", resourceId),
                        field("_ref", ResourcePath.resourcePath(resourceCollection)
                                .child(resourceId)
                                .toString())));
    }

    /**
     * Returns the response state retained by the destructure target given the response from the edge and the
     * filtered subset of terminal fields of interest in {@link VirtualPropertyRelationshipFieldState.TerminalState#terminalVertexFields}.
     *
     * @param response the response from the edge query performed. It has all of the properties of the edge.
     * @param terminalState the terminal state needing parsing from the response
     * @return the provisionable resource state
     */
    private JsonValue adaptedFullResponseStateEdgeQuery(
            ResourceResponse response,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState) {

        JsonValue content = response.getContent();
        // Id and revision come from the edge's _refResourceId and _refResourceRev, not from its
        // own _id and _rev, so the entry describes the referred-to resource. All three fields are
        // required and throw when absent.
        String idField = content.get("_refResourceId").required().asString();
        String revField = content.get("_refResourceRev").required().asString();
        ResourcePath resourceCollection =
                ResourcePath.resourcePath(
                        content.get("_refResourceCollection").required().asString());

        return filterResponse(
                resourceCollection,
                content,
                terminalState,
                idField,
                revField);
    }

    /**
     * Returns the response state retained by the destructure target given the response from reading the
     * referred-to resource and the filtered subset of terminal fields of interest in
     * {@link VirtualPropertyRelationshipFieldState.TerminalState#terminalVertexFields}.
     *
     * @param response the response from reading the referred-to resource
     * @param terminalState the terminal state needing parsing from the response
     * @param resourceCollection the collection of the targeted resource of {@code response}
     * @return the provisionable resource state
     */
    private JsonValue adaptedFullResponseStatePrimordialRead(
            ResourceResponse response,
            ResourcePath resourceCollection,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState) {
        // A direct read already holds the target resource, so its own id and revision are used.
        return filterResponse(
                resourceCollection,
                response.getContent(),
                terminalState,
                response.getId(),
                response.getRevision());
    }

    /**
     * Returns the responseCopy favoring the terminal fields in {@code terminalState} retaining resource id
     * and revision.
     * @param resourceCollection the collection of the targeted resource of {@code response}
     * @param responseCopy the target state from the edge query performed.
     * @param terminalState the terminal state specifying the data to be retained
     * @param id the resource id for the targeted document
     * @param rev the revision for the targeted document
     * @return the restricted and RDVP-complaint state
     */
    private JsonValue filterResponse(
            ResourcePath resourceCollection,
            JsonValue responseCopy,
            VirtualPropertyRelationshipFieldState.TerminalState terminalState,
            String id,
            String rev) {
        // Each configured field name becomes a JsonPointer. Only these fields are requested from
        // the filter, which runs in an internal context rather than the caller's.
        List<JsonPointer> fieldPtrs =
                terminalState.getTerminalVertexFields().stream()
                             .map(JsonPointer::ptr)
                             .collect(Collectors.toList());
        JsonValue filtered = contentFilteringSupport.filter(
                ContextUtil.createInternalContext(),
                resourceCollection,
                responseCopy,
                fieldPtrs);
        // Remove fields from referred-to state that cause problems in RDVP
        filtered.remove("_id");
        filtered.remove("_rev");
        filtered.remove("_refResourceCollection");
        filtered.remove("_ref");
        filtered.remove("_refResourceId");
        filtered.remove("_refResourceRev");
        filtered.remove("_refProperties");

        // Restored after the removals, so _id and _rev always hold the id and revision passed in,
        // whatever the filtered content contained.
        filtered.put("_id", id);
        filtered.put("_rev", rev);

        return filtered;
    }

    /**
     * Retrieves the target resource id from the edge state returned from an edge query, {@code edgeState}.
     * @param edgeState the edge state rooted JSON object containing the reference to a target resource.
     * @return the target resource id
     */
    private String getReferredToVertexIdFromEdgeState(JsonValue edgeState) {
        // A missing or non-string _refResourceId is rejected, and the message includes the whole
        // edge state.
        if (edgeState.get("_refResourceId").isString()) {
            return edgeState.get("_refResourceId").asString();
        } else {
            throw new IllegalStateException("Could not find referred-to resource id in edge state: " + edgeState);
        }
    }

    // Accepts and ignores the response. Used for field states that have no terminal states.
    private static void noOpConsumerMethod(ResourceResponse response) { }

    private static void noOpBiConsumerMethod(
            ResourcePath refResourceCollection,
            ResourceResponse response) { }
}
