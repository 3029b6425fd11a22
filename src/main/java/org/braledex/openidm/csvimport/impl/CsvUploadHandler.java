/*
 * Accepts CSV uploads streamed line by line and turns each row into a JSON object for a bulk
 * import into one resource collection. onBegin finds the target collection from the request path,
 * loads its schema, validates the uniqueProperty query parameter against that schema, and stores
 * per-upload state under the upload UUID in a map obtained from the importer. onData must receive
 * the header line first: it keeps only schema columns, registers type conversions on that upload's
 * parser, and begins the import. Each later line becomes one object added to the batch. onEnd
 * commits the batch, onAbort aborts it, and mutate adds the upload endpoint to the API
 * description.
 */
package org.braledex.openidm.csvimport.impl;

import com.univocity.parsers.common.DataProcessingException;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.conversions.Conversions;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.UUIDProperty;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.servlet.api.OpenAPIMutator;
import org.braledex.openidm.servlet.resources.UploadHandler;
import org.braledex.services.context.Context;
import org.braledex.util.Strings;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UploadHandler} which handles CSV files by invoking {@link JsonImporter}
 */
@Component(name = CsvUploadHandler.NAME, configurationPolicy = ConfigurationPolicy.IGNORE)
public class CsvUploadHandler implements UploadHandler, OpenAPIMutator {

    /**
     * Component name configured in the service
     */
    static final String NAME = "org.braledex.openidm.upload.csv";

    private static final Logger logger = LoggerFactory.getLogger(CsvUploadHandler.class);

    /**
     * Route sub-path
     */
    static final String ROUTE_SUB_PATH = "/csv";

    /**
     * Query parameter used to indicate which pre-defined schema fields are to be used as unique
     * properties to correlate each CSV row with possible existing resource records.
     */
    static final String UNIQUE_PROPERTY_QUERY_PARAM = "uniqueProperty";

    private static final String SCHEMA_NOT_FOUND_MESSAGE = "Schema does not exist for the requested resource";

    private static final String RESOURCE_COLLECTION_MISSING_MESSAGE = "Resource collection is missing";

    private static final String UNIQUE_PROPERTY_QUERY_PARAM_MISSING_MESSAGE = UNIQUE_PROPERTY_QUERY_PARAM
            + " query param is missing";

    private static final String UNIQUE_PROPERTY_QUERY_PARAM_INVALID_MESSAGE = UNIQUE_PROPERTY_QUERY_PARAM
            + " query param is invalid";

    /**
     * isSupportedContentType tests a content type against this pattern with find() rather than
     * matches().
     */
    private static final Pattern supportedContentTypesPattern = UploadHandler.buildSupportedContentTypePattern(
            "application/octet-stream",
            "text/plain",
            "application/csv",
            "text/csv",
            "application/x-csv",
            "text/x-csv",
            "application/vnd.ms-excel");

    /**
     * Schema Service used for CSV bulk upload
     */
    private final SchemaService schemaService;

    /**
     * JSONImporter used for CSV bulk upload
     */
    private final JsonImporter importer;

    /**
     * State data for CSV bulk upload indexed by UUID
     */
    final ConcurrentMap<String, CsvStateData> csvState;

    /**
     * Constructor used by OSGi Framework
     *
     * @param schemaService Schema Service used for CSV bulk upload
     * @param importer JSONImporter used for CSV bulk upload
     */
    @Activate
    public CsvUploadHandler(@Reference final SchemaService schemaService, @Reference final JsonImporter importer) {
        this.schemaService = schemaService;
        this.importer = importer;
        // The state map comes from the importer; onBegin adds an entry to it for each upload UUID,
        // and onData reads that entry back for every line.
        this.csvState = importer.getCsvStateData();
    }

    @Override
    public String getRouteSubPath() {
        // onBegin also uses this sub-path to find where the resource name begins in the request
        // path.
        return ROUTE_SUB_PATH;
    }

    @Override
    public OnDataPolicy getOnDataPolicy() {
        // onData parses each buffer it receives as a single CSV line.
        return OnDataPolicy.NEWLINE;
    }

