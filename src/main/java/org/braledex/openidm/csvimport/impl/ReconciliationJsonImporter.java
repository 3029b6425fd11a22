/*
 * Drives one import through calls on the same UUID: begin, any number of add, then commit, or
 * abort in place of commit. Two maps keyed by import UUID carry state between the calls.
 * csvStateData is filled by callers through getCsvStateData and read first by begin, add and
 * commit. rowCounts is opened by begin and raised by each staged row. Commit and abort drop both
 * entries. A cancelled import is refused by add and skipped by commit, so it never reaches a
 * reconciliation.
 */
package org.braledex.openidm.csvimport.impl;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the rows of an upload by reconciliation. {@link #begin} writes the import record at
 * {@code repo/import/<uuid>}; {@link #add} stages each row at {@code repo/import/<resource collection>} with the
 * import's UUID and status ({@code pending}, or {@code error} with its {@code _importError} when a value that the
 * schema requires is missing); {@link #commit} makes the mapping {@code config/mapping/csvImport_<uuid>} from the
 * staged rows of the import to the collection, correlated on the unique properties, and starts its
 * reconciliation. Rows in error count as failures of the reconciliation; its {@code result} script completes the
 * import at {@code csv/metadata/<uuid>} and deletes the mapping.
 */
@Component(name = ReconciliationJsonImporter.NAME, configurationPolicy = ConfigurationPolicy.IGNORE,
        service = JsonImporter.class)
public class ReconciliationJsonImporter implements JsonImporter {

    static final String NAME = "org.braledex.openidm.csvimport.importer";
    private static final Logger logger = LoggerFactory.getLogger(ReconciliationJsonImporter.class);
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_ERROR = "error";
    /**
     * Parent of the mapping configurations; commit writes the import's mapping as a child named by
     * mappingName.
     */
    private static final ResourcePath MAPPING_CONFIG_PATH = ResourcePath.resourcePath("config/mapping");

    private final IDMConnectionFactory connectionFactory;
    private final SchemaService schemaService;
    private final CancelledImport cancelledImport;
    /**
     * Keyed by import UUID; entries are only read and removed here, so one must be put by a caller
     * before begin, add or commit, or state() fails.
     */
    private final ConcurrentMap<String, CsvStateData> csvStateData = new ConcurrentHashMap<>();
    /** The number of rows staged by each import under way. */
    private final Map<String, Integer> rowCounts = new ConcurrentHashMap<>();

    /**
     * Creates the importer.
     *
     * @param connectionFactory the internal router
     * @param schemaService the schemas of the resource collections
     * @param cancelledImport the imports cancelled
     */
    @Activate
    public ReconciliationJsonImporter(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            IDMConnectionFactory connectionFactory,
            @Reference SchemaService schemaService,
            @Reference CancelledImport cancelledImport) {
        this.connectionFactory = connectionFactory;
        this.schemaService = schemaService;
        this.cancelledImport = cancelledImport;
    }

    @Override
    public ConcurrentMap<String, CsvStateData> getCsvStateData() {
        // The live map itself is returned, so what a caller puts into it is what state() later
        // finds.
        return csvStateData;
    }

    @Override
    public void begin(Context context, String importUUID) throws ResourceException {
        // Looked up before anything is written, so an upload with no state fails without leaving a
        // record in the repository.
        final CsvStateData state = state(importUUID);
        // The end, reconId, success and failure fields start null and total and tempRecords start
        // at 0; commit later fills total, tempRecords and reconId.
        final JsonValue record = json(object(
                field("resourcePath", state.getResourcePath().toString()),
                field("filename", state.getFilename()),
                field("header", array((Object[]) state.getHeader())),
                field("uniqueProperties", state.getCorrelationFields()),
                field("start", DateUtil.getDateUtil().formatDateTimeUTC(new Date(state.getStartMillis()))),
                field("end", null),
                field("reconId", null),
                field("total", 0),
                field("success", null),
                field("failure", null),
                field("tempRecords", 0),
                field("cancelled", false),
                field("purgedTempRecords", false),
                field("purgedErrorRecords", false),
                field("importDeleted", false)));
        try (Connection connection = connectionFactory.getConnection()) {
            connection.create(context, Requests.newCreateRequest(IMPORT_REPO_RESOURCE_PATH, importUUID, record));
        }
        // Set only after the create succeeds, so a failed begin leaves no count; forget then
        // answers false and abort deletes nothing remotely.
        rowCounts.put(importUUID, 0);
    }

    @Override
    public void add(Context context, String importUUID, JsonValue newObject) throws ResourceException {
        // Runs before the cancellation check, so an unknown UUID gives an internal error rather
        // than a bad request.
        final CsvStateData state = state(importUUID);
        if (cancelledImport.getCancelledImportUUIDs().contains(importUUID)) {
            throw new BadRequestException("Import " + importUUID + " was cancelled");
        }
        final List<String> missing = new ArrayList<>();
        // With no schema for the collection nothing is missing and every row is pending. A
        // required field counts as missing when it is absent, null or the empty string: required
        // userName and mail with mail "" give "Missing required mail".
        schemaService.getSchema(state.getResourcePath()).ifPresent(schema -> schema.getRequiredFields().stream()
                .filter(required -> newObject.get(required).isNull()
                        || "".equals(newObject.get(required).getObject()))
                .forEach(missing::add));
        // The row is changed in place, so the caller's JsonValue also carries the UUID, status and
        // any error.
        newObject.put(IMPORT_UUID_FIELD, importUUID);
        newObject.put(IMPORT_STATUS_FIELD, missing.isEmpty() ? STATUS_PENDING : STATUS_ERROR);
        if (!missing.isEmpty()) {
            newObject.put(IMPORT_ERROR_FIELD, "Missing required " + String.join(", ", missing));
        }
        try (Connection connection = connectionFactory.getConnection()) {
            connection.create(context, Requests.newCreateRequest(
                    IMPORT_REPO_RESOURCE_PATH.concat(state.getResourcePath()), newObject));
        }
        // Counted only after the row is stored, error rows included. If begin never opened the
        // count, merge starts it at 1.
        rowCounts.merge(importUUID, 1, Integer::sum);
    }

    @Override
    public void commit(Context context, String importUUID) throws ResourceException {
        final CsvStateData state = state(importUUID);
        // Read before the cancellation check, since forget removes the count.
        final int rows = rowCounts.getOrDefault(importUUID, 0);
        if (cancelledImport.getCancelledImportUUIDs().contains(importUUID)) {
            // A cancelled import starts no reconciliation and its record is not updated; only the
            // in-memory state is dropped.
            forget(importUUID);
            return;
        }
        // The mapping, the record update and the reconciliation run as the internal client, not as
        // the caller.
        final Context internal = internalContext();
        try (Connection connection = connectionFactory.getConnection()) {
            final String mapping = mappingName(importUUID);
            connection.update(internal, Requests.newUpdateRequest(MAPPING_CONFIG_PATH.child(mapping),
                    mapping(mapping, importUUID, state)).setAdditionalParameter("waitForCompletion", "true"));
            // The reconciliation below names the mapping, so it may start only once the sync
            // service can read it.
            awaitMapping(connection, internal, mapping);
            final JsonValue record = connection.read(internal,
                    Requests.newReadRequest(IMPORT_REPO_RESOURCE_PATH, importUUID)).getContent();
            // total and tempRecords both take the number of rows staged by add; for example, 5
            // pending and 2 error rows give 7.
            record.put("total", rows);
            record.put("tempRecords", rows);
            final JsonValue recon = connection.action(internal,
                    Requests.newActionRequest(ResourcePath.resourcePath("recon"), "recon")
                            .setAdditionalParameter("mapping", mapping)).getJsonContent();
            // A reconciliation answer without an _id throws here, before the record is updated and
            // before forget, so the state is kept.
            record.put("reconId", recon.get("_id").required().asString());
            connection.update(internal, Requests.newUpdateRequest(IMPORT_REPO_RESOURCE_PATH, importUUID, record));
        }
        forget(importUUID);
    }

    /** Waits (up to ten seconds) until the sync service holds the mapping just configured. */
    private static void awaitMapping(Connection connection, Context context, String mapping)
            throws ResourceException {
        // Attempts run at i = 0 to 100 with a 100 ms sleep after each failed one, so at most 101
        // reads over about ten seconds. The last NotFoundException is rethrown. Any other
        // ResourceException leaves at once.
        for (int i = 0;; i++) {
            try {
                connection.read(context, Requests.newReadRequest(ResourcePath.resourcePath("sync/mappings"), mapping));
                return;
            } catch (NotFoundException e) {
                if (i == 100) {
                    throw e;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a server error.
                Thread.currentThread().interrupt();
                throw new InternalServerErrorException("Interrupted waiting for the mapping " + mapping, e);
            }
        }
    }

    /** Forgets the state of an upload; answers whether its import had begun. */
    private boolean forget(String importUUID) {
        csvStateData.remove(importUUID);
        // Only begin puts a count, so a non-null removal means begin succeeded and a record exists
        // to delete.
        return rowCounts.remove(importUUID) != null;
    }

    @Override
    public void abort(Context context, String importUUID) {
        // An upload that never began has nothing remote to remove.
        if (!forget(importUUID)) {
            return;
        }
        try (Connection connection = connectionFactory.getConnection()) {
            // A failed delete is only logged, so abort never throws.
            connection.delete(internalContext(),
                    Requests.newDeleteRequest(ResourcePath.resourcePath("csv/metadata"), importUUID));
        } catch (ResourceException e) {
            logger.warn("Failed to delete the aborted import {}", importUUID, e);
        }
    }

    /** A context for the importer's own work: the internal client, with a transaction of its own. */
    private static Context internalContext() {
        // Each call gets a fresh TransactionId.
        return new TransactionIdContext(ContextUtil.createInternalContext(), new TransactionId());
    }

    private CsvStateData state(String importUUID) throws ResourceException {
        final CsvStateData state = csvStateData.get(importUUID);
        if (state == null) {
            throw new InternalServerErrorException("Import " + importUUID + " has not begun");
        }
        return state;
    }

    /** The name of the mapping of an import. */
    static String mappingName(String importUUID) {
        // Hyphens become underscores: "a1b2-c3" gives "csvImport_a1b2_c3".
        return "csvImport_" + importUUID.replace('-', '_');
    }

    /**
     * The mapping of an import: the staged rows of the import, correlated to the collection by the unique
     * properties; rows in error fail, the others are created or update the resource they correlate to.
     */
    private static JsonValue mapping(String name, String importUUID, CsvStateData state) {
        // Each header column is copied to the target property of the same name, unchanged.
        final List<Object> properties = new ArrayList<>();
        for (String column : state.getHeader()) {
            properties.add(object(field("source", column), field("target", column)));
        }
        final List<Object> policies = new ArrayList<>();
        // ABSENT and MISSING create, FOUND and CONFIRMED update, AMBIGUOUS and SOURCE_IGNORED
        // raise an exception, and the rest are ignored. Rows that validSource rejects end as
        // exceptions, so error rows count as failures.
        for (String[] policy : new String[][] {{"ABSENT", "CREATE"}, {"FOUND", "UPDATE"}, {"CONFIRMED", "UPDATE"},
                {"AMBIGUOUS", "EXCEPTION"}, {"SOURCE_IGNORED", "EXCEPTION"}, {"MISSING", "CREATE"},
                {"UNQUALIFIED", "IGNORE"}, {"UNASSIGNED", "IGNORE"}, {"SOURCE_MISSING", "IGNORE"},
                {"TARGET_IGNORED", "IGNORE"}, {"LINK_ONLY", "IGNORE"}, {"ALL_GONE", "IGNORE"}}) {
            policies.add(object(field("situation", policy[0]), field("action", policy[1])));
        }
        // The sourceQuery keeps only this import's staged rows. runTargetPhase false leaves target
        // resources absent from the file untouched. allowEmptySourceSet lets an import with no
        // rows still run and reach its result script.
        return json(object(
                field("name", name),
                field("source", IMPORT_REPO_RESOURCE_PATH.concat(state.getResourcePath()).toString()),
                field("target", state.getResourcePath().toString()),
                field("sourceQuery", object(field("_queryFilter", IMPORT_UUID_FIELD + " eq \"" + importUUID + "\""))),
                field("runTargetPhase", false),
                field("allowEmptySourceSet", true),
                field("correlationQuery", object(field("expressionTree",
                        object(field("all", new ArrayList<>(state.getCorrelationFields())))))),
                field("validSource", script("source." + IMPORT_STATUS_FIELD + " !== '" + STATUS_ERROR + "'")),
                field("properties", properties),
                field("policies", policies),
                field("result", script("openidm.action('csv/metadata/" + importUUID + "', 'complete', {});"
                        + " openidm.delete('config/mapping/" + name + "', null);"))));
    }

    /**
     * Wraps JavaScript source in the script object that the mapping's validSource and result
     * fields take.
     */
    private static Map<String, Object> script(String source) {
        return object(field("type", "text/javascript"), field("source", source));
    }
}
