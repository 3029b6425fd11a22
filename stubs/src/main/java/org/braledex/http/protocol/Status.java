// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP response status: a code and its reason phrase.
 */
public final class Status {

    private static final Map<Integer, Status> KNOWN = new ConcurrentHashMap<>();

    public static final Status UNAUTHORIZED = known(401, "Unauthorized");
    public static final Status INTERNAL_SERVER_ERROR = known(500, "Internal Server Error");
    public static final Status BAD_GATEWAY = known(502, "Bad Gateway");
    public static final Status GATEWAY_TIMEOUT = known(504, "Gateway Timeout");

    static {
        // the other common codes, so that valueOf gives them their reason phrase
        known(100, "Continue");
        known(200, "OK");
        known(201, "Created");
        known(202, "Accepted");
        known(204, "No Content");
        known(301, "Moved Permanently");
        known(302, "Found");
        known(303, "See Other");
        known(304, "Not Modified");
        known(307, "Temporary Redirect");
        known(400, "Bad Request");
        known(403, "Forbidden");
        known(404, "Not Found");
        known(405, "Method Not Allowed");
        known(406, "Not Acceptable");
        known(408, "Request Timeout");
        known(409, "Conflict");
        known(410, "Gone");
        known(411, "Length Required");
        known(412, "Precondition Failed");
        known(413, "Payload Too Large");
        known(415, "Unsupported Media Type");
        known(428, "Precondition Required");
        known(429, "Too Many Requests");
        known(501, "Not Implemented");
        known(503, "Service Unavailable");
    }

    private final int code;
    private final String reasonPhrase;

    private Status(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    private static Status known(int code, String reason) {
        final Status status = new Status(code, reason);
        KNOWN.put(code, status);
        return status;
    }

    /**
     * Returns the status of a code; unknown codes get a generic reason phrase.
     *
     * @param code the status code
     * @return the status
     */
    public static Status valueOf(int code) {
        final Status status = KNOWN.get(code);
        return status != null ? status : new Status(code, "Unknown");
    }

    public int getCode() {
        return code;
    }

    /** @return whether the code is a 2xx one */
    public boolean isSuccessful() {
        return code / 100 == 2;
    }

    @Override
    public String toString() {
        return "[Status: " + code + " " + reasonPhrase + "]";
    }
}
