package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Component property type for {@code openidm.stage.name}: the self-service stage a {@code ProgressStage} implements.
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StageName {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

    /** @return the stage name */
    String value();
}