    @Override
    public boolean isSupportedContentType(final String contentType) {
        return supportedContentTypesPattern.matcher(contentType).find();
    }

    @Override
    public void onBegin(final Context context, final String uuid, final String contentType, final String name,
            final String filename, final URI requestURI) throws ResourceException {
        // A UUID that is already present is rejected, so the state of an upload in progress is
        // never replaced.
        if (csvState.containsKey(uuid)) {
            throw new InternalServerErrorException("UUID already exists");
        }
        final long now = System.currentTimeMillis();
        // The resource name is everything after the first "/csv" in the path; for example,
        // "/openidm/upload/csv/managed/user" gives "/managed/user".
        String resourceName = requestURI.getPath()
                .substring(requestURI.getPath().indexOf(ROUTE_SUB_PATH) + ROUTE_SUB_PATH.length());
        // A path ending in "/csv" or "/csv/" names no collection.
        if (resourceName.isEmpty() || "/".equals(resourceName)) {
            throw new BadRequestException(RESOURCE_COLLECTION_MISSING_MESSAGE);
        }
        ResourcePath resourcePath = ResourcePath.resourcePath(resourceName);
        Schema schema = schemaService.getSchema(resourcePath)
                .orElseThrow(() -> new BadRequestException(SCHEMA_NOT_FOUND_MESSAGE));
        // Validation finishes before any state is stored, so a rejected request leaves no entry
        // under its UUID.
        List<String> correlationFields = parseUniqueProperties(requestURI, schema);
        // Each upload gets its own parser, because onData registers column conversions on that
        // parser's record metadata.
        csvState.put(uuid, new CsvStateData(context, uuid, filename, now, new CsvParser(new CsvParserSettings()),
                resourcePath, correlationFields));
    }

    @Override
    public void onData(final Context context, final String uuid, final byte[] buffer, final int length,
            final Charset charset) throws ResourceException {
        // The first line received is the CSV header; every later line is a record.
        if (!csvState.containsKey(uuid)) {
            throw new InternalServerErrorException("File information does not exist");
        }
        final CsvStateData stateData = csvState.get(uuid);
        // Only the first length bytes are decoded, using the charset the caller supplies.
        String line = new String(buffer, 0, length, charset);
        // While no header has been stored, the line is treated as the header.
        if (stateData.getHeader() == null || stateData.getHeader().length == 0) {
            // The schema is looked up again here; if it is absent, both maps are empty, so the
            // required-field check passes, every column is dropped, and the "at least one schema
            // column" error follows.
            Optional<Schema> schema = schemaService.getSchema(stateData.getResourcePath());
            List<String> requiredFields = schema.map(Schema::getRequiredFields).orElse(Collections.emptyList());
            // Keys go through removeLeadingSlash so they can be compared with header column names;
            // Collectors.toMap throws if two fields produce the same key.
            Map<String, SchemaField.SchemaFieldType> schemaFields = schema.map(CsvTemplateService::schemaFieldStream)
                    .map(stream -> stream
                            .collect(Collectors.toMap(CsvTemplateService::removeLeadingSlash, SchemaField::getType)))
                    .orElse(Collections.emptyMap());
            String[] header = stateData.getCsvParser().parseLine(line);
            if (header == null || header.length == 0) {
                throw new BadRequestException("Expected first row of CSV to be a valid header");
            }
            // Required fields are checked against the full parsed header, before columns unknown
            // to the schema are dropped.
            checkRequiredFields(requiredFields, header);
            List<String> schemaHeaders = new ArrayList<>();
            // For example, header "userName,foo,active" with schema fields userName and active
            // stores [userName, active], and foo is only logged.
            for (String column : header) {
                if (!schemaFields.containsKey(column)) {
                    logger.debug("CSV column header {} does not map to {} schema", column,
                            stateData.getResourcePath());
                } else {
                    schemaHeaders.add(column);
                    configureRecordMetaData(stateData, schemaFields, column);
                }
            }
            if (schemaHeaders.isEmpty()) {
                throw new BadRequestException("Expected first row of CSV to contain at least one schema column");
            }
            // A non-empty stored header also sends every later line of this upload to the record
            // branch.
            stateData.setHeader(schemaHeaders.toArray(new String[0]));
            // The stored schema map is cut down to the same columns as the stored header.
            stateData.setSchemaFields(ignoreSchemaFieldsNotIncludedInCsvHeader(schemaFields, schemaHeaders));
            // The import begins only after the header passes every check, so a rejected header
            // never starts an import.
            importer.begin(context, uuid);
        } else {
            // Convert CSV row to JSON object and add it to the import batch
            final Record record = stateData.getCsvParser().parseRecord(line);
            Map<String, Object> recordMap;
            try {
                // Cell values for the stored header columns are read with the conversions
                // registered for them; a bad boolean or number surfaces as one of these exceptions
                // and becomes a 400.
                recordMap = record.toFieldObjectMap(stateData.getHeader());
            } catch (DataProcessingException | NumberFormatException e) {
                throw new BadRequestException("Cannot parse field", e);
            }
            final JsonValue newObject = JsonValue.json(JsonValue.object());
            for (final String field : recordMap.keySet()) {
                // Each column becomes a property of a fresh JSON object through a pointer built
                // from its name.
                newObject.putPermissive(JsonPointer.ptr(field), recordMap.get(field));
            }
            importer.add(context, uuid, newObject);
        }
    }

