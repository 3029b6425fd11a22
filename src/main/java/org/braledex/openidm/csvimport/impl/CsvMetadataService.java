/*
 * Exposes the repository's CSV import records as a REST collection and runs the background work
 * that completes, cancels, cleans up and deletes an import along with the repository records it
 * created. Query and read requests are copied and redirected to the import record path. Delete,
 * the instance actions and completion answer at once and hand the slow work to a shared executor,
 * using a context rebuilt from the caller's JSON form. That background work reads the import
 * record, may cancel or wait on its recon run, deletes matching repo records in batches, and
 * writes the record back with revision checks that are retried on conflict. A concurrent set of
 * cancelled import UUIDs is shared by cancel, complete and delete, and is exposed live through the
 * getter.
 */
package org.braledex.openidm.csvimport.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.csvimport.impl.api.CleanupListActionResponse;
import org.braledex.openidm.csvimport.impl.api.CsvImportRecord;
import org.braledex.openidm.csvimport.impl.api.StatusActionResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.braledex.util.Threads;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CSV Import Metadata Service, which fields queries against the import records.
 * It also handles cleanup of records created during the import process.
 */
@CollectionProvider(
        details = @Handler(
                id = "csvMetadataService:0",
                title = "CSV Import",
                description = "Manages CSV Import metadata.",
                resourceSchema = @Schema(fromType = CsvImportRecord.class),
                mvccSupported = false),
        pathParam = @Parameter(name = "importUUID", type = "string", description = "Import UUID"))
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM CSV Import Metadata Service")
@RouterPrefix("csv/metadata")
@Component(name = CsvMetadataService.NAME)
public class CsvMetadataService implements CollectionResourceProvider, CancelledImport {
    static final String NAME = "org.braledex.openidm.csvmetadata";
    private static final Logger logger = LoggerFactory.getLogger(CsvMetadataService.class);
    // Page size for the delete query in deleteRepoRecords, and the starting capacity of the list
    // that buffers the paths to delete.
    private static final int DELETE_QUERY_PAGE_SIZE = 5_000;
    // Attempt limit for both retry loops: revision-conflict retries of import record updates, and
    // polling of a recon record until it has ended. With a one second pause this bounds each loop
    // to about eight seconds of sleeping.
    private static final int MAX_RETRY_COUNT = 8;
    // Pause between retries of a conflicting update and between polls of a recon record.
    private static final long RETRY_SLEEP_MILLIS = 1_000L;
    // Formats the UTC timestamp written to an import record's "end" field when it is completed or
    // cancelled.
    private static final DateUtil dateUtil = DateUtil.getDateUtil();
    private final IDMConnectionFactory connectionFactory;
    // Runs every asynchronous task queued by delete, the instance actions, completion and
    // cancellation; deactivate shuts it down.
    private final ExecutorService executorService;

    // Concurrent key set of import UUIDs claimed by a cancellation. Set.add returns false when the
    // UUID is already present, so cancelImport and deleteImportRecordAndAssociatedData use add as
    // a one-time claim before cancelling a recon. completeImport only reads it, to skip imports
    // that were cancelled.
    final Set<String> cancelledImportUUIDs;

    /**
     * Creates the service using the given executor service.
     */
    CsvMetadataService(IDMConnectionFactory connectionFactory, ExecutorService executorService) {
        // Takes the executor exactly as given. The cancelled set always starts empty and is not
        // shared with other instances.
        this.connectionFactory = connectionFactory;
        this.executorService = executorService;
        this.cancelledImportUUIDs = ConcurrentHashMap.newKeySet();
    }

