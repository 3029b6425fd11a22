// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives a schema by the Java type it describes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Schema {
    /** The type whose JSON form the schema describes; {@code Object.class} means none given. */
    Class<?> fromType() default Object.class;
}
