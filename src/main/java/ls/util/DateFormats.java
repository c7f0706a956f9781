/*
 * Date formatting and parsing with fixed patterns, plus date arithmetic that reads the current
 * time through a replaceable Supplier clock. Every format or parse builds a new lenient
 * SimpleDateFormat for the US locale, so no format instance is shared between calls. The
 * scheduling helpers truncate dates to the hour or day and count minutes until the next Sunday
 * 03:00.
 */
package ls.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Supplier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateUtils;

public abstract class DateFormats {

    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd";
    private static final String LONG_DATE_PATTERN = "MMMMM d, yyyy";
    private static final String SHORT_DATE_PATTERN = "MMM d, yyyy";

    private static final String LONG_DATE_TIME_PATTERN = "MMMMM d, yyyy HH:mm";

    /**
     * Package-private so CalendarUtils can format with the same pattern.
     */
    static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String FILE_TIMESTAMP_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    public static final String NANO_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS";

    public static String formatLongDateTime(Date date) {
        return formatWithPattern(date, LONG_DATE_TIME_PATTERN);
    }

    public static String formatLongDate(Date date) {
        return formatWithPattern(date, LONG_DATE_PATTERN);
    }

    public static String formatShortDate(Date date) {
        return formatWithPattern(date, SHORT_DATE_PATTERN);
    }

    @Nullable
    public static String formatIsoDate(@Nullable Date date) {
        return formatWithPattern(date, ISO_DATE_PATTERN);
    }

    /**
     * Null in gives null out; a new format is created on every call, so concurrent callers never
     * share a SimpleDateFormat.
     */
    @Nullable
    public static String formatWithPattern(@Nullable Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return newLenientFormat(pattern).format(date);
    }

    public static Date parseDateTime(@Nonnull String raw) {
        return parseWithPattern(raw, DATE_TIME_PATTERN);
    }

    /**
     * A ParseException is rethrown wrapped in an unchecked RuntimeException, so callers see no
     * checked exception.
     */
    public static Date parseWithPattern(@Nonnull String raw, String pattern) {
        try {
            return newLenientFormat(pattern).parse(raw);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient parsing rolls out-of-range fields over, so month 13 of 2020 becomes January 2021;
     * the US locale fixes month names such as "March".
     */
    public static SimpleDateFormat newLenientFormat(String pattern) {
        final SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setLenient(true);
        return fmt;
    }

    /**
     * The bound is inclusive, so dates exactly 24 hours apart count as within one day.
     */
    public static boolean isWithinOneDay(Date a, Date b) {
        final long diff = Math.abs(a.getTime() - b.getTime());
        return diff <= TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Either argument may be null; the other is returned, so two nulls give null, and for equal
     * dates b is returned.
     */
    @Nullable
    public static Date earlier(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return (a.before(b)) ? a : b;
    }

    public static int minutesUntilNextSunday3am() {
        return minutesUntilSunday3am(now());
    }

    /**
     * Truncates to the hour, sets 03:00 on the same day, then steps a day at a time until the day
     * is Sunday and the time is strictly after from. From Sunday 02:30 this gives 30; from Sunday
     * 03:00 exactly, the same day is not after, so the next Sunday is used and the result is
     * 10080.
     */
    static int minutesUntilSunday3am(@Nonnull Date from) {
        final Calendar now = Calendar.getInstance();
        now.setTime(from);

        final Calendar cal = DateUtils.truncate(now, Calendar.HOUR_OF_DAY);

        cal.set(Calendar.HOUR_OF_DAY, 3);
        while (!(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && cal.getTime().after(from))) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return (int) TimeUnit.MILLISECONDS.toMinutes(cal.getTimeInMillis() - from.getTime());
    }

    @Nonnull
    public static String formatFileTimestamp(@Nonnull Date date) {
        return formatWithPattern(date, FILE_TIMESTAMP_PATTERN);
    }

    @Nullable
    public static Long toEpochMillis(@Nullable Date date) {
        return (date == null) ? null : date.getTime();
    }

    @Nullable
    public static Date parseJsonMillis(@Nonnull JsonNode node) {
        if (!node.isLong()) {
            return null;
        }
        return new Date(node.longValue());
    }

    @Nonnull
    public static Date truncateToDate(@Nonnull Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * Adds an hour and then truncates, so 14:37 gives 15:00 and 14:00 exactly also gives 15:00.
     */
    @Nonnull
    static Date nextHourStart(@Nonnull Date date) {
        return DateUtils.truncate(DateUtils.addHours(date, 1), Calendar.HOUR_OF_DAY);
    }

    @Nonnull
    public static Date nextHour() {
        return nextHourStart(now());
    }

    @Nonnull
    public static Date today() {
        return truncateToDate(now());
    }

    /**
     * A null date is replaced by the given now before truncation to the given Calendar field.
     */
    @Nonnull
    public static Date truncate(int field, @Nullable Date date, @Nonnull Date now) {
        return DateUtils.truncate((date == null) ? now : date, field);
    }

    /**
     * All now() calls read through this supplier, which by default returns the system time.
     */
    private static Supplier<Date> clock = SystemDateSupplier.getInstance();
    public static Date now() {
        return clock.get();
    }
}
