// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.braledex.api.enums.CreateMode;

/**
 * Describes a create operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Create {
    Operation operationDescription() default @Operation;

    /** How the new resource id is chosen. */
    CreateMode[] modes() default { CreateMode.ID_FROM_SERVER };
}
