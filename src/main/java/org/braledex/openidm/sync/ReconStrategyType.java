/*
 * An OSGi component property type: when it is placed on a component class, value() becomes the
 * recon.strategy.type property, a name taken from this single-element annotation's type name.
 */
package org.braledex.openidm.sync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * A recon strategy component property type
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@ComponentPropertyType
public @interface ReconStrategyType {
    String value();
}
