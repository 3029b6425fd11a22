// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP response status: a code and its reason phrase.
 */
public final class Status {

    /** The class of a status, from its first digit. */
    public enum Family {
        INFORMATIONAL, SUCCESSFUL, REDIRECTION, CLIENT_ERROR, SERVER_ERROR, UNKNOWN
    }

    private static final Map<Integer, Status> KNOWN = new ConcurrentHashMap<>();

    public static final Status CONTINUE = known(100, "Continue");
    public static final Status OK = known(200, "OK");
    public static final Status CREATED = known(201, "Created");
    public static final Status ACCEPTED = known(202, "Accepted");
    public static final Status NO_CONTENT = known(204, "No Content");
    public static final Status MOVED_PERMANENTLY = known(301, "Moved Permanently");
    public static final Status FOUND = known(302, "Found");
    public static final Status SEE_OTHER = known(303, "See Other");
    public static final Status NOT_MODIFIED = known(304, "Not Modified");
    public static final Status TEMPORARY_REDIRECT = known(307, "Temporary Redirect");
    public static final Status BAD_REQUEST = known(400, "Bad Request");
    public static final Status UNAUTHORIZED = known(401, "Unauthorized");
    public static final Status FORBIDDEN = known(403, "Forbidden");
    public static final Status NOT_FOUND = known(404, "Not Found");
    public static final Status METHOD_NOT_ALLOWED = known(405, "Method Not Allowed");
    public static final Status NOT_ACCEPTABLE = known(406, "Not Acceptable");
    public static final Status REQUEST_TIMEOUT = known(408, "Request Timeout");
    public static final Status CONFLICT = known(409, "Conflict");
    public static final Status GONE = known(410, "Gone");
    public static final Status LENGTH_REQUIRED = known(411, "Length Required");
    public static final Status PRECONDITION_FAILED = known(412, "Precondition Failed");
    public static final Status PAYLOAD_TOO_LARGE = known(413, "Payload Too Large");
    public static final Status UNSUPPORTED_MEDIA_TYPE = known(415, "Unsupported Media Type");
    public static final Status PRECONDITION_REQUIRED = known(428, "Precondition Required");
    public static final Status TOO_MANY_REQUESTS = known(429, "Too Many Requests");
    public static final Status INTERNAL_SERVER_ERROR = known(500, "Internal Server Error");
    public static final Status NOT_IMPLEMENTED = known(501, "Not Implemented");
    public static final Status BAD_GATEWAY = known(502, "Bad Gateway");
    public static final Status SERVICE_UNAVAILABLE = known(503, "Service Unavailable");
    public static final Status GATEWAY_TIMEOUT = known(504, "Gateway Timeout");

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

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Family getFamily() {
        switch (code / 100) {
        case 1:
            return Family.INFORMATIONAL;
        case 2:
            return Family.SUCCESSFUL;
        case 3:
            return Family.REDIRECTION;
        case 4:
            return Family.CLIENT_ERROR;
        case 5:
            return Family.SERVER_ERROR;
        default:
            return Family.UNKNOWN;
        }
    }

    public boolean isSuccessful() {
        return getFamily() == Family.SUCCESSFUL;
    }

    public boolean isClientError() {
        return getFamily() == Family.CLIENT_ERROR;
    }

    public boolean isServerError() {
        return getFamily() == Family.SERVER_ERROR;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return "[Status: " + code + " " + reasonPhrase + "]";
    }
}
