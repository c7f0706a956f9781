package ls.util;

import java.util.Date;

public abstract class TimeUtil {

    /**
     * @return the current time of the application clock (see {@link DateFormats#now()}).
     */
    public static Date now() {
        return DateFormats.now();
    }
}
