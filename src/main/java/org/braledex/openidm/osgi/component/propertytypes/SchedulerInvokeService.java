package org.braledex.openidm.osgi.component.propertytypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Component property type for {@code openidm.scheduler.invoke.service}: the name under which the scheduler finds
 * this {@code ScheduledService} when a job's {@code invokeService} names it.
 */
@ComponentPropertyType
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SchedulerInvokeService {
    /** Prefix of the component property name. */
    String PREFIX_ = "openidm.";

    /** @return the service name that schedules refer to */
    String value();
}
