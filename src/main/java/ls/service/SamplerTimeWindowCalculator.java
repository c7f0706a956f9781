/*
 * Picks the next day-aligned time window for a sampler, from the latest sample's date and the
 * current date. The window end is the day after today, and the window is one day long unless the
 * sample is already at or past that end.
 */
package ls.service;

import static java.util.Calendar.DAY_OF_MONTH;

import java.util.Calendar;

import javax.annotation.Nonnull;

import ls.entity.SamplerTimeWindowDto;
import ls.util.CalendarUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamplerTimeWindowCalculator {
	private static final Logger logger = LoggerFactory.getLogger(SamplerTimeWindowCalculator.class);

	public static SamplerTimeWindowDto calculateTimeWindow(@Nonnull Calendar latestSample, @Nonnull Calendar now) {
		logger.debug("Calculating sampler timeWindow based on: latestSample = {}, now = {}",
				CalendarUtils.formatDateTime(latestSample), CalendarUtils.formatDateTime(now));

		Calendar sampleDay = CalendarUtils.truncateToDate(latestSample);
		Calendar windowEnd = CalendarUtils.truncateToDate(now);
		windowEnd.add(DAY_OF_MONTH, +1);

		Calendar nextDay = (Calendar) sampleDay.clone();
		nextDay.add(DAY_OF_MONTH, +1);

		// Example: sample on the 3rd, now the 5th, so windowEnd is the 6th and nextDay the 4th,
		// giving the window 3rd to 4th. With the sample on the 5th the window is 5th to 6th. With
		// the sample on the 6th or later, the window runs from the day before the sample to the
		// 6th.
		if (nextDay.before(windowEnd))
			return new SamplerTimeWindowDto(sampleDay.getTime(), nextDay.getTime());
		if (sampleDay.before(windowEnd))
			return new SamplerTimeWindowDto(sampleDay.getTime(), windowEnd.getTime());

		Calendar prevDay = (Calendar) sampleDay.clone();
		prevDay.add(DAY_OF_MONTH, -1);
		return new SamplerTimeWindowDto(prevDay.getTime(), windowEnd.getTime());
	}
}
