// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the type of the properties a schema object may have beyond its declared ones.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface AdditionalProperties {
    Class<?> value();
}
