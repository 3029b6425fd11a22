// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.braledex.api.enums.QueryType;

/**
 * Describes a query operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {
    QueryType type();

    /** The query id, for queries of type {@link QueryType#ID}. */
    String id() default "";

    Operation operationDescription() default @Operation;

    /** The fields a filtered query may use. */
    String[] queryableFields() default {};
}
