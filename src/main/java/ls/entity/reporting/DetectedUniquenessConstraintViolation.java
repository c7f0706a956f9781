/*
 * Process-wide flags, one per constant, recording that a uniqueness violation was seen;
 * getMetricValues turns the raised flags into report entries.
 */
package ls.entity.reporting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public enum DetectedUniquenessConstraintViolation {
	REBEL_USER("Uniqueness Violation RebelUser"),
	SEAT_RESERVATION("Uniqueness Violation SeatReservation"),
	LEASE("Uniqueness Violation Lease");

	private final String reportValueName;
	/**
	 * Each constant owns one AtomicBoolean, so every caller in the process shares the flag and
	 * updates it atomically from any thread.
	 */
	private final AtomicBoolean flag = new AtomicBoolean();

	private DetectedUniquenessConstraintViolation(String reportValueName) {
		this.reportValueName = reportValueName;
	}

	/**
	 * Only raised flags appear, each mapped to true, in declaration order. This method does not
	 * clear them, so a flag stays in reports until reset is called.
	 */
	public static Map<String, Object> getMetricValues() {
		Map<String, Object> metricValues = new LinkedHashMap<>();
		for (DetectedUniquenessConstraintViolation value : DetectedUniquenessConstraintViolation.values()) {
			if (value.flag.get()) {
				metricValues.put(value.reportValueName, true);
			}
		}
		return metricValues;
	}

	public void set() {
		flag.set(true);
	}

	public void reset() {
		flag.set(false);
	}

	public boolean get() {
		return flag.get();
	}

	public String getValueName() {
		return reportValueName;
	}
}
