// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A failed request: an HTTP-like status code, a message and an optional JSON detail. The subclasses name the
 * common codes; {@link #newResourceException(int, String, Throwable)} picks the right one for a code.
 */
public class ResourceException extends IOException {

    private static final long serialVersionUID = 1L;

    /** 400: the request is malformed. */
    public static final int BAD_REQUEST = 400;
    /** 401: the caller is not authenticated. */
    public static final int UNAUTHORIZED = 401;
    /** 403: the caller may not do this. */
    public static final int FORBIDDEN = 403;
    /** 404: the resource does not exist. */
    public static final int NOT_FOUND = 404;
    /** 409: the request conflicts with the resource's state. */
    public static final int CONFLICT = 409;
    /** 412: the resource's revision does not match the one the request expects. */
    public static final int PRECONDITION_FAILED = 412;
    /** 500: the server failed. */
    public static final int INTERNAL_ERROR = 500;
    /** 501: the operation is not supported. */
    public static final int NOT_SUPPORTED = 501;
    /** 503: the service is not available now. */
    public static final int UNAVAILABLE = 503;

    private final int code;
    private JsonValue detail = new JsonValue(null);

    /**
     * Creates an exception.
     *
     * @param code the status code
     * @param message the message, or {@code null} for the standard reason of the code
     * @param cause the cause, or {@code null}
     */
    protected ResourceException(int code, String message, Throwable cause) {
        super(message != null ? message : reasonOf(code), cause);
        this.code = code;
    }

    /**
     * Returns an exception for the code, of the subclass that names that code if there is one.
     *
     * @param code the status code
     * @return the exception
     */
    public static ResourceException newResourceException(int code) {
        return newResourceException(code, null, null);
    }

    /**
     * Returns an exception for the code, of the subclass that names that code if there is one.
     *
     * @param code the status code
     * @param message the message
     * @return the exception
     */
    public static ResourceException newResourceException(int code, String message) {
        return newResourceException(code, message, null);
    }

    /**
     * Returns an exception for the code, of the subclass that names that code if there is one.
     *
     * @param code the status code
     * @param message the message
     * @param cause the cause
     * @return the exception
     */
    public static ResourceException newResourceException(int code, String message, Throwable cause) {
        switch (code) {
        case BAD_REQUEST:
            return new BadRequestException(message, cause);
        case FORBIDDEN:
            return new ForbiddenException(message, cause);
        case NOT_FOUND:
            return new NotFoundException(message, cause);
        case CONFLICT:
            return new ConflictException(message, cause);
        case PRECONDITION_FAILED:
            return new PreconditionFailedException(message, cause);
        case INTERNAL_ERROR:
            return new InternalServerErrorException(message, cause);
        case NOT_SUPPORTED:
            return new NotSupportedException(message, cause);
        case UNAVAILABLE:
            return new ServiceUnavailableException(message, cause);
        default:
            return new ResourceException(code, message, cause);
        }
    }

    /** Returns the status code. */
    public int getCode() {
        return code;
    }

    /** Returns the standard short reason of the status code, such as {@code "Not Found"}. */
    public String getReason() {
        return reasonOf(code);
    }

    /** Returns the JSON detail; a JSON null when none was set. */
    public JsonValue getDetail() {
        return detail;
    }

    /**
     * Sets the JSON detail.
     *
     * @param detail the detail, or {@code null}
     * @return this exception
     */
    public ResourceException setDetail(JsonValue detail) {
        this.detail = detail != null ? detail : new JsonValue(null);
        return this;
    }

    /** Returns whether the code is a server error (500 and above). */
    public boolean isServerError() {
        return code >= 500;
    }

    /** Returns {@code {code, reason, message[, detail]}}. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("reason", getReason());
        json.put("message", getMessage());
        if (!detail.isNull()) {
            json.put("detail", detail.getObject());
        }
        return new JsonValue(json);
    }

    /**
     * Returns a promise that has already failed with this exception.
     *
     * @param <V> the type of result the promise would have had
     * @return the failed promise
     */
    public <V> Promise<V, ResourceException> asPromise() {
        return Promises.newExceptionPromise(this);
    }

    static String reasonOf(int code) {
        switch (code) {
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 406: return "Not Acceptable";
        case 408: return "Request Timeout";
        case 409: return "Conflict";
        case 410: return "Gone";
        case 412: return "Precondition Failed";
        case 415: return "Unsupported Media Type";
        case 428: return "Precondition Required";
        case 429: return "Too Many Requests";
        case 500: return "Internal Server Error";
        case 501: return "Not Implemented";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 504: return "Gateway Timeout";
        case 505: return "Version Not Supported";
        default:
            return code >= 500 ? "Server Error" : code >= 400 ? "Client Error" : "Unknown";
        }
    }
}
