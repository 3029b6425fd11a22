package org.braledex.openidm.selfservice.condition;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.braledex.openidm.condition.ConditionConfig;
import org.braledex.util.Reject;

/**
 * Configuration class for a {@link TimeSinceCondition}.
 *
 */
public class TimeSinceConditionConfig implements ConditionConfig {

    /** the condition type to be used in the condition configuration. */
    public static final String TYPE = "timeSince";
    static final String PROPERTY = "property";
    static final String YEARS = "years";
    static final String MONTHS = "months";
    static final String WEEKS = "weeks";
    static final String DAYS = "days";
    static final String HOURS = "hours";
    static final String MINUTES = "minutes";

    private final String property;
    private final int years;
    private final int months;
    private final int weeks;
    private final int days;
    private final int hours;
    private final int minutes;

    /**
     * An absent JSON value becomes 0, so the int getters never return null and report 0 for any
     * unit left out.
     */
    private static int defaultToZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Constructs the configuration for a {@link TimeSinceCondition}.
     *
     * @param property   The property path for the date value being checked
     * @param years      Configured value for the years threshold
     * @param months     Configured value for the months threshold
     * @param weeks      Configured value for the weeks threshold
     * @param days       Configured value for the days threshold
     * @param hours      Configured value for the hours threshold
     * @param minutes    Configured value for the minutes threshold
     * @throws NullPointerException if property is null
     * @throws IllegalArgumentException if years, months, weeks, days, hours and minutes are all null
     */
    @JsonCreator
    public TimeSinceConditionConfig(@JsonProperty(PROPERTY) String property,
            @JsonProperty(YEARS) Integer years,
            @JsonProperty(MONTHS) Integer months,
            @JsonProperty(WEEKS) Integer weeks,
            @JsonProperty(DAYS) Integer days,
            @JsonProperty(HOURS) Integer hours,
            @JsonProperty(MINUTES) Integer minutes) {
        // A configuration without "property" fails construction with NullPointerException.
        this.property = Objects.requireNonNull(property);
        // The check runs on the raw Integer values before defaulting. Explicit zeros such as
        // {"days": 0} pass, but a configuration with no time keys at all is rejected with
        // IllegalArgumentException.
        Reject.ifTrue(years == null
               && months == null
               && weeks == null
               && days == null
               && hours == null
               && minutes == null, "At least one time value is required");
        // No range check is applied, so negative values are kept as given.
        this.years = defaultToZero(years);
        this.months = defaultToZero(months);
        this.weeks = defaultToZero(weeks);
        this.days = defaultToZero(days);
        this.hours = defaultToZero(hours);
        this.minutes = defaultToZero(minutes);
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConditionClassName() {
        return TimeSinceCondition.class.getName();
    }

    /**
     * Gets the property path for the date value being checked.
     *
     * @return the property path
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public String getProperty() {
        return property;
    }

    /**
     * Gets the years threshold for the date value being checked.
     *
     * @return the years threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getYears() {
        return years;
    }

    /**
     * Gets the months threshold for the date value being checked.
     *
     * @return the months threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getMonths() {
        return months;
    }

    /**
     * Gets the weeks threshold for the date value being checked.
     *
     * @return the weeks threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getWeeks() {
        return weeks;
    }

    /**
     * Gets the days threshold for the date value being checked.
     *
     * @return the days threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getDays() {
        return days;
    }

    /**
     * Gets the hours threshold for the date value being checked.
     *
     * @return the hours threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getHours() {
        return hours;
    }

    /**
     * Gets the minutes threshold for the date value being checked.
     *
     * @return the minutes threshold, 0 if not configured
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    int getMinutes() {
        return minutes;
    }

}
