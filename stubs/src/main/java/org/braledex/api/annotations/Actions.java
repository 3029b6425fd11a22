// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Groups several {@link Action}s on one method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Actions {
    Action[] value();
}