    /**
     * Commits the batch begun when the header was accepted; the content type, names and URI are
     * not used here.
     */
    @Override
    public void onEnd(final Context context, final String uuid, final String contentType, final String name,
            final String filename, final URI requestURI) throws ResourceException {
        // Commit the import batch
        importer.commit(context, uuid);
    }

    @Override
    public void onAbort(final Context context, final String uuid) {
        importer.abort(context, uuid);
    }

    /**
     * Names must match exactly and are case-sensitive; only the first missing required field is
     * reported.
     */
    private void checkRequiredFields(List<String> requiredFields, String[] header) throws BadRequestException {
        List<String> headerEntries = Arrays.asList(header);
        for (String field : requiredFields) {
            if (!headerEntries.contains(field)) {
                throw new BadRequestException("CSV is missing required header column: " + field);
            }
        }
    }

    /**
     * Keeps only the schema entries whose key is one of the kept header columns.
     */
    private Map<String, SchemaField.SchemaFieldType> ignoreSchemaFieldsNotIncludedInCsvHeader(
            Map<String, SchemaField.SchemaFieldType> schemaFieldMap, List<String> header) {
        return schemaFieldMap.entrySet()
                .stream()
                .filter(entry -> header.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void configureRecordMetaData(CsvStateData stateData, Map<String, SchemaField.SchemaFieldType> schemaFields,
            String column) {
        // Registers value conversions for the column according to its schema type
        SchemaField.SchemaFieldType type = schemaFields.get(column);
        // A boolean cell is trimmed and converted using "true" and "false", with false as the
        // default.
        if (type.equals(SchemaField.SchemaFieldType.BOOLEAN)) {
            stateData.getCsvParser()
                    .getRecordMetadata()
                    .convertFields(Conversions.trim(),
                            Conversions.toBoolean(false, "false", "true", "false"))
                    .set(column);
        } else if (type.equals(SchemaField.SchemaFieldType.NUMBER)) {
            // A number cell is trimmed and converted to a double; a non-numeric cell fails when
            // its record is read in onData.
            stateData.getCsvParser()
                    .getRecordMetadata()
                    .convertFields(Conversions.trim(), Conversions.toDouble())
                    .set(column);
        } else if (type.equals(SchemaField.SchemaFieldType.STRING)) {
            // A string cell is trimmed, and the literal text "null" becomes null; columns of any
            // other type get no conversion.
            stateData.getCsvParser()
                    .getRecordMetadata()
                    .convertFields(Conversions.trim(), Conversions.toNull("null"))
                    .set(column);
        }
    }

    private List<String> parseUniqueProperties(URI requestURI, Schema schema) throws BadRequestException {
        Set<String> props = new HashSet<>();
        if (!Strings.isBlank(requestURI.getQuery())) {
            // Query pairs are split on "&" and "="; a pair that does not split into exactly two
            // parts, such as "a=b=c", is skipped.
            for (String param : requestURI.getQuery().split("&")) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2 && !Strings.isBlank(keyValue[1])
                        && UNIQUE_PROPERTY_QUERY_PARAM.equalsIgnoreCase(keyValue[0])) {
                    // The first uniqueProperty pair with a non-blank value is used, with its name
                    // matched case-insensitively; for example, "uniqueProperty=userName,mail"
                    // yields {userName, mail}. Any later uniqueProperty pairs are ignored.
                    props.addAll(Arrays.asList(keyValue[1].split(",")));
                    break;
                }
            }
        }
        // Absent, blank or malformed parameters all leave the set empty and get the "missing"
        // error.
        if (props.isEmpty()) {
            throw new BadRequestException(UNIQUE_PROPERTY_QUERY_PARAM_MISSING_MESSAGE);
        }

        // Every requested name must be a schema field; "userName,bogus" gives an intersection of
        // size 1 against 2 requested names, so the request is rejected as invalid.
        Set<String> intersection = schema.getFields()
                .values()
                .stream()
                .map(CsvTemplateService::removeLeadingSlash)
                .filter(props::contains)
                .collect(Collectors.toSet());
        if (intersection.size() != props.size()) {
            throw new BadRequestException(UNIQUE_PROPERTY_QUERY_PARAM_INVALID_MESSAGE);
        }

        // Duplicates are collapsed, and the list follows HashSet iteration order rather than the
        // order given in the query.
        return Collections.unmodifiableList(new ArrayList<>(props));
    }

