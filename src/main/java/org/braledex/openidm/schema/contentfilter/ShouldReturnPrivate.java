/*
 * Withholds private fields only on external connections; internal calls see every field, private
 * or not.
 */
package org.braledex.openidm.schema.contentfilter;

import java.util.function.BiPredicate;

class ShouldReturnPrivate implements BiPredicate<Boolean, Boolean> {
    @Override
    public boolean test(Boolean isPrivate, Boolean isExternalConnection) {
        return !isPrivate || !isExternalConnection;
    }
}
