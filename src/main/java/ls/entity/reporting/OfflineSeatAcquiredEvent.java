/*
 * Seat-acquired event for offline use that adds the period to what SeatAcquiredEvent reports.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.Lease;

public class OfflineSeatAcquiredEvent extends SeatAcquiredEvent {
	private final int period;

	public OfflineSeatAcquiredEvent(Lease lease, int period) {
		super(lease);
		this.period = period;
	}

	@Override
	public String getName() {
		return "Offline Seat Acquired";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// Period is a primitive int, so the key is always present and the null filter never
		// removes it.
		map.put("Period", period);
		return map;
	}
}
