package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Component property type for {@code openidm.router.prefix}: the route(s) under which the router serves this
 * component. A value may hold {@code {factoryPid}} or {@code {jsonconfig:/pointer}} placeholders, and a trailing
 * {@code /*} to take sub-paths.
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RouterPrefix {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

    /** @return the route prefixes */
    String[] value();
}
