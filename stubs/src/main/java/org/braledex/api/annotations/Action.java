// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an action operation of a request handler method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
    /** The action name; empty means the name of the annotated method. */
    String name() default "";

    /** The description of the operation. */
    Operation operationDescription();

    /** The schema of the request body. */
    Schema request() default @Schema;

    /** The schema of the response body. */
    Schema response() default @Schema;
}
