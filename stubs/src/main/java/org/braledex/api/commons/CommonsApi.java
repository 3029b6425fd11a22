// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.commons;

import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.ApiError;

/**
 * The API description every other description may reference for the common errors.
 */
public final class CommonsApi {

    /** The id of the common description; references to it start with this id. */
    public static final String COMMONS_API_ID = "frapi:common";

    /** The common errors, referenced as {@code frapi:common#/errors/<name>}. */
    public enum Errors {
        BAD_REQUEST(400, "badRequest", "Bad Request: the request could not be understood."),
        UNAUTHORIZED(401, "unauthorized", "Unauthorized: the request needs authentication."),
        FORBIDDEN(403, "forbidden", "Forbidden: access to the resource is denied."),
        NOT_FOUND(404, "notFound", "Not Found: the resource does not exist."),
        REQUEST_TIMEOUT(408, "requestTimeout", "Request Timeout: the request took too long."),
        VERSION_MISMATCH(409, "versionMismatch", "Conflict: the requested version is not supported."),
        PRECONDITION_FAILED(412, "preconditionFailed", "Precondition Failed: the revision does not match."),
        UNSUPPORTED_TYPE(415, "unsupportedType", "Unsupported Media Type."),
        PRECONDITION_REQUIRED(428, "preconditionRequired", "Precondition Required: a revision must be given."),
        INTERNAL_SERVER_ERROR(500, "internalServerError", "Internal Server Error."),
        NOT_SUPPORTED(501, "notSupported", "Not Implemented: the operation is not supported."),
        UNAVAILABLE(503, "unavailable", "Service Unavailable."),
        GATEWAY_TIMEOUT(504, "gatewayTimeout", "Gateway Timeout.");

        private final int code;
        private final String name;
        private final String description;

        Errors(int code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        /** @return the name under {@code #/errors/} */
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /** @return the reference to this error, such as {@code frapi:common#/errors/notFound} */
        public String getReference() {
            return COMMONS_API_ID + "#/errors/" + name;
        }
    }

    /** The description that defines the common errors. */
    public static final ApiDescription COMMONS_API_DESCRIPTION = build();

    private CommonsApi() {
    }

    private static ApiDescription build() {
        final ApiDescription.Builder builder = ApiDescription.apiDescription()
                .id(COMMONS_API_ID)
                .version("1.0")
                .description("Common definitions shared by the API descriptions");
        for (Errors error : Errors.values()) {
            builder.error(error.getName(),
                    ApiError.apiError().code(error.getCode()).description(error.getDescription()).build());
        }
        return builder.build();
    }
}
