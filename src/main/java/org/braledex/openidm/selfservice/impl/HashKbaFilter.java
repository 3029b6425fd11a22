/*
 * Registers a request filter on managed-object routes whose schema contains the configured KBA
 * property, so that create, update and patch requests carry hashed security answers before they
 * reach the next handler. The constructor registers the filter once for the matching schemas, then
 * installs a schema listener that drops and re-creates that registration whenever the matching
 * schema set changes. The inner HashingFilter reads the KBA pointer from the shared
 * KbaConfiguration on every request and uses it to locate the answers. Hashing itself goes through
 * one static SecurityAnswer and CryptoService pair, and its failures come back as failed promises
 * rather than thrown exceptions.
 */
package org.braledex.openidm.selfservice.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaListener;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.selfservice.core.crypto.CryptoService;
import org.braledex.selfservice.core.util.SecurityAnswer;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * The hashing filter factory for KBA.
 *
 * Transforms KBA content by applying hashing on the security answers.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService KBA Hashing Filter Factory")
@Component(name = HashKbaFilter.NAME, immediate = true)
public class HashKbaFilter {

    static final String NAME = "org.braledex.openidm.selfservice.hashkbafilter";

    /**
     * Static, so every instance of this component and every request share one SecurityAnswer and
     * one CryptoService.
     */
    private static final SecurityAnswer securityAnswer = new SecurityAnswer();
    private static final CryptoService cryptoService = new CryptoService();

    /**
     * Selects managed resources.
     */
    private static final Predicate<Schema> managedResources =
            schema -> schema.getResourcePath()
                    .startsWith("managed");

    /**
     * Kept so deactivate can remove the listener from the same service that received it.
     */
    private final SchemaService schemaService;
    private final KbaConfiguration kbaConfiguration;
    private final BundleContext bundleContext;
    /**
     * One filter instance is reused across every registration, so re-registering after a schema
     * change installs the same object under new route prefixes.
     */
    private final Filter theFilter;
    private final SchemaListener schemaListener;

    /**
     * Volatile because the listener callback and deactivate may write and read it on threads other
     * than the activating one; null means no filter service is registered.
     */
    private volatile ServiceRegistration<Filter> filterServiceRegistration;

    /**
     * Creates the {@link HashKbaFilter} factory instance.
     *
     * @param schemaService the schema service (by reference)
     * @param kbaConfiguration the KBA configuration (by reference)
     * @param bundleContext the bundle context used to register the filter
     */
    @Activate
    public HashKbaFilter(@Reference SchemaService schemaService,
            @Reference KbaConfiguration kbaConfiguration,
            BundleContext bundleContext) {
        this.schemaService = schemaService;
        this.kbaConfiguration = kbaConfiguration;
        this.bundleContext = bundleContext;
        this.theFilter = new HashingFilter();

        // Evaluated per schema at the time of each check, so it reads the KBA pointer from the
        // current KbaConfiguration rather than a value captured here.
        final Predicate<Schema> schemaHasKbaProperty =
                schema -> schema.getField(kbaConfiguration.getKbaConfig().getKbaPropertyPointer())
                        .isPresent();
        // Initial registration happens before the listener is installed, using the same combined
        // predicate, so the filter already covers the schemas that exist at activation.
        registerFilter(schemaService.getSchemas(managedResources.and(schemaHasKbaProperty)));

        // On any change to the matching schemas the old registration is removed first, so at most
        // one registration is held in the field after the callback returns.
        this.schemaListener = schemas -> {
            unregisterFilter();
            registerFilter(schemas);
        };
        schemaService.registerSchemaListener(schemaListener, managedResources.and(schemaHasKbaProperty));
    }

    /**
     * Stop listening to schema changes.
     */
    @Deactivate
    void deactivate() {
        // Disable the filter as no longer interested in the endpoints as the service no longer runs
        unregisterFilter();
        // Runs after the filter is gone; afterwards schema changes no longer trigger new
        // registrations.
        schemaService.unregisterSchemaListener(schemaListener);
    }

    private void registerFilter(final Iterable<Schema> schemas) {
        // A set, so two schemas with the same resource path yield one router prefix.
        final Set<String> managedObjectPaths = new HashSet<>();
        for (Schema schema : schemas) {
            // Each prefix is the schema's resource path with a child segment "*" appended, so the
            // filter matches the objects under that path rather than the path alone.
            managedObjectPaths.add(schema.getResourcePath().child("*").toString());
        }
        // With no matching schemas nothing is registered and the field is left as it was, which
        // after unregisterFilter is null.
        if (!managedObjectPaths.isEmpty()) {
            // Some schemas need protection so register the filter
            this.filterServiceRegistration =
                    bundleContext.registerService(Filter.class,
                            theFilter,
                            ComponentContextUtil.componentProperties("openidm.router.prefix",
                                    managedObjectPaths.toArray(new String[]{})));
        }
    }

    /**
     * Unregister the filter component so no PATCH/CREATE/UPDATE requests will be matched.
     */
    public void unregisterFilter() {
        // The null check makes repeated calls, such as the listener followed by deactivate, a
        // no-op after the first.
        if (filterServiceRegistration != null) {
            filterServiceRegistration.unregister();
            filterServiceRegistration = null;
        }
    }

