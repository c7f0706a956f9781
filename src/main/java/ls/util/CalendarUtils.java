/*
 * Static helpers for Calendar values: null-tolerant conversions to Date, epoch millis and
 * formatted text, truncation to the hour or the day, and offsets from the current time. Formatting
 * goes through DateFormats with its package-level date-time pattern. Two lookup methods map a
 * Calendar field constant to the next finer field or to a short name, and both throw for fields
 * they do not list.
 */
package ls.util;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateUtils;

public class CalendarUtils {

    @Nullable
    public static String formatDateTime(@Nullable Calendar cal) {
        if (cal == null) {
            return null;
        }
        // Produces text such as "2020-03-05 14:07:09" from the date-time pattern shared with
        // DateFormats.
        return DateFormats.formatWithPattern(cal.getTime(), DateFormats.DATE_TIME_PATTERN);
    }

    @Nullable
    public static Date toDate(@Nullable Calendar cal) {
        if (cal == null) {
            return null;
        }
        return cal.getTime();
    }

    @Nullable
    public static Calendar toCalendar(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        return DateUtils.toCalendar(date);
    }

    @Nullable
    public static Long toMillis(@Nullable Calendar cal) {
        return (cal == null) ? null : cal.getTimeInMillis();
    }

    /**
     * A null calendar yields the string "null", because the boxed null Long goes to
     * String.valueOf(Object).
     */
    public static String toMillisString(Calendar cal) {
        return String.valueOf(toMillis(cal));
    }

    @Nonnull
    public static Calendar truncateToHour(@Nonnull Calendar cal) {
        // Clears minutes and everything finer, so 14:37:12.500 becomes 14:00:00.000 on the same
        // day.
        return DateUtils.truncate(cal, Calendar.HOUR_OF_DAY);
    }

    @Nonnull
    public static Calendar truncateToDate(@Nonnull Calendar cal) {
        return DateUtils.truncate(cal, Calendar.DATE);
    }

    @Nonnull
    public static Calendar addDays(int days) {
        return addFields(Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Starts from the current time in the default time zone and locale, so addDays(-1) is this
     * moment yesterday, not the start of that day.
     */
    @Nonnull
    public static Calendar addFields(int field, int amount) {
        final Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return cal;
    }

    /**
     * Maps a field to the next finer unit (YEAR to MONTH, MONTH to DATE, DATE to HOUR_OF_DAY,
     * HOUR_OF_DAY to MINUTE); any other field throws a RuntimeException.
     */
    public static int smallerField(int field) {
        if (field == Calendar.HOUR_OF_DAY) {
            return Calendar.MINUTE;
        }
        if (field == Calendar.DATE){
            return Calendar.HOUR_OF_DAY;
        }
        if (field == Calendar.MONTH) {
            return Calendar.DATE;
        }
        if (field == Calendar.YEAR) {
            return Calendar.MONTH;
        }
        throw new RuntimeException("Unknown interval");
    }

    /**
     * HOUR and HOUR_OF_DAY get different names; DAY_OF_MONTH has the same value as DATE, so it
     * maps to "date"; fields not listed throw IllegalArgumentException.
     */
    public static String fieldName(int field) {
        switch (field) {
            case Calendar.ERA:
                return "era";
            case Calendar.DATE:
                return "date";
            case Calendar.YEAR:
                return "year";
            case Calendar.MONTH:
                return "month";
            case Calendar.HOUR:
                return "hour";
            case Calendar.HOUR_OF_DAY:
                return "hourOfDay";
            case Calendar.MINUTE:
                return "minute";
            case Calendar.SECOND:
                return "second";
            case Calendar.MILLISECOND:
                return "millisecond";
        }
        throw new IllegalArgumentException("Unknown interval: " + field);
    }
}
