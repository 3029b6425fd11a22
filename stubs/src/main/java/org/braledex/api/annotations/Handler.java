// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes the resource a handler serves.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Handler {
    /** A unique id of the handler description. */
    String id() default "";

    String title() default "";

    String description() default "";

    /** Whether the resource supports revisions (multi-version concurrency control). */
    boolean mvccSupported() default true;

    /** The schema of the resource. */
    Schema resourceSchema() default @Schema;

    /** The parameters of the handler path. */
    Parameter[] parameters() default {};
}