    /**
     * The hashing filter that applies to managed object routes (creating, updating & patching) for configured KBA
     * fields.
     */
    private class HashingFilter implements Filter {
        /**
         * Action, delete, query and read requests are handed to the next handler untouched; only
         * create, update and patch carry content that needs hashing.
         */
        @Override
        public Promise<ActionResponse, ResourceException> filterAction(
                final Context context,
                final ActionRequest request,
                final RequestHandler next) {
            return next.handleAction(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
                final CreateRequest request,
                final RequestHandler next) {
            // The hashed content goes into a copy of the request, so the caller's CreateRequest is
            // not given the new content.
            return hashKbaIfPresent(request.getContent()).thenAsync(content -> {
                CreateRequest createRequest = Requests.copyOfCreateRequest(request);
                createRequest.setContent(content);
                return next.handleCreate(context, createRequest);
            });
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                final DeleteRequest request,
                final RequestHandler next) {
            return next.handleDelete(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                final PatchRequest request,
                final RequestHandler next) {
            // Builds the outgoing request from a copy of the original whose operation list is
            // emptied and refilled, so it keeps the original's other settings and carries only the
            // transformed operations.
            Function<PatchOperation[], PatchRequest, ResourceException> newPatchRequest = patchOperations -> {
                final PatchRequest newRequest = Requests.copyOfPatchRequest(request);
                newRequest.getPatchOperations().clear();
                newRequest.addPatchOperation(patchOperations);
                return newRequest;
            };

            // Hash the KBA value for "replace" operations
            return Promises.when(request.getPatchOperations()
                            .stream()
                            .map(this::transformKbaPatchOperation)
                            .collect(Collectors.toList()))
                    .then(this::toPatchOperationArray)
                    .then(newPatchRequest)
                    .thenAsync(patchRequest -> next.handlePatch(context, patchRequest));
        }

        @Override
        public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                final QueryRequest request,
                final QueryResourceHandler handler,
                final RequestHandler next) {
            return next.handleQuery(context, request, handler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                final ReadRequest request,
                final RequestHandler next) {
            return next.handleRead(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                final UpdateRequest request,
                final RequestHandler next) {
            // Same flow as create: hash if present, then forward a copy of the request holding the
            // new content.
            return hashKbaIfPresent(request.getContent()).thenAsync(content -> {
                UpdateRequest updateRequest = Requests.copyOfUpdateRequest(request);
                updateRequest.setContent(content);
                return next.handleUpdate(context, updateRequest);
            });
        }

        /**
         * Returns the input content as is when the KBA property is absent or JSON null; otherwise
         * the hashed answers are written into content.copy() at the KBA pointer, not into the
         * caller's content.
         */
        private Promise<JsonValue, ResourceException> hashKbaIfPresent(final JsonValue content) {
            final JsonPointer kbaPropertyPointer = kbaConfiguration.getKbaConfig().getKbaPropertyPointer();
            final Predicate<JsonValue> nullJsonValue = JsonUtil::jsonIsNull;

            return Optional.ofNullable(content.get(kbaPropertyPointer))
                    .filter(nullJsonValue.negate())
                    .map(kbaInfo -> hashKba(kbaInfo)
                            .then(hashedKba -> {
                                final JsonValue copiedContent = content.copy();
                                copiedContent.put(kbaPropertyPointer, hashedKba);
                                return copiedContent;
                            }))
                    .orElseGet(() -> Promises.newResultPromise(content));
        }

        private Promise<PatchOperation, ResourceException> transformKbaPatchOperation(final PatchOperation operation) {
            final JsonPointer kbaPropertyPointer = kbaConfiguration.getKbaConfig().getKbaPropertyPointer();

            // Operations on any other field pass through unchanged as already-resolved promises.
            if (!operation.getField().equals(kbaPropertyPointer)) {
                return Promises.newResultPromise(operation);
            }

            // A KBA operation other than replace fails the whole patch with a BadRequestException
            // instead of being forwarded.
            if (!operation.isReplace()) {
                return Promises.newExceptionPromise(new BadRequestException(
                        "Only \"replace\" patch operation is supported on " + kbaPropertyPointer));
            }

            // The replacement value must be a list of answers; a single object or scalar is
            // rejected before any hashing is attempted.
            if (!operation.getValue().isList()) {
                return Promises.newExceptionPromise(new BadRequestException(
                        "Patch operation must replace " + kbaPropertyPointer + " with a list of values"));
            }

            // The replacement is rebuilt as a new replace operation on the KBA pointer holding the
            // hashed list, so any other detail of the incoming operation is not carried over.
            return
                    hashKba(operation.getValue())
                            .then(hashedKbaAnswers ->
                                    PatchOperation.replace(kbaPropertyPointer, hashedKbaAnswers));
        }

        /**
         * verifyAndHashInput is given a copy of the answers and that copy is what gets returned,
         * so the verification and hashing take effect on kbaInput in place; a ResourceException
         * from it becomes a failed promise so callers see failure through the promise chain.
         */
        private Promise<JsonValue, ResourceException> hashKba(final JsonValue kbaAnswers) {
            try {
                final JsonValue kbaInput = kbaAnswers.copy();

                securityAnswer.verifyAndHashInput(
                        cryptoService,
                        JsonValue.json(kbaConfiguration.getKbaConfig().getSecureHash()),
                        kbaInput,
                        kbaConfiguration.getKbaConfig().getQuestions());
                return Promises.newResultPromise(kbaInput);
            } catch (ResourceException e) {
                return e.asPromise();
            }
        }

        /**
         * Turns the collected list into the array form that addPatchOperation accepts, keeping
         * list order.
         */
        private PatchOperation[] toPatchOperationArray(final List<PatchOperation> operations) {
            return operations.toArray(new PatchOperation[]{});
        }
    }
}
