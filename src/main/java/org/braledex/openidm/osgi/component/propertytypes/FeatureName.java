package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Component property type for {@code openidm.feature.name}: the features a service takes part in (always written
 * as a String array).
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface FeatureName {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

    /** @return the feature names */
    String[] value();
}
