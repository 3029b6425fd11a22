// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.braledex.api.enums.ParameterSource;

/**
 * Describes a request parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    /** The JSON type of the value, such as {@code string} or {@code boolean}. */
    String type();

    String description() default "";

    ParameterSource source() default ParameterSource.PATH;

    boolean required() default true;

    String[] enumValues() default {};

    String[] enumTitles() default {};

    /** The value used when the parameter is absent; empty for none. */
    String defaultValue() default "";
}