    /**
     * Creates the service with a fixed thread pool sized from the available processors.
     */
    @Activate
    public CsvMetadataService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            IDMConnectionFactory connectionFactory) {
        // Pool size is the processor count minus one, floored at one: 1 or 2 processors give 1
        // thread, and 8 give 7. Threads are named from the "csv-meta-%d" pattern.
        this(connectionFactory, Executors.newFixedThreadPool(
                Math.max(1, Runtime.getRuntime().availableProcessors() - 1),
                Threads.newThreadFactory(null, "csv-meta-%d", false)));
    }

    /**
     * Allows any threads related to this service to terminate.
     */
    @Deactivate
    public void deactivate() {
        // ExecutorService.shutdown lets tasks already queued run to completion but rejects new
        // submissions.
        this.executorService.shutdown();
    }

    @Queries({
            @Query(operationDescription = @Operation(description = "Query import records."), type = QueryType.FILTER)
    })
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(final Context context, final QueryRequest request,
            final QueryResourceHandler handler) {
        // The request is copied before its path is replaced, so the caller's request is left
        // unchanged, while its filter, paging and fields pass through untouched.
        final QueryRequest queryRequest = Requests.copyOfQueryRequest(request)
                .setResourcePath(JsonImporter.IMPORT_REPO_RESOURCE_PATH);

        // The caller's handler receives each matching import record straight from the repository
        // query.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, handler));
    }

    @Read(operationDescription = @Operation(description = "Read import record."))
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(final Context context, final String importUUID,
            final ReadRequest request) {
        // child(importUUID) addresses the single import record stored under that UUID.
        final ReadRequest readRequest = Requests.copyOfReadRequest(request)
                .setResourcePath(JsonImporter.IMPORT_REPO_RESOURCE_PATH.child(importUUID));

        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, readRequest));
    }

    @Delete(operationDescription = @Operation(description = "Delete import record."))
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String importUUID,
            DeleteRequest request) {
        // Deletion has two phases: the import record is first marked with importDeleted, then the
        // record and its data are removed in the background. The caller gets the marked content
        // back without waiting for the removal.
        ResourcePath resourcePath = JsonImporter.IMPORT_REPO_RESOURCE_PATH.concat(importUUID);
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, Requests.newReadRequest(resourcePath)))
                .thenAsync(importResponse -> {
                    JsonValue importContent = importResponse.getContent();
                    // Makes repeated deletes harmless. If the flag is already set, the stored
                    // content is returned without a new update or a second background deletion. A
                    // missing flag counts as false.
                    if (importContent.get("importDeleted").defaultTo(false).asBoolean()) {
                        return Responses.newResourceResponse(importUUID, importResponse.getRevision(), importContent)
                            .asPromise();
                    }
                    // The flag is set on the content just read and written back through an update
                    // request that carries no revision, unlike updateImportRecord.
                    importContent.put("importDeleted", true);
                    return connectionFactory.getConnectionAsync()
                            .thenAsync(connection -> connection.updateAsync(context,
                                    Requests.newUpdateRequest(resourcePath, importContent)))
                            .thenOnResult(updateResponse -> {
                                // Delete the records asynchronously.
                                this.executorService.submit(() -> {
                                    // Runs only after the update succeeds. The task gets a context
                                    // rebuilt from the request context's JSON form with this
                                    // class's loader, rather than the request's own context
                                    // object. The response is built from the update's new revision
                                    // and the flagged content.
                                    deleteImportRecordAndAssociatedData(
                                            ContextUtil.createContextFrom(context.toJsonValue(),
                                                    this.getClass()
                                                            .getClassLoader()),
                                            importUUID);
                                });
                            })
                            .then(updateResponse -> Responses.newResourceResponse(importUUID,
                                    updateResponse.getRevision(), importContent));
                });
    }

    @Actions({
            @Action(
                    operationDescription = @Operation(
                            description = "Cleans up temporary import records.",
                            parameters = {
                                    @Parameter(name = "deleteErrorRecords", type = "boolean",
                                            description = "Delete failed import records", required = false,
                                            source = ParameterSource.ADDITIONAL, defaultValue = "false")
                            }),
                    name = "cleanup",
                    response = @Schema(fromType = StatusActionResponse.class)),
            @Action(
                    operationDescription = @Operation(
                            description = "Cancels an in-progress import."),
                    name = "cancel",
                    response = @Schema(fromType = StatusActionResponse.class))
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context, String importUUID,
            ActionRequest request) {
        // Every accepted action answers {"status":"OK"} as soon as its task is queued. The status
        // therefore does not report whether the work succeeded; failures inside the tasks are only
        // logged.
        switch (request.getAction()) {
            // "complete" is not listed in the action annotations. It is accepted only from
            // internal callers whose context contains a "recon" context; any other caller gets
            // ForbiddenException.
            case "complete":
                if (!ContextUtil.isExternal(context) && context.containsContext("recon")) {
                    // Complete the import asynchronously.
                    this.executorService.submit(() -> {
                        completeImport(
                                ContextUtil.createContextFrom(context.toJsonValue(),
                                        this.getClass()
                                                .getClassLoader()),
                                importUUID);
                    });
                } else {
                    return new ForbiddenException("External requests not allowed").asPromise();
                }
                break;
            case "cleanup":
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                // missing parameter (null) or any other text means false.
                boolean deleteErrorRecords = Boolean.parseBoolean(request.getAdditionalParameter("deleteErrorRecords"));
                // Clean up the records asynchronously.
                this.executorService.submit(() -> {
                    cleanupRepoRecords(
                            ContextUtil.createContextFrom(context.toJsonValue(),
                                    this.getClass()
                                            .getClassLoader()),
                            importUUID,
                            deleteErrorRecords);
                });
                break;
            case "cancel":
                // Cancel the import asynchronously.
                this.executorService.submit(() -> {
                    cancelImport(ContextUtil.createContextFrom(context.toJsonValue(),
                            this.getClass()
                                    .getClassLoader()),
                                    importUUID);
                });
                break;
            default:
                // Any action name outside complete, cleanup and cancel is rejected before anything
                // is queued.
                return new BadRequestException("Unknown action").asPromise();
        }
        return Responses.newActionResponse(JsonValue.json(JsonValue.object(JsonValue.field("status", "OK"))))
                .asPromise();
    }

    @Actions({
            @Action(
                    operationDescription = @Operation(description = "Lists import UUIDs that may need the `cleanup`"
                            + " action, if the import is not in-progress."),
                    name = "cleanupList",
                    response = @Schema(fromType = CleanupListActionResponse.class))
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        // "cleanupList" is the only collection-level action; any other name gives
        // BadRequestException.
        if ("cleanupList".equals(request.getAction())) {
            return findImportsWithOrphanedRepoRecords(context);
        }
        return new BadRequestException("Unknown action").asPromise();
    }

    // Completion path. It skips imports that already ended or were cancelled, collects the recon
    // totals if a recon is linked, writes the import as ended and not cancelled, and then queues
    // cleanup that keeps error records. The method runs on the executor with no caller waiting, so
    // every exception is caught and logged.
    void completeImport(Context context, String importUUID) {
        try {
            final ResourceResponse importRecordResponse = getImportRecord(context, importUUID);
            final JsonValue importRecord = importRecordResponse.getContent();
            // An import counts as finished once "end" holds non-blank text. A UUID in the
            // cancelled set is also skipped, because cancelImport writes its own end state for it.
            if ((importRecord.isDefined("end") && !Strings.isBlank(importRecord.get("end").asString()))
                    || this.cancelledImportUUIDs.contains(importUUID)) {
                // Do nothing, since the import is already complete or UUID cancelled.
                return;
            }

            JsonValue reconRecord = null;
            // Recon totals are gathered only when a non-blank reconId exists. Without one, the
            // record is written with only the cancelled flag and the end time.
            if (importRecord.isDefined("reconId") && !Strings.isBlank(importRecord.get("reconId").asString())) {
                final String reconId = importRecord.get("reconId").asString();
                // getReconRecord blocks, polling until the recon reports "ended" or the retry
                // limit is used up.
                reconRecord = getReconRecord(context, reconId).getContent();
            }

            updateCompletedOrCancelledImportRecord(context, importUUID, false, importRecordResponse, reconRecord);

            // Clean up associated records asynchronously.
            this.executorService.submit(() -> {
                // Passes false so error records are kept. cleanupRepoRecords still switches to
                // deleting them when the record's "failure" field is null.
                cleanupRepoRecords(
                        ContextUtil.createContextFrom(context.toJsonValue(),
                                this.getClass()
                                        .getClassLoader()),
                        importUUID, false);
            });
        } catch (Exception e) {
            logger.error("Failed to complete import with UUID = {}", importUUID, e);
        }
    }

    // Builds the cleanupList answer. It scans every import record and sorts its UUID into one of
    // two lists: imports that still have non-error repo records and imports that still have error
    // repo records. The lists are filled by synchronous lookups made inside the outer query's
    // per-record handler, and are read once that query completes.
    Promise<ActionResponse, ResourceException> findImportsWithOrphanedRepoRecords(Context context) {
        final List<String> importsWithOrphans = new ArrayList<>();
        final List<String> importsWithFailures = new ArrayList<>();

        // alwaysTrue matches every import record. Only the fields the handler reads are requested.
        final QueryRequest importRecordQueryRequest = Requests.newQueryRequest(JsonImporter.IMPORT_REPO_RESOURCE_PATH)
                .setQueryFilter(QueryFilter.alwaysTrue())
                .addField("_id", "resourcePath", "failure", "purgedTempRecords", "purgedErrorRecords");

        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, importRecordQueryRequest,
                        resource -> {
                            // For each import ...
                            JsonValue importRecord = resource.getContent();
                            String importUUID = importRecord.get("_id").asString();
                            // Records without an _id are skipped. Returning true keeps the query
                            // running for the remaining records.
                            if (importUUID == null) {
                                return true;
                            }
                            boolean purgedTempRecords = importRecord.get("purgedTempRecords").asBoolean();
                            boolean purgedErrorRecords = importRecord.get("purgedErrorRecords").asBoolean();
                            // May be null when the record has no "failure" value. The test below
                            // treats null as "errors possible".
                            Integer failureCount = importRecord.get("failure").asInteger();
                            String resourcePath = importRecord.get("resourcePath").asString();
                            // Non-error repo records are looked for only while the record does not
                            // say they were purged.
                            if (!purgedTempRecords) {
                                // Create a query filter for any import record repo records for the import that are not
                                // temporary error records.
                                final QueryFilter<JsonPointer> queryFilter = QueryFilter.and(
                                        QueryFilter.equalTo(JsonPointer.ptr("_importUUID"), importUUID),
                                        QueryFilter.not(QueryFilter.equalTo(JsonPointer.ptr("_importStatus"), "error")));
                                // Check if any exist.
                                findAtLeastOneRepoRecord(context, importUUID, resourcePath, queryFilter,
                                        importsWithOrphans);
                            }
                            // Error repo records are checked unless they were purged or the
                            // failure count is known to be zero. For example, failure 3 with no
                            // purge is checked, failure 0 is skipped, and a null count is checked.
                            if (!purgedErrorRecords && (failureCount == null || failureCount != 0)) {
                                // Create a query filter for any import record repo records for the import that are
                                // temporary error records.
                                final QueryFilter<JsonPointer> queryFilter = QueryFilter.and(
                                        QueryFilter.equalTo(JsonPointer.ptr("_importUUID"), importUUID),
                                        QueryFilter.equalTo(JsonPointer.ptr("_importStatus"), "error"));
                                // Check if any exist.
                                findAtLeastOneRepoRecord(context, importUUID, resourcePath, queryFilter,
                                        importsWithFailures);
                            }
                            // Returning true continues to the next import record.
                            return true;
                        }))
                .then(queryResponse -> Responses.newActionResponse(
                        JsonValue.json(JsonValue.object(JsonValue.field("hasTempRecords", importsWithOrphans),
                                JsonValue.field("hasErrorRecords", importsWithFailures)))));
    }

    // Find out if there exists at least one import record repo record matching the query filter.
    private void findAtLeastOneRepoRecord(Context context, String importUUID, String resourcePath,
            final QueryFilter<JsonPointer> queryFilter, final List<String> importUUIDList) {
        // Queries the repo records stored under the import's resourcePath with the given filter. A
        // page size of 1 and the _id field alone keep this to an existence check, so each call
        // adds the UUID at most once.
        final QueryRequest queryRequest = Requests.newQueryRequest(
                JsonImporter.IMPORT_REPO_RESOURCE_PATH.concat(resourcePath))
                .setQueryFilter(queryFilter)
                .setPageSize(1)
                .addField("_id");

        try {
            connectionFactory.getConnection()
                    .query(context, queryRequest, resource -> {
                        importUUIDList.add(importUUID);
                        return true;
                    });
        } catch (ResourceException e) {
            // A failed lookup is logged and the import is left out of the list, so one bad import
            // does not fail the whole action.
            logger.error("Failed to query import repo records with UUID = {}", importUUID, e);
        }
    }

    // Background half of deleteInstance. It cancels a recon that is still running, deletes every
    // repo record of the import including error records, and deletes the import record last. Any
    // failure is logged, and the import record then remains with importDeleted set.
    void deleteImportRecordAndAssociatedData(Context context, String importUUID) {
        try {
            final ResourceResponse importRecordResponse = getImportRecord(context, importUUID);
            final JsonValue importRecord = importRecordResponse.getContent();

            // required() throws when "resourcePath" is missing. The catch below logs it and
            // nothing is deleted.
            final String resourcePath = importRecord.get("resourcePath").required().asString();

            // Cancel the recon if the import has not ended and was not cancelled yet
            if (importRecord.isDefined("end") && Strings.isBlank(importRecord.get("end").asString())
                    && importRecord.isDefined("reconId")
                    && !Strings.isBlank(importRecord.get("reconId").asString())
                    && !importRecord.get("cancelled").defaultTo(false).asBoolean()
                    && this.cancelledImportUUIDs.add(importUUID)) {
                // Reached only when "end" is present but blank, a reconId exists, the record is
                // not marked cancelled, and this call was first to add the UUID to the cancelled
                // set. Because add is the last condition, the set changes only when all the other
                // checks pass.
                String reconId = importRecord.get("reconId").asString();
                cancelRecon(context, reconId);
            }

            // This filter has no _importStatus condition, so error records are deleted along with
            // temporary ones.
            deleteRepoRecords(context, JsonImporter.IMPORT_REPO_RESOURCE_PATH.concat(resourcePath),
                    QueryFilter.equalTo(JsonPointer.ptr("_importUUID"), importUUID));

            // Deleted last. If deleting the repo records throws, this step is skipped and the
            // import record stays.
            connectionFactory.getConnection()
                    .delete(context,
                            Requests.newDeleteRequest(JsonImporter.IMPORT_REPO_RESOURCE_PATH.child(importUUID)));
        } catch (Exception e) {
            logger.error("Failed to delete import record, and associated data, with UUID = {}", importUUID, e);
        }
    }

    // Deletes an import's repo records, keeping those with _importStatus "error" unless
    // deleteErrorRecords is set, and then marks the import record as purged. Failures are logged,
    // not thrown.
    void cleanupRepoRecords(Context context, String importUUID, boolean deleteErrorRecords) {
        try {
            final ResourceResponse importRecordResponse = getImportRecord(context, importUUID);
            final JsonValue importRecord = importRecordResponse.getContent();

            final String resourcePath = importRecord.get("resourcePath").required().asString();

            if (importRecord.get("failure").isNull()) {
                // A null "failure" count forces error records to be deleted too, whatever the
                // caller asked for.
                deleteErrorRecords = true;
            }

            // For example, deleteErrorRecords false keeps records whose _importStatus is "error"
            // and deletes the rest, while true deletes every record with the import's UUID.
            final QueryFilter<JsonPointer> deleteQueryFilter = (deleteErrorRecords
                    ? QueryFilter.equalTo(JsonPointer.ptr("_importUUID"), importUUID)
                    : QueryFilter.and(QueryFilter.equalTo(JsonPointer.ptr("_importUUID"), importUUID),
                    QueryFilter.not(QueryFilter.equalTo(JsonPointer.ptr("_importStatus"), "error"))));
            deleteRepoRecords(context, JsonImporter.IMPORT_REPO_RESOURCE_PATH.concat(resourcePath), deleteQueryFilter);
            // Reads the import record again instead of reusing the first read, so the update
            // starts from the revision current after the deletion, which may have taken a long
            // time.
            updatePostCleanupImportRecord(context, importUUID, deleteErrorRecords,
                    getImportRecord(context, importUUID));
        } catch (Exception e) {
            logger.error("Failed to cleanup import records with UUID = {}", importUUID, e);
        }
    }

    private void deleteRepoRecords(Context context, ResourcePath repoPath, QueryFilter<JsonPointer> queryFilter)
            throws ResourceException {
        // Paths are collected by the result handler and deleted in the second callback. The list
        // is cleared after each batch, so it never holds more than the paths gathered since the
        // last batch.
        final List<ResourcePath> resourcePaths = new ArrayList<>(DELETE_QUERY_PAGE_SIZE);
        connectionFactory.pagedQuery(context,
                Requests.newQueryRequest(repoPath)
                        .addField("_id")
                        .setQueryFilter(queryFilter)
                        .setPageSize(DELETE_QUERY_PAGE_SIZE),
                resource -> {
                    // Only _id is fetched, and the child path is built from the repo path plus
                    // that id.
                    resourcePaths.add(repoPath.child(resource.getId()));
                    return true;
                },
                queryResponse -> {
                    for (ResourcePath resourcePath: resourcePaths) {
                        // Each record is deleted with its own synchronous request.
                        connectionFactory.getConnection()
                                .delete(context, Requests.newDeleteRequest(resourcePath));
                    }
                    resourcePaths.clear();
                });
    }

    // Cancellation path. It refuses imports that have already ended, claims the UUID in the
    // cancelled set, cancels and waits on the recon if one is linked, writes the record as ended
    // and cancelled, and then queues cleanup that keeps error records.
    void cancelImport(Context context, String importUUID) {
        try {
            ResourceResponse importRecordResponse = getImportRecord(context, importUUID);
            JsonValue importRecord = importRecordResponse.getContent();
            // A non-blank "end" means the import has already finished, so it is left untouched,
            // and the UUID is not added to the cancelled set.
            if (importRecord.isDefined("end") && !Strings.isBlank(importRecord.get("end").asString())) {
                logger.warn("Import cannot be cancelled (already finished) for UUID = {}", importUUID);
                return;
            }
            // add runs first. A repeated cancel therefore stops without reading the flag, while a
            // record already flagged "cancelled" still leaves its UUID in the set.
            if (!this.cancelledImportUUIDs.add(importUUID)
                    || importRecord.get("cancelled").defaultTo(false).asBoolean()) {
                // Record already cancelled, so return without more processing.
                logger.debug("Import record already cancelled for UUID = {}", importUUID);
                return;
            }

            JsonValue reconRecord = null;
            if (importRecord.isDefined("reconId") && !Strings.isBlank(importRecord.get("reconId").asString())) {
                String reconId = importRecord.get("reconId").asString();
                // The recon is cancelled before it is read, so getReconRecord waits for the
                // cancelled run to report "ended". A ForbiddenException from the cancel is only
                // logged inside cancelRecon.
                cancelRecon(context, reconId);
                reconRecord = getReconRecord(context, reconId).getContent();
            }

            // Passes true, so the record is written with cancelled true and the recon totals if a
            // recon was read.
            updateCompletedOrCancelledImportRecord(context, importUUID, true, importRecordResponse, reconRecord);

            // Clean up associated records asynchronously.
            this.executorService.submit(() -> {
                // Passes false, so error records are kept unless the record's "failure" count is
                // null.
                cleanupRepoRecords(
                        ContextUtil.createContextFrom(context.toJsonValue(),
                                this.getClass()
                                        .getClassLoader()),
                        importUUID, false);
            });
        } catch (Exception e) {
            logger.error("Failed to cancel import with UUID = {}", importUUID, e);
        }
    }

    // Writes the final state of a completed or cancelled import under an optimistic revision
    // check. A conflict leads to a pause, a fresh read and another attempt. After MAX_RETRY_COUNT
    // conflicts the loop ends without writing and without an error.
    private void updateCompletedOrCancelledImportRecord(Context context, String importUUID, boolean cancelled,
            ResourceResponse importRecordResponse, JsonValue reconRecord)
            throws ResourceException, InterruptedException {
        int retryCount = MAX_RETRY_COUNT;
        JsonValue importRecord = importRecordResponse.getContent();
        while (retryCount > 0) {
            try {
                // Checked again on every attempt, because a fresh read may show that another
                // writer has already set "end".
                if (importRecord.isDefined("end") && !Strings.isBlank(importRecord.get("end").asString())) {
                    logger.warn("Import record cannot be updated (already finished) for UUID = {}", importUUID);
                    return;
                }
                if (reconRecord != null) {
                    // Ambiguous situations are moved from the success count to the failure count.
                    // For example, SUCCESS 10, FAILURE 2 and AMBIGUOUS 3 give success 7 and
                    // failure 5. Any missing counter counts as 0.
                    int ambiguous = reconRecord.get(JsonPointer.ptr("/situationSummary/AMBIGUOUS"))
                            .defaultTo(0)
                            .asInteger();
                    int success = reconRecord.get(JsonPointer.ptr("/statusSummary/SUCCESS"))
                            .defaultTo(0)
                            .asInteger() - ambiguous;
                    int failure = reconRecord.get(JsonPointer.ptr("/statusSummary/FAILURE"))
                            .defaultTo(0)
                            .asInteger() + ambiguous;
                    int created = reconRecord.get(JsonPointer.ptr("/progress/target/created"))
                            .defaultTo(0)
                            .asInteger();
                    int unchanged = reconRecord.get(JsonPointer.ptr("/progress/target/unchanged"))
                            .defaultTo(0)
                            .asInteger();
                    int updated = reconRecord.get(JsonPointer.ptr("/progress/target/updated"))
                            .defaultTo(0)
                            .asInteger();
                    importRecord.put("success", success);
                    importRecord.put("failure", failure);
                    importRecord.put("created", created);
                    importRecord.put("unchanged", unchanged);
                    importRecord.put("updated", updated);
                }
                importRecord.put("cancelled", cancelled);
                importRecord.put("end", dateUtil.formatDateTimeUTC(new Date()));
                // Sends the revision from the latest read, so a changed record raises
                // PreconditionFailedException and leads to a retry.
                updateImportRecord(context, importUUID, importRecordResponse.getRevision(), importRecord);
                return;
            } catch (PreconditionFailedException e) {
                logger.debug("Retry update of import record for UUID = {}", importUUID, e);
                // Only the import record is read again; the same reconRecord totals are reapplied
                // on the next attempt.
                Thread.sleep(RETRY_SLEEP_MILLIS);
                importRecordResponse = getImportRecord(context, importUUID);
                importRecord = importRecordResponse.getContent();
                retryCount--;
            }
        }
    }

    // Updates the import record after cleanup, re-reading and retrying when the revision has changed.
    private void updatePostCleanupImportRecord(Context context, String importUUID, boolean deleteErrorRecords,
            ResourceResponse importRecordResponse) throws ResourceException, InterruptedException {
        // Same retry pattern as updateCompletedOrCancelledImportRecord. After MAX_RETRY_COUNT
        // conflicts the method returns without writing.
        int retryCount = MAX_RETRY_COUNT;
        JsonValue importRecord = importRecordResponse.getContent();
        while (retryCount > 0) {
            try {
                // tempRecords is reset to 0 and purgedTempRecords is set on every cleanup.
                // purgedErrorRecords is only ever set to true here, never to false.
                importRecord.put("tempRecords", 0);
                importRecord.put("purgedTempRecords", true);
                if (deleteErrorRecords) {
                    importRecord.put("purgedErrorRecords", true);
                }
                // Carries the revision of the latest read, so concurrent changes to the record are
                // detected rather than overwritten.
                updateImportRecord(context, importUUID, importRecordResponse.getRevision(), importRecord);
                return;
            } catch (PreconditionFailedException e) {
                logger.debug("Retry update of import record for UUID = {}", importUUID, e);
                Thread.sleep(RETRY_SLEEP_MILLIS);
                importRecordResponse = getImportRecord(context, importUUID);
                importRecord = importRecordResponse.getContent();
                retryCount--;
            }
        }
    }

    /**
     * Gets the UUIDs of imports that were cancelled and may be still in the process of cleaning up afterward.
     * @return the live set of cancelled import UUIDs
     */
    @Override
    public Set<String> getCancelledImportUUIDs() {
        // Returns the field itself rather than a copy, so callers see later additions and any
        // change they make affects this service's cancellation checks.
        return this.cancelledImportUUIDs;
    }

    private ResourceResponse getImportRecord(Context context, String importUUID) throws ResourceException {
        // Blocking read used by all background paths. A missing record or a repository error is
        // thrown as ResourceException to the caller's catch.
        return connectionFactory.getConnection()
                .read(context, Requests.newReadRequest(JsonImporter.IMPORT_REPO_RESOURCE_PATH, importUUID));
    }

    private void updateImportRecord(Context context, String importUUID, String rev,
            JsonValue importRecord) throws ResourceException {
        // Revision-checked update. A revision mismatch is thrown as PreconditionFailedException,
        // which the retry loops catch.
        connectionFactory.getConnection()
                .update(context, Requests.newUpdateRequest(JsonImporter.IMPORT_REPO_RESOURCE_PATH, importUUID,
                        importRecord).setRevision(rev));
    }

    private void cancelRecon(Context context, String reconId) throws ResourceException {
        try {
            // Asks the recon service to cancel the run. Only ForbiddenException is caught and
            // logged; any other ResourceException propagates to the caller.
            connectionFactory.getConnection().action(context,
                    Requests.newActionRequest("/recon", reconId, "cancel"));
        } catch (ForbiddenException e) {
            logger.warn("Recon cannot be cancelled for UUID = {}", reconId, e);
        }
    }

    private ResourceResponse getReconRecord(Context context, String reconId)
            throws ResourceException, InterruptedException {
        // Reads the recon once, then polls up to MAX_RETRY_COUNT more times with a pause before
        // each read until "ended" is non-blank. For example, a run that shows "ended" on the third
        // read costs two pauses. If it never ends in time, the last read is returned anyway.
        ResourceResponse resourceResponse = connectionFactory.getConnection()
                .read(context, Requests.newReadRequest("/recon", reconId));
        int retryCount = MAX_RETRY_COUNT;
        while (retryCount > 0) {
            JsonValue reconRecord = resourceResponse.getContent();
            if (reconRecord.isDefined("ended") && !Strings.isBlank(reconRecord.get("ended").asString())) {
                break;
            }
            Thread.sleep(RETRY_SLEEP_MILLIS);
            resourceResponse = connectionFactory.getConnection().read(context, Requests.newReadRequest("/recon",
                    reconId));
            retryCount--;
        }
        return resourceResponse;
    }
}
