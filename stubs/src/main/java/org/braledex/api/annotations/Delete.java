// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a delete operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Delete {
    Operation operationDescription() default @Operation;
}
