/*
 * Adapts the array-field edge logic to a field that holds at most one relationship. Reads go
 * through the inherited logic and are narrowed to a single value. Validation widens single values
 * into lists before the inherited checks run. No state is added, and the constructor only hands
 * its collaborators on.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.relationship.impl.notify.EdgeToVertexNotifier;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Edge internals for a single-valued relationship property: its state is its one edge, or null.
 */
class EdgeSingletonInternals extends EdgeCollectionInternals {

    EdgeSingletonInternals(IDMConnectionFactory connectionFactory, ResourcePath objectType,
            SchemaField relationshipSchema, EdgeToVertexNotifier edgeToVertexNotifier,
            RelationshipValidator relationshipValidator, TemporalConstraintsHandler edgeTemporalConstraintsHandler,
            RelationshipModificationAudit audit, MetricsCollector metricsCollector,
            SchemaService schemaService, ContentFilteringSupport contentFilteringSupport) {
        super(connectionFactory, objectType, relationshipSchema, edgeToVertexNotifier, relationshipValidator,
                edgeTemporalConstraintsHandler, audit, metricsCollector, schemaService, contentFilteringSupport);
    }

    /** The one edge of the property, in managed format, or null. */
    @Override
    Promise<JsonValue, ResourceException> readEdgeContainerState(Context context, String resourceId) {
        // Takes the inherited list of edges and keeps its first entry. An empty list [] yields a
        // JSON null, and a list [e1] yields e1 itself. If the list held more than one edge, only
        // the first would be returned.
        return super.readEdgeContainerState(context, resourceId)
                .then(edges -> json(edges.size() == 0 ? null : edges.get(0).getObject()));
    }

    @Override
    void validateRelationshipField(Context context, JsonValue oldValue, JsonValue newValue,
            ResourcePath referrerId, boolean performDuplicateAssignmentCheck) throws ResourceException {
        // Both sides are turned into lists, so the inherited validation, including the
        // duplicate-assignment check when requested, treats the single value as a one-element
        // array.
        super.validateRelationshipField(context, asList(oldValue), asList(newValue), referrerId,
                performDuplicateAssignmentCheck);
    }

    /**
     * A Java null and a JSON null both become an empty array, so a cleared field is validated as
     * an empty list. Any other value becomes a one-element array: {"_ref":"managed/user/1"}
     * becomes [{"_ref":"managed/user/1"}].
     */
    private static JsonValue asList(JsonValue value) {
        return value == null || value.isNull() ? json(array()) : json(array(value.getObject()));
    }
}
