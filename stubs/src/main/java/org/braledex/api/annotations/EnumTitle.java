// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives an enum constant the title shown in API descriptions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumTitle {
    String value();
}
