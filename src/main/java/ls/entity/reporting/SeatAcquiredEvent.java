/*
 * Builds a tracking event for a client taking a seat, whether through a reservation or a lease;
 * both constructors reduce their input to the client, whose GUID, email, product name and version
 * become the event properties.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.Lease;
import ls.repository.model.RebelClient;
import ls.repository.model.SeatReservation;

import org.apache.commons.lang3.StringUtils;

public class SeatAcquiredEvent extends AbstractTrackEvent {

	private final RebelClient client;

	public SeatAcquiredEvent(SeatReservation seatReservation) {
		this.client = seatReservation.getRebelClient();
	}

	public SeatAcquiredEvent(Lease lease) {
		this.client = lease.getRebel();
	}

	@Override
	public String getName() {
		return "Seat Acquired";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Installation GUID", client.getGuid());
		// Surrounding whitespace is trimmed and a blank email becomes null before it reaches
		// encodeEmail.
		map.put("Email", encodeEmail(StringUtils.trimToNull(client.getEmail())));
		map.put("Product", client.getProduct().name());
		map.put("Product.Version", client.getVersion());
		return map;
	}
}
