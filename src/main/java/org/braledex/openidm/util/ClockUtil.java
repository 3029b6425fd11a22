package org.braledex.openidm.util;

import java.time.Clock;

/**
 * Helpers for {@link Clock}s.
 */
public final class ClockUtil {

    private ClockUtil() {
    }

    /**
     * Returns the clock's current instant as an ISO-8601 UTC date-time with milliseconds, for example
     * {@code 2024-05-01T12:30:00.000Z}.
     *
     * @param clock the clock
     * @return the formatted instant
     */
    public static String getNowAsISO8601String(Clock clock) {
        // The formatter is bound to UTC, so the clock's own zone never changes the text.
        return DateUtil.UTC_MILLIS_FORMAT.format(clock.instant());
    }
}
