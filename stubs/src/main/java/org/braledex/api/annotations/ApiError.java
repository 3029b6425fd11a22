// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an error an operation can answer with.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiError {
    /** The HTTP status code. */
    int code();

    /** What the error means here. */
    String description();
}
