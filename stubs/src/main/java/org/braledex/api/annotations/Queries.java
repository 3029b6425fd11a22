// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Groups several {@link Query}s on one method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Queries {
    Query[] value();
}
