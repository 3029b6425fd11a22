/*
 * Wraps the action, create, delete, patch, query, read and update calls so that, once the
 * downstream handler produces a response, null values in array fields that the schema marks
 * non-nullable are replaced with empty arrays. Each response follows the same chain. The first
 * element of the request's resource path is dropped. The rest is used to look up a schema, whose
 * array fields are collected, and then a copy of the content is patched. The patching runs inside
 * metricsCollector.time under a name built per request type, so only this post-processing is
 * timed, not the downstream call. Query results are patched one resource at a time before they
 * reach the caller's handler.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import static org.braledex.json.JsonValue.array;
import static org.braledex.openidm.metrics.Name.name;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = NullArrayFilter.class)
public class NullArrayFilter implements Filter {

    /**
     * These are fixed parts of the metric name. The last name part and the requestType tag both
     * come from the lowercase request type, so each operation gets its own timer.
     */
    private static final String METRICS_PRIMARY_NAME = "null-array-filter";
    private static final String METRICS_SECONDARY_NAME = "augmentation";
    private static final String REQUEST_TYPE = "requestType";

    private final SchemaService schemaService;
    private final MetricsCollector metricsCollector;

    @Activate
    public NullArrayFilter(@Reference SchemaService schemaService, @Reference MetricsCollector metricsCollector) {
        this.schemaService = schemaService;
        this.metricsCollector = metricsCollector;
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request, RequestHandler next) {
        // The augmentation is applied to the response the downstream handler yields, and the
        // recorded time covers only that augmentation, not handleAction itself.
        return next.handleAction(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentActionResponse(request, response)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request, RequestHandler next) {
        return next.handleCreate(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, response)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request, RequestHandler next) {
        // Deletes are patched too, so the content returned for a deleted resource follows the same
        // null-array rule as reads.
        return next.handleDelete(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, response)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request, RequestHandler next) {
        return next.handlePatch(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, response)));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request, QueryResourceHandler handler, RequestHandler next) {
        // Each resource is patched before the caller's handler sees it, and each one produces its
        // own timing sample. The final QueryResponse is passed on unchanged.
        return next.handleQuery(context, request, resource ->
                handler.handleResource(metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, resource)))
        );
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request, RequestHandler next) {
        return next.handleRead(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, response)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request, RequestHandler next) {
        return next.handleUpdate(context, request)
                .then(response -> metricsCollector.time(metricName(request),
                        () -> augmentResourceResponse(request, response)));
    }

    private ActionResponse augmentActionResponse(ActionRequest request, ActionResponse actionResponse) {
        // Action content is treated like resource content, with the array fields taken from the
        // action request's path.
        final Set<SchemaField> arraySchemaFields = arrayFieldsForResourceCollection(request);
        // Only the patched JSON content is carried into the new action response.
        return Responses.newActionResponse(augmentJsonValue(arraySchemaFields, actionResponse.getJsonContent()));
    }

    private ResourceResponse augmentResourceResponse(Request request, ResourceResponse resourceResponse) {
        final Set<SchemaField> arraySchemaFields = arrayFieldsForResourceCollection(request);
        // The id and revision are copied from the original response, and the content is the
        // patched value.
        return Responses.newResourceResponse(resourceResponse.getId(), resourceResponse.getRevision(),
                augmentJsonValue(arraySchemaFields, resourceResponse.getContent()));
    }

    @VisibleForTesting
    JsonValue augmentJsonValue(Set<SchemaField> arrayFieldsInResourceCollection, JsonValue content) {
        // With no array fields the very same content object is returned, so no copy is made for
        // collections that have no schema or no array fields.
        return arrayFieldsInResourceCollection.isEmpty()
                ? content : augmentContent(arrayFieldsInResourceCollection, content);
    }

    private JsonValue augmentContent(Set<SchemaField> arrayFieldsInResourceCollection, JsonValue content) {
        // This works on a copy so the downstream response's content is not modified in place.
        final JsonValue augmentedContent = content.copy();
        final Map<String, Object> augmentedContentMap = augmentedContent.asMap();
        arrayFieldsInResourceCollection
                .stream()
                .filter(f -> augmentedContentMap.containsKey(f.getName())
                        && augmentedContentMap.get(f.getName()) == null
                        && !f.isNullable())
                .forEach(f -> augmentedContent.put(f.getName(), array()));
        return augmentedContent;
    }

    private Set<SchemaField> arrayFieldsForResourceCollection(Request request) {
        final ResourcePath requestResourceCollection = getSchemaResourceCollectionFromRequest(request);
        // An empty collection path (no path, or a relationships path) and a collection without a
        // schema both yield the empty set, which makes augmentJsonValue skip patching.
        return requestResourceCollection.isEmpty()
                ? Collections.emptySet()
                : schemaService.getSchema(requestResourceCollection)
                .map(Schema::getArrayFields)
                .orElse(Collections.emptySet());
    }

    private ResourcePath getSchemaResourceCollectionFromRequest(Request request) {
        // An empty request path is returned as is, so tail(1) is only applied to a non-empty path.
        return !request.getResourcePathObject().isEmpty()
                ? noRepoNoRelationshipsPath(request.getResourcePathObject())
                : request.getResourcePathObject();
    }

    private ResourcePath noRepoNoRelationshipsPath(ResourcePath resourcePath) {
        // Drops the first path element; for example, repo/managed/user becomes managed/user, which
        // is then used as the schema key.
        final ResourcePath noRepoPath = resourcePath.tail(1);
        // Paths under relationships map to the empty path, so this filter never augments
        // relationship records.
        return noRepoPath.startsWith("relationships")
                ? ResourcePath.empty()
                : noRepoPath;
    }

    private Name metricName(Request request) {
        return name(
                Tag.of(REQUEST_TYPE, request.getRequestType().toString().toLowerCase()),
                METRICS_PRIMARY_NAME,
                METRICS_SECONDARY_NAME,
                request.getRequestType().toString().toLowerCase());
    }

}
