// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives a schema or property a description.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String value();
}
