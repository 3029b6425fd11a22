/*
 * OSGi component acting as a predicate that accepts a reference attribute value only if it is
 * absent, JSON null, a string, or a list of strings; numbers, booleans and maps fail.
 */
package org.braledex.openidm.sync;

import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

@ServiceVendor("BraleDex AS.")
@ServiceDescription("Workforce non-account-object assignment state validator")
@Component(name = AccountObjectReferenceAttributeValidator.NAME,
        service = AccountObjectReferenceAttributeValidator.class)
public class AccountObjectReferenceAttributeValidator implements Predicate<JsonValue> {

    static final String NAME = "org.braledex.openidm.sync.accountobjectreferenceattributevalidator";

    @Override
    public boolean test(JsonValue attributeValue) {
        return isNull(attributeValue) || isStringOrListOfStrings(attributeValue);
    }

    private boolean isNull(JsonValue attributeValue) {
        // Checked first in test, so a Java null never reaches isStringOrListOfStrings.
        return attributeValue == null || attributeValue.isNull();
    }

    private boolean isStringOrListOfStrings(JsonValue attributeValue) {
        // An empty list passes because allMatch on an empty stream is true, while a list such as
        // ["a", 1] fails.
        return attributeValue.isString() || (attributeValue.isList() && attributeValue.stream()
                .allMatch(JsonValue::isString));
    }
}
