package org.braledex.openidm.servlet.resources;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * Receives the files of a multipart upload, {@code POST /upload<route sub path>/...}: for each file,
 * {@link #onBegin}, then {@link #onData} with its content as the {@link OnDataPolicy} says, then {@link #onEnd};
 * {@link #onAbort} instead of the rest when the upload fails.
 */
public interface UploadHandler {

    /** How the content of a file is handed to {@link #onData}. */
    enum OnDataPolicy {
        /** One line at a time, without its line terminator; empty lines are skipped. */
        NEWLINE
    }

    /**
     * Returns the sub path of the handler, starting with a slash, such as {@code /csv}.
     *
     * @return the sub path
     */
    String getRouteSubPath();

    /**
     * Returns how the content of a file is handed to {@link #onData}.
     *
     * @return the policy
     */
    OnDataPolicy getOnDataPolicy();

    /**
     * Tells whether the handler takes files of a content type.
     *
     * @param contentType the content type of the file part
     * @return whether it is supported
     */
    boolean isSupportedContentType(String contentType);

    /**
     * Begins a file.
     *
     * @param context the request context
     * @param uuid the file's upload UUID
     * @param contentType the file's content type
     * @param name the form field name
     * @param filename the file's name
     * @param requestURI the request's URI, with its query
     * @throws ResourceException if the file cannot be taken
     */
    void onBegin(Context context, String uuid, String contentType, String name, String filename, URI requestURI)
            throws ResourceException;

    /**
     * Takes content of the file.
     *
     * @param context the request context
     * @param uuid the file's upload UUID
     * @param buffer the content
     * @param length the length of the content in the buffer
     * @param charset the content's character set
     * @throws ResourceException if the content cannot be taken
     */
    void onData(Context context, String uuid, byte[] buffer, int length, Charset charset) throws ResourceException;

    /**
     * Ends a file.
     *
     * @param context the request context
     * @param uuid the file's upload UUID
     * @param contentType the file's content type
     * @param name the form field name
     * @param filename the file's name
     * @param requestURI the request's URI, with its query
     * @throws ResourceException if the file cannot be completed
     */
    void onEnd(Context context, String uuid, String contentType, String name, String filename, URI requestURI)
            throws ResourceException;

    /**
     * Abandons a file. Never throws.
     *
     * @param context the request context
     * @param uuid the file's upload UUID
     */
    void onAbort(Context context, String uuid);

    /**
     * Builds the pattern that finds any of the content types in a content type header (case-insensitive).
     *
     * @param types the content types
     * @return the pattern
     */
    static Pattern buildSupportedContentTypePattern(String... types) {
        // Alternatives are joined with a bar, with none before the first.
        final StringBuilder pattern = new StringBuilder();
        for (String type : types) {
            // Each type is quoted so characters such as dots and plus signs match literally, as in
            // application/vnd.ms-excel.
            pattern.append(pattern.length() == 0 ? "" : "|").append(Pattern.quote(type));
        }
        // For types text/csv and application/json this gives
        // ^(\Qtext/csv\E|\Qapplication/json\E)(;|$), which matches text/csv, TEXT/CSV and
        // text/csv; charset=UTF-8, but not text/csvx or text/csv with a space before the
        // semicolon. With no types it matches only an empty header or one starting with a
        // semicolon.
        return Pattern.compile("^(" + pattern + ")(;|$)", Pattern.CASE_INSENSITIVE);
    }
}
