/*
 * Base for events that carry a statistics map from the caller, which is merged over the inherited
 * properties; it also maps an OS description to a coarse type.
 */
package ls.entity.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractStatsEvent extends AbstractTrackEvent {
	private final Map<String, Object> map;

	AbstractStatsEvent(Map<String, Object> map) {
		// Copies the map, so later changes by the caller do not alter this event.
		this.map = new LinkedHashMap<>(map);
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> props = super.calculateProperties();
		// Stats keys replace any key of the same name from the parent.
		props.putAll(map);
		return props;
	}

	/**
	 * "Mac" is checked before "Windows", so a string containing both yields "MacOS"; null yields
	 * "None" and anything else "Other". The match is case-sensitive.
	 */
	public static String getOsType(String value) {
		if (value == null) {
			return "None";
		}
		if (value.contains("Mac")) {
			return "MacOS";
		} else if (value.contains("Windows")) {
			return "Windows";
		} else {
			return "Other";
		}
	}
}
