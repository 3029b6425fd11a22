package org.braledex.openidm.servlet.resources;

import java.net.URI;

import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * A ExportHandler asynchronously reads data, streaming it into a provided buffer.
 *
 * <p>Typical flow is as follows:
 * <ul>
 *     <li>At start of export: {@link #onBegin}, followed by {@link #getFilename} and {@link #getContentType}
 *     <li>For each response write that is ready: {@link #onRead} (with {@link #READ_LATER} or a positive number of
 *         bytes read) followed by write to response output stream. If {@link #READ_LATER} is returned,
 *         the thread should sleep for one tenth of a second, then repeat.
 *     <li>At end of export: {@link #onRead} with {@link #READ_COMPLETE} (and no write to response output stream
 *         required)
 *     </li>
 * </ul>
 *
 * <p>Errors during handler operation are surfaced synchronously (i.e. as an exception), so the implementation should
 * perform all resource and exception cleanup during {@link #onRead}, {@link #onBegin} or {@link #onAbort}.
 *
 * <p>Note that it is possible for onBegin() to be followed later by onAbort() without an intervening onRead() call.
 */
public interface ExportHandler {

    /** Response value to {@link #onRead} indicating to read again later. */
    int READ_LATER = 0;

    /** Response value to {@link #onRead} indicating no more data to be read. */
    int READ_COMPLETE = -1;

    /**
     * Returns suburi for this handler, starting with a slash.
     *
     * <p>For example: if the servlet is mounted at URI "/openidm/export/" and the returned suburi was
     * "/deployment", then it would be available (and unique from other handlers) at
     * "/openidm/export/deployment". Implementation should not implement a request router (it'll be
     * done for you), simply this logic to confirm the request route is matched by the suburi.
     */
    String getRouteSubPath();

    /**
     * Returns the content type of the response.
     *
     * @return The content type.
     */
    String getContentType();

    /**
     * Returns the suggested filename for the response.
     *
     * @param ctx Non null.
     * @param exportUUID The export UUID.
     * @return The suggested filename.
     * @throws ResourceException An appropriate ResourceException.
     */
    String getFilename(Context ctx, String exportUUID)
            throws ResourceException;

    /**
     * Handles the beginning of export operation.
     *
     * @param ctx Non null.
     * @param exportUUID The export UUID.
     * @param requestUri Non null.
     * @throws ResourceException An appropriate ResourceException.
     */
    void onBegin(Context ctx, String exportUUID, URI requestUri) throws ResourceException;

    /**
     * Read up to {@code buffer.length} bytes into {@code buffer}.
     *
     * <p>A result of {@code 0} ({@link #READ_LATER}) indicates that no bytes were written because no data is
     * available yet. A result of {@code -1} ({@link #READ_COMPLETE}) indicates end of export.
     *
     * @param ctx Non null.
     * @param exportUUID The export UUID.
     * @param buffer Non null. Byte array suitable for short-lived both read and write.
     * @return The number of bytes read. Will be {@code 0} if no bytes were read, or {@code -1} if end of document
     *         was reached.
     * @throws ResourceException An appropriate ResourceException.
     */
    int onRead(Context ctx, String exportUUID, byte[] buffer) throws ResourceException;

    /**
     * Handles the abort of the export operation.
     *
     * <p>This method will be called whenever the export operation does not complete as expected (due to truncation
     * because of HTTP timeout, error during processing, etc.). It may also be called when export operation is
     * complete, and the implementation has the option to ignore it.
     *
     * <p>Implementation must <em>not</em> throw any runtime exception or propagate exceptions
     * upstream.
     *
     * @param ctx The associated request context.
     * @param exportUUID The export UUID.
     */
    void onAbort(Context ctx, String exportUUID);
}
