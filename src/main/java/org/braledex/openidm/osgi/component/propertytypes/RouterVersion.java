package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Component property type for {@code openidm.router.version}: the resource API version this handler serves when
 * several handlers share one prefix.
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RouterVersion {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

    /** @return the version, for example {@code "2.0"} */
    String value();
}
