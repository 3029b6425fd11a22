package org.braledex.openidm.util;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Date and time helpers bound to a time zone: formatting, parsing, and ISO-8601 time intervals such as
 * {@code 2024-01-01T00:00:00Z/2024-12-31T23:59:59Z}, {@code 2024-01-01T00:00:00Z/P30D} or {@code P1M/2024-06-01T00:00:00Z}.
 * Local date-times are read and returned in the bound zone.
 */
public final class DateUtil {

    /** The ISO-8601 date-time with offset format, for example {@code 2024-05-01T12:30:00+02:00}. */
    public static final DateTimeFormatter ISO_OFFSET_DATE_TIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /** UTC with milliseconds, for example {@code 2024-05-01T10:30:00.000Z}. */
    static final DateTimeFormatter UTC_MILLIS_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final ZoneId zone;
    private final Clock clock;

    private DateUtil(ZoneId zone) {
        this.zone = zone;
        // Only the clock's instant is read, and that does not depend on its zone; the zone field
        // is what turns instants into local date-times.
        this.clock = Clock.system(zone);
    }

    /**
     * Returns a DateUtil for the system's default time zone.
     *
     * @return the DateUtil
     */
    public static DateUtil getDateUtil() {
        // The default zone is read here, so a later change of the JVM default affects only
        // DateUtils made after it.
        return new DateUtil(ZoneId.systemDefault());
    }

    /**
     * Returns a DateUtil for the named time zone.
     *
     * @param zoneId a zone id such as {@code UTC} or {@code Europe/Oslo}
     * @return the DateUtil
     * @throws IllegalArgumentException if the zone is unknown
     */
    public static DateUtil withTimeZone(String zoneId) {
        try {
            return new DateUtil(ZoneId.of(zoneId));
        } catch (DateTimeException e) {
            // Unknown zones surface as IllegalArgumentException, like every other malformed input
            // of this class.
            throw new IllegalArgumentException("Unknown time zone " + zoneId, e);
        }
    }

    /**
     * Formats the date as a UTC date-time with milliseconds, for example {@code 2024-05-01T10:30:00.000Z}.
     *
     * @param date the date
     * @return the formatted date
     */
    public String formatDateTimeUTC(Date date) {
        return UTC_MILLIS_FORMAT.format(date.toInstant());
    }

    /**
     * Parses a timestamp with the format; a timestamp without a zone or offset is read in this DateUtil's zone.
     *
     * @param timestamp the text
     * @param format the format, such as {@link #ISO_OFFSET_DATE_TIME_FORMAT}
     * @return the date-time
     * @throws IllegalArgumentException if the text does not match the format
     */
    public ZonedDateTime parseTimestamp(String timestamp, DateTimeFormatter format) {
        try {
            // The zone is added only as a fallback for text that carries no zone or offset of its
            // own.
            final TemporalAccessor parsed = format.withZone(zone).parse(timestamp);
            // ZonedDateTime.from fails when the format yields no full date and time, for example a
            // date-only pattern; that failure is rewrapped below too.
            return ZonedDateTime.from(parsed);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid timestamp '" + timestamp + "'", e);
        }
    }

    /**
     * Returns the start of an ISO-8601 interval, in this DateUtil's zone.
     *
     * @param interval {@code start/end}, {@code start/duration} or {@code duration/end}
     * @return the start
     * @throws IllegalArgumentException if the interval is malformed
     */
    public LocalDateTime getStartOfInterval(String interval) {
        return LocalDateTime.ofInstant(bounds(interval)[0], zone);
    }

    /**
     * Returns the end of an ISO-8601 interval, in this DateUtil's zone.
     *
     * @param interval {@code start/end}, {@code start/duration} or {@code duration/end}
     * @return the end
     * @throws IllegalArgumentException if the interval is malformed
     */
    public LocalDateTime getEndOfInterval(String interval) {
        return LocalDateTime.ofInstant(bounds(interval)[1], zone);
    }

    /**
     * Tells whether now lies in the interval, start included and end excluded.
     *
     * @param interval an ISO-8601 interval
     * @return whether now is within it
     * @throws IllegalArgumentException if the interval is malformed
     */
    public boolean isNowWithinInterval(String interval) {
        final Instant[] bounds = bounds(interval);
        final Instant now = clock.instant();
        // For 2024-01-01T00:00:00Z/P1D, midnight of the 2nd is outside, while midnight of the 1st
        // is inside.
        return !now.isBefore(bounds[0]) && now.isBefore(bounds[1]);
    }

