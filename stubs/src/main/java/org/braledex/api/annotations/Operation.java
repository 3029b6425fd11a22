// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.braledex.api.enums.Stability;

/**
 * Describes an operation: its text, errors and parameters.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {
    String description() default "";

    /** References to common errors, such as {@code frapi:common#/errors/notFound}. */
    String[] errorRefs() default {};

    /** Errors declared in place. */
    ApiError[] errors() default {};

    Parameter[] parameters() default {};

    Stability stability() default Stability.STABLE;
}
