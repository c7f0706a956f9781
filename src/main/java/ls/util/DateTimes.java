package ls.util;

import java.util.Date;

import javax.annotation.Nullable;

public abstract class DateTimes {

    /**
     * @return the date as {@code yyyy-MM-dd HH:mm:ss}, or null for null.
     */
    @Nullable
    public static String formatDateTime(@Nullable Date date) {
        return DateFormats.formatWithPattern(date, DateFormats.DATE_TIME_PATTERN);
    }
}
