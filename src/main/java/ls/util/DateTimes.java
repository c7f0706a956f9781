package ls.util;

import java.util.Calendar;

import javax.annotation.Nullable;

public abstract class DateTimes {

    /**
     * @return the time as {@code yyyy-MM-dd HH:mm:ss}, or null for null.
     */
    @Nullable
    public static String formatDateTime(@Nullable Calendar cal) {
        return CalendarUtils.formatDateTime(cal);
    }
}
