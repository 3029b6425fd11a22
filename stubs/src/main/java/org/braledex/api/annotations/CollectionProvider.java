// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a collection resource provider: its handler and the path parameter naming a collection item.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionProvider {
    Handler details();

    /** The path parameter that names an item of the collection. */
    Parameter pathParam() default @Parameter(name = "id", type = "string", description = "Resource ID");
}