    @Override
    public void mutate(final Swagger descriptor) {
        final Path path = new Path();
        // Describes the upload route for the API document; the collection is the last path
        // segment.
        descriptor.getPaths().put("/upload/csv/{resourceCollection}", path);
        path.addParameter(
                new PathParameter().name("resourceCollection")
                        .type("string")
                        .example("managed/user")
                        .description("Schema resource path"));
        path.addParameter(
                new QueryParameter().name(UNIQUE_PROPERTY_QUERY_PARAM)
                        .type("string")
                        .example("userName")
                        .required(true)
                        .description("Comma-separated property names which correlate CSV rows to unique records."));
        path.addParameter(new HeaderParameter().name("Accept-API-Version")
                .type("string")
                .required(true)
                ._enum(Collections.singletonList("resource=1.0")));
        // The request body is a multipart form carrying the CSV files.
        path.addParameter(new FormParameter().name("multipart-form")
                .type("file")
                .required(true)
                .description("One or more CSV files to upload."));

        // The same ID names the success schema both in the 200 response reference and in the
        // definition added below.
        final String successDefinitionID = "urn:jsonschema:org:braledex:upload:csv:success";

        path.setPost(new Operation().summary("Upload: Bulk Import CSV")
                .operationId("_upload_csv_resourceCollection_1.0_post")
                .description(
                        "Upload a CSV file for Bulk Import. The CSV must contain the template header row for the specified resource collection (e.g., `managed/user`).")
                .tag("CSV Import v1.0")
                .vendorExtensions(Collections.singletonMap("x-resourceVersion", "1.0"))
                .produces("application/json; charset=utf-8")
                .consumes("multipart/form-data")
                .response(200,
                        new Response().description("Success").schema(new RefProperty("#/definitions/" + successDefinitionID)))
                .response(400, new Response().description("Invalid request or CSV file structure")));

        // Describes the success body as an object holding an array of import UUIDs, one for each
        // uploaded file.
        final ModelImpl successModel = new ModelImpl()
                .type("object")
                .description("Array of Import UUIDs for each uploaded CSV file.")
                .property("importUUIDs", new ArrayProperty().items(new UUIDProperty()));
        successModel.setTitle("Upload Success");
        descriptor.addDefinition(successDefinitionID, successModel);
    }
}
