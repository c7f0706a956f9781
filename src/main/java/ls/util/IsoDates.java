package ls.util;

import java.util.Date;

import javax.annotation.Nullable;

public abstract class IsoDates {

    /**
     * @return the date as {@code yyyy-MM-dd}, or null for null.
     */
    @Nullable
    public static String formatIsoDate(@Nullable Date date) {
        return DateFormats.formatIsoDate(date);
    }
}