    /**
     * Tells whether the date-time, read in this DateUtil's zone, is after now.
     *
     * @param dateTime the date-time
     * @return whether it is in the future
     */
    public boolean isAfterNow(LocalDateTime dateTime) {
        // A local time in a daylight-saving gap is moved forward by atZone, and one in an overlap
        // takes the earlier offset.
        return dateTime.atZone(zone).toInstant().isAfter(clock.instant());
    }

    /**
     * Converts a date-time, read in this DateUtil's zone, to a {@link Date}.
     *
     * @param dateTime the date-time
     * @return the date
     */
    public Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(zone).toInstant());
    }

    private Instant[] bounds(String interval) {
        if (interval == null) {
            throw new IllegalArgumentException("Interval must not be null");
        }
        // Split drops trailing empty strings, so "start/" gives one part and fails the length
        // check; "/end" keeps an empty first part and fails isEmpty.
        final String[] parts = interval.trim().split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new IllegalArgumentException("Invalid interval '" + interval + "': expected start/end");
        }
        // A part is a duration when it begins with P in either case; anything else is read as a
        // date-time or date.
        final boolean startIsDuration = isDuration(parts[0]);
        final boolean endIsDuration = isDuration(parts[1]);
        // Two durations give no instant to anchor the interval.
        if (startIsDuration && endIsDuration) {
            throw new IllegalArgumentException("Invalid interval '" + interval + "': two durations");
        }
        final Instant start;
        final Instant end;
        if (startIsDuration) {
            end = parseInstant(parts[1]);
            start = minus(end, parts[0]);
        } else if (endIsDuration) {
            start = parseInstant(parts[0]);
            end = plus(start, parts[1]);
        } else {
            start = parseInstant(parts[0]);
            end = parseInstant(parts[1]);
        }
        // Equal bounds are allowed; the interval is then empty and isNowWithinInterval is always
        // false for it.
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Invalid interval '" + interval + "': end before start");
        }
        return new Instant[] { start, end };
    }

    private static boolean isDuration(String text) {
        return text.startsWith("P") || text.startsWith("p");
    }

    private Instant parseInstant(String text) {
        try {
            // Text without an offset or zone is read in this zone.
            return ZonedDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME.withZone(zone)).toInstant();
        } catch (DateTimeParseException e) {
            try {
                // A plain date such as 2024-06-01 is taken as the start of that day in this zone.
                // The error keeps the first failure, as the full date-time is the main form.
                return LocalDate.parse(text).atStartOfDay(zone).toInstant();
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException("Invalid date-time '" + text + "'", e);
            }
        }
    }

    private Instant plus(Instant instant, String duration) {
        final ZonedDateTime at = instant.atZone(zone);
        final Amount amount = Amount.parse(duration);
        // The date part goes first and moves the local date, keeping wall-clock time across
        // daylight-saving changes; the time part then adds exact elapsed time. 2024-01-31T00:00Z
        // plus P1MT1H gives 2024-02-29T01:00Z.
        return at.plus(amount.period()).plus(amount.duration()).toInstant();
    }

    private Instant minus(Instant instant, String duration) {
        final ZonedDateTime at = instant.atZone(zone);
        final Amount amount = Amount.parse(duration);
        // The parts go in reverse order of plus. Month steps clamp to the month's end, so going
        // back P1M from 2024-03-31 gives 2024-02-29, and going forward again gives 2024-03-29.
        return at.minus(amount.duration()).minus(amount.period()).toInstant();
    }

    /** An ISO-8601 duration {@code PnYnMnWnDTnHnMnS}, split into its date part and its time part. */
    private record Amount(Period period, Duration duration) {

        static Amount parse(String text) {
            // Upper-casing lets the search for T also find a lower-case t.
            final String upper = text.toUpperCase();
            final int t = upper.indexOf('T');
            try {
                // Period.parse reads no time part, so the text is split at T: P1MT2H gives the
                // period P1M and the duration PT2H.
                final String datePart = t < 0 ? upper : upper.substring(0, t);
                // A bare P, as before T in PT5M, has no date fields and Period.parse would refuse
                // it; "P" alone gives a zero amount, while "P1DT" still fails in Duration.parse.
                return new Amount("P".equals(datePart) ? Period.ZERO : Period.parse(datePart),
                        t < 0 ? Duration.ZERO : Duration.parse("P" + upper.substring(t)));
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Invalid duration '" + text + "'", e);
            }
        }
    }
}
