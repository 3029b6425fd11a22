// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a singleton resource provider.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SingletonProvider {
    Handler value();
}
