package org.braledex.openidm.schema.impl;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.NotFoundException;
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
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaListener;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.openidm.schema.impl.api.SchemaServiceApiDescriptionV1;
import org.braledex.openidm.script.ScriptContext;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API implementation for Schema API v1.
 *
 * The API description is rebuilt whenever the schemas change, and the same description is
 * returned both from {@link #api} and from {@link #handleApiRequest}.
 */

@Component(name = SchemaAPIV1.NAME, service = RequestHandler.class,
        configurationPolicy = ConfigurationPolicy.IGNORE)
@RouterPrefix("schema/*")
@ServiceDescription(SchemaAPIV1.SERVICE_DESCRIPTION)
@ServiceVendor("BraleDex AS.")
@RouterVersion("1.0")
public class SchemaAPIV1 implements RequestHandler, Describable<ApiDescription, Request>,
        SchemaListener {

    static final String SERVICE_DESCRIPTION = "OpenIDM Schema API v1";
    static final String NAME = "org.braledex.openidm.schema.api.v1";

    private final static Logger logger = LoggerFactory.getLogger(SchemaAPIV1.class);

    /**
     * Matches every schema, so the initial description is built from the full set of bound
     * schemas.
     */
    private static final Predicate<Schema> ALL_SCHEMAS = schema -> true;

    /**
     * Storage of the generated apiDescription
     */
    volatile ApiDescription apiDescription = null;

    /**
     * SchemaService used to fetch schemas
     */
    final SchemaService schemaService;

    /**
     * Storage of apiListeners.
     */
    private final List<Listener> apiListeners = new CopyOnWriteArrayList<>();

    // Script callers get a copy of the schema; other callers get it as is.
    protected final Function<Context, Function<JsonValue, JsonValue>> schemaCopyFunction = context ->
            context.containsContext(ScriptContext.class) ? JsonValue::copy : Function.identity();

    /**
     * Entry point for OSGi activation. It only supplies the default service description used in
     * the log message.
     */
    @Activate
    public SchemaAPIV1(
            @Reference SchemaService schemaService) {
        this(schemaService, SERVICE_DESCRIPTION);
    }

    /**
     * Order matters here. The description is built before this instance registers as a listener,
     * so the api field is already populated when the first change notification can arrive.
     * Listeners added later through addDescriptorListener are not called for this initial build,
     * because the list is still empty at that point.
     */
    SchemaAPIV1(SchemaService schemaService, String serviceDescription) {
        this.schemaService = schemaService;
        // Build an initial API descriptor.
        notifySchemaChange(schemaService.getSchemas(ALL_SCHEMAS));
        // listen for new schemas so that we can keep our API description up to date.
        schemaService.registerSchemaListener(this);
        logger.info(serviceDescription + " is activated.");
    }

    @Deactivate
    void deactivate() {
        deactivate(SERVICE_DESCRIPTION);
    }

    /**
     * Unregisters from the schema service so that no further rebuilds reach this instance once it
     * is deactivated.
     */
    void deactivate(String serviceDescription) {
        schemaService.unregisterSchemaListener(this);
        logger.info(serviceDescription + " is deactivated.");
    }

    /**
     * Implementation of Schema API v1 query.
     */
    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Only filter queries are handled. A request without a filter is rejected before any
        // schema is scanned.
        if (request.getQueryFilter() == null) {
            return Promises.newExceptionPromise(
                    new BadRequestException("Only query filter is supported on this endpoint"));
        }

        // Scan through all schemas and return those matching the given filter
        int results = 0;
        // The result count is incremented for every schema that matches the filter. It is
        // incremented even when the follow-up lookup returns empty and no resource is sent to the
        // handler. The handler's return value is ignored, so the scan always runs through every
        // schema.
        for (Schema schema : schemaService.getSchemas(s -> true)) {
            if (request.getQueryFilter().accept(SchemaQueryFilterVisitor.schemaVisitor(), schema)) {
                // The lookup uses the schema's own resource path. The response id is that path as
                // a string, for example "managed/user".
                getSanitizedSchema(schema.getResourcePath())
                    .map(schemaCopyFunction.apply(context))
                    .map(json -> handler.handleResource(
                            Responses.newResourceResponse(schema.getResourcePath().toString(), null, json))
                    );
                results++;
            }
        }
        // No paged-results cookie is returned. The count is exact because every schema was
        // visited.
        return Promises.newResultPromise(Responses.newQueryResponse(null, CountPolicy.EXACT, results));
    }

    /**
     * Implementation of Schema API v1 read.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // call getSanitizedSchema with the full resourceurl regardless of depth
        return getSanitizedSchema(request.getResourcePathObject())
                .map(schemaCopyFunction.apply(context))
                .map(schema -> Responses.newResourceResponse(null, null, schema).asPromise())
                .orElseGet(() -> Promises.newExceptionPromise(
                        new NotFoundException("No schema found for " + request.getResourcePath())));
    }

    /**
     * Retrieve the schema at the specified resource url (see both {@link RequestHandler#handleRead}
     * and {@link RequestHandler#handleQuery}) with scripts stripped by
     * {@link SchemaUtil#scriptStripped()} and a resourceCollection pointer added.
     */
    protected Optional<JsonValue> getSanitizedSchema(ResourcePath resourceUrl) {
        // The resourceCollection value comes from the matched schema's path, not from resourceUrl.
        // A read of "managed/user/123" that resolves to the "managed/user" schema therefore
        // reports "managed/user".
        return schemaService.getSchema(resourceUrl)
                .map(schema -> schema
                        .asJsonValue().as(SchemaUtil.scriptStripped())
                        .put(SchemaQueryFilterVisitor.RESOURCE_COLLECTION_PTR, schema.getResourcePath().toString()));
    }

    /**
     * Return the API description.
     *
     * @param apiProducer consumer
     * @return resulting {@link ApiDescription}
     */
    @Override
    public ApiDescription api(ApiProducer<ApiDescription> apiProducer) {
        // Returns the latest description published by buildAPIDescriptor. The field is volatile,
        // so a rebuild on a schema-service thread is visible to request threads.
        return apiDescription;
    }

    /**
     * Returns the ApiDescription regardless of the request.
     */
    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        return apiDescription;
    }

    /**
     * The copy-on-write list lets notifySchemaChange iterate a snapshot. An add or remove during a
     * notification does not affect the notification already running. Adding the same listener
     * twice registers it twice.
     */
    public void addDescriptorListener(Listener listener) {
        apiListeners.add(listener);
    }

    /**
     * Removes one registration of the listener.
     */
    public void removeDescriptorListener(Listener listener) {
        apiListeners.remove(listener);
    }

    /**
     * Notify the schema listeners that a schema has been added/updated, therefore the API description needs to be
     * updated to reflect the new schema values.
     *
     * @param changedSchemas the schemas the API description is built from
     */
    @Override
    public void notifySchemaChange(Iterable<Schema> changedSchemas) {
        // The description is rebuilt before listeners are told, so any listener that calls api()
        // sees the new one.
        buildAPIDescriptor(changedSchemas);
        apiListeners.forEach(Listener::notifyDescriptorChange);
    }

    /**
     * Builds the API description from the given schemas.
     *
     * @param changedSchemas the schemas the API description is built from
     */
    void buildAPIDescriptor(Iterable<Schema> changedSchemas) {
        // Build a new API descriptor.
        apiDescription = SchemaServiceApiDescriptionV1.build(changedSchemas);
    }
}
