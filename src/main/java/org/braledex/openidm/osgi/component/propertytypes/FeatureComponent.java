package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Marker component property type: sets {@code openidm.feature.component=true}, saying that the service is a part of
 * a feature governed by other services, so it does not by itself make the feature available.
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface FeatureComponent {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

}
