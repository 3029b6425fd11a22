package org.braledex.openidm.csvimport.impl;

import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.servlet.resources.ExportHandler;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

/**
 * The CSV template of a resource collection, {@code GET /export/csv/<resourceCollection>}: a CSV header of the
 * fields of the collection's schema that a CSV import fills (all but relationships and virtual properties).
 */
@Component(name = CsvTemplateService.NAME, configurationPolicy = ConfigurationPolicy.IGNORE,
        service = ExportHandler.class)
public class CsvTemplateService implements ExportHandler {

    static final String NAME = "org.braledex.openidm.export.csv";

    private final SchemaService schemaService;

    /** The template of each export under way, and how much of it was read, by export UUID. */
    private final Map<String, Template> templates = new ConcurrentHashMap<>();

    /**
     * Creates the handler.
     *
     * @param schemaService the schemas of the resource collections
     */
    @Activate
    public CsvTemplateService(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    /**
     * Returns the fields of a schema that a CSV import fills.
     *
     * @param schema the schema
     * @return the fields, in schema order
     */
    static Stream<SchemaField> schemaFieldStream(Schema schema) {
        // The upload handler maps CSV columns through this same filter, so a template header and
        // the columns an upload keeps stay in step.
        return schema.getFields().values().stream()
                .filter(field -> !field.isRelationship() && !field.definesVirtualPropertyQueryConfig());
    }

    /**
     * Returns a field's CSV column name: its pointer without the leading slash.
     *
     * @param field the field
     * @return the column name
     */
    static String removeLeadingSlash(SchemaField field) {
        // Expects a pointer string that starts with a slash: "/userName" gives "userName", and a
        // nested "/address/city" gives "address/city".
        return field.getPointer().toString().substring(1);
    }

    @Override
    public String getRouteSubPath() {
        return CsvUploadHandler.ROUTE_SUB_PATH;
    }

    @Override
    public String getContentType() {
        return "text/csv; charset=utf-8";
    }

    @Override
    public String getFilename(Context ctx, String exportUUID) throws ResourceException {
        // Each slash becomes an underscore, so a path that prints as managed/user gives
        // managed_user.csv. This throws once the export has completed or been aborted, since the
        // template is removed then.
        return template(exportUUID).resourcePath.toString().replace('/', '_') + ".csv";
    }

    @Override
    public void onBegin(Context ctx, String exportUUID, URI requestUri) throws ResourceException {
        // The trailing slash lets a path that ends at the sub-path, such as "/export/csv", still
        // contain "/csv/" and leave an empty collection. For "/export/csv/managed/user" the
        // substring starts at the slash after "/csv", giving "/managed/user/".
        final String path = requestUri.getPath() + "/";
        final ResourcePath resourcePath = ResourcePath.resourcePath(
                path.substring(path.indexOf(getRouteSubPath() + "/") + getRouteSubPath().length()));
        if (resourcePath.isEmpty()) {
            throw new BadRequestException("Resource collection is missing");
        }
        final Schema schema = schemaService.getSchema(resourcePath)
                .orElseThrow(() -> new BadRequestException("Schema does not exist for the requested resource"));
        final StringWriter header = new StringWriter();
        final CsvWriter writer = new CsvWriter(header, new CsvWriterSettings());
        writer.writeHeaders(schemaFieldStream(schema).map(CsvTemplateService::removeLeadingSlash)
                .toArray(String[]::new));
        // Closing flushes the writer, so the StringWriter holds the whole header before it is read
        // below.
        writer.close();
        // Encoded as UTF-8 to match the charset declared in getContentType. A second begin with
        // the same UUID replaces the earlier template.
        templates.put(exportUUID, new Template(resourcePath, header.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public int onRead(Context ctx, String exportUUID, byte[] buffer) throws ResourceException {
        final Template template = template(exportUUID);
        // Copies at most one buffer of the remaining bytes. A 100-byte header read with a 64-byte
        // buffer gives 64, then 36, then READ_COMPLETE. A zero-length buffer also gives a length
        // of 0 and ends the export.
        final int length = Math.min(buffer.length, template.content.length - template.read);
        if (length <= 0) {
            // Once the entry is removed on completion, any later call with this UUID fails in
            // template().
            templates.remove(exportUUID);
            return READ_COMPLETE;
        }
        System.arraycopy(template.content, template.read, buffer, 0, length);
        template.read += length;
        return length;
    }

    @Override
    public void onAbort(Context ctx, String exportUUID) {
        templates.remove(exportUUID);
    }

    private Template template(String exportUUID) throws ResourceException {
        final Template template = templates.get(exportUUID);
        if (template == null) {
            throw new InternalServerErrorException("Export " + exportUUID + " has not begun");
        }
        return template;
    }

    /** A template being exported. */
    private static final class Template {
        private final ResourcePath resourcePath;
        private final byte[] content;
        /**
         * Bytes already copied out; it stays between 0 and content.length.
         */
        private int read;

        private Template(ResourcePath resourcePath, byte[] content) {
            this.resourcePath = resourcePath;
            this.content = content;
        }
    }
}
