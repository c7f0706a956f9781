/*
 * Holds a start and end Date, each converted once at construction from the given Calendar through
 * CalendarUtils.
 */
package ls.entity;

import java.util.Calendar;
import java.util.Date;

import ls.util.CalendarUtils;

public class UnSampledDataTimeWindowDto {

    public final Date start;
    public final Date end;

    public UnSampledDataTimeWindowDto(Calendar start, Calendar end) {
        this.start = CalendarUtils.toDate(start);
        this.end = CalendarUtils.toDate(end);
    }
}
