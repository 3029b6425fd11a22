package org.braledex.openidm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for files and streams.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is not closed.
     *
     * @param stream the stream
     * @return its content
     * @throws IOException if reading fails
     */
    public static String readStream(InputStream stream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.transferTo(out);
        // Decoding after all bytes are read keeps multi-byte characters whole; malformed bytes
        // become replacement characters instead of failing.
        return out.toString(StandardCharsets.UTF_8);
    }
}
