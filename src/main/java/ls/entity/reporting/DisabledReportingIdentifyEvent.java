/*
 * Identify-only message that records when reporting was turned off.
 */
package ls.entity.reporting;

import java.util.Date;
import java.util.Map;

public class DisabledReportingIdentifyEvent extends ReportMessage {

	@Override
	public String getName() {
		return "Disabled Reporting";
	}

	@Override
	public ReportingType getReportingType() {
		return ReportingType.IDENTIFY_ONLY;
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// The timestamp is taken at the first getProperties call and then cached; it is not taken
		// at construction.
		map.put("Disabled-Reporting-At", toMixpanelTimestamp(new Date()));
		return map;
	}
}
