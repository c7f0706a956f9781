/*
 * Records that a client installation was used: it first tries to move the user's active seat
 * reservation for that product onto this client, then stamps the client's last-used time.
 * updateLastUsed runs reassignSeat before isLastUsedOrUnassigned, and each looks up the active
 * reservation for the same user and product. The timestamp is written only when no active
 * reservation exists or the reservation's last-used guid matches this client.
 */
package ls.service;

import javax.annotation.ParametersAreNonnullByDefault;

import licenseserver.repository.RebelClientRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.repository.model.RebelClient;
import ls.repository.model.SeatReservation;
import ls.util.DateFormats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ParametersAreNonnullByDefault
@Component
public class LastUsedService {
	private static final Logger logger = LoggerFactory.getLogger(LastUsedService.class);

	private final SeatReservationRepository reservationRepository;
	private final RebelClientRepository clientRepository;
	private final SeatService seatSwitcher;

	public LastUsedService(SeatReservationRepository reservationRepository, RebelClientRepository clientRepository, SeatService seatSwitcher) {
		this.reservationRepository = reservationRepository;
		this.clientRepository = clientRepository;
		this.seatSwitcher = seatSwitcher;
	}

	/**
	 * The switch attempt comes first so the check afterwards sees the reservation as it stands
	 * after any switch; if the switch is skipped and another client still holds the reservation,
	 * no timestamp is written.
	 */
	public void updateLastUsed(RebelClient client) {
		reassignSeat(client);

		if (isLastUsedOrUnassigned(client)) {
			clientRepository.touchLastUsed(client, DateFormats.now());
			logger.info("Updated last used");
		}
	}

	private boolean isLastUsedOrUnassigned(RebelClient client) {
		SeatReservation reservation = reservationRepository.findActive(client.getRebelUser(), client.getProduct());
		return reservation == null || reservation.hasSameGuidInLastUsed(client);
	}

	private void reassignSeat(RebelClient client) {
		SeatReservation reservation = reservationRepository.findActive(client.getRebelUser(), client.getProduct());
		if (reservation == null) return;

		// already reserved
		if (reservation.hasSameGuidInLastUsed(client)) return;

		// When the repository reports active reservations for this client, the reservation is not
		// moved, so one client is not given two seats.
		if (reservationRepository.hasActiveReservations(client)) {
			logger.info("Product installation is already last used on different seat reservation");
			return;
		}

		// The new reservation reuses the existing reservation's access token; a blocked
		// installation leaves everything unchanged.
		if (!seatSwitcher.isInstallationBlocked(reservation)) {
			seatSwitcher.createSeatReservation(reservation, client, reservation.getAccessToken());
			logger.info("Switched product installation from: {}", reservation.getRebelClient().getGuid());
		}
	}
}
