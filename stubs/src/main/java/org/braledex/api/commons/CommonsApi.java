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
        FORBIDDEN(403, "forbidden", "Forbidden: access to the resource is denied."),
        NOT_FOUND(404, "notFound", "Not Found: the resource does not exist."),
        PRECONDITION_FAILED(412, "preconditionFailed", "Precondition Failed: the revision does not match.");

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
