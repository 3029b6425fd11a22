package org.braledex.openidm.selfservice.condition;

import java.time.ZonedDateTime;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.condition.Condition;
import org.braledex.services.context.Context;

/**
 * Holds for an object whose date at the configured property lies at least the configured time in the past (such as
 * a password changed more than 90 days ago); an object without that date does not meet it.
 */
public class TimeSinceCondition implements Condition {

    private final TimeSinceConditionConfig config;

    /**
     * Creates the condition.
     *
     * @param config its configuration
     */
    public TimeSinceCondition(TimeSinceConditionConfig config) {
        this.config = config;
    }

    @Override
    public boolean evaluate(JsonValue content, Context context) {
        final JsonValue date = content.get(JsonPointer.ptr(config.getProperty()));
        // An absent property or a non-string value, such as a number, is not met.
        if (date == null || !date.isString()) {
            return false;
        }
        // Needs an ISO date-time with offset; an unparsable string throws DateTimeParseException
        // instead of returning false.
        final ZonedDateTime since = ZonedDateTime.parse(date.asString());
        // Equal to now counts as met; with days 90, a date 91 days old gives true.
        return !since.plusYears(config.getYears()).plusMonths(config.getMonths()).plusWeeks(config.getWeeks())
                .plusDays(config.getDays()).plusHours(config.getHours()).plusMinutes(config.getMinutes())
                .isAfter(ZonedDateTime.now(since.getZone()));
    }
}
