/*
 * Names an event carrying the given stats map, which the parent handles.
 */
package ls.entity.reporting;

import java.util.Map;

public class StatisticsEvent extends AbstractStatsEvent {

	public StatisticsEvent(Map<String, Object> stats) {
		super(stats);
	}

	@Override
	public String getName() {
		return "Statistics";
	}
}
