/*
 * Frees seats in a pool type when more users hold active seats than allowed, by deactivating
 * reservations and expiring leases. Native SQL picks the users who go first. releaseSeats works
 * out the excess and dispatches on pool type. RebelSuite is released per user and clears that
 * user's suite flag; other pools are released per seat reservation for the pool's products, and
 * only for users not on the suite. Both queries rank by BOOL_OR of the unexpired leases' offline
 * flags, which PostgreSQL sorts ascending with false first and NULL, meaning no unexpired lease,
 * last.
 */
package ls.service;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;

import java.util.List;

import javax.annotation.Nonnull;

import licenseserver.repository.LeaseRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.repository.model.Lease;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.repository.model.SeatReservation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SeatPoolReleaser {

	private static final Logger logger = LoggerFactory.getLogger(SeatService.class);

	private final EbeanServer ebeanServer;
	private final LeaseRepository leaseRepository;
	private final SeatReservationRepository seatReservationRepository;
	private final RebelUserRepository rebelUserRepository;

	public SeatPoolReleaser(EbeanServer ebeanServer,
							LeaseRepository leaseRepository,
							SeatReservationRepository seatReservationRepository,
							RebelUserRepository rebelUserRepository) {
		this.ebeanServer = ebeanServer;
		this.leaseRepository = leaseRepository;
		this.seatReservationRepository = seatReservationRepository;
		this.rebelUserRepository = rebelUserRepository;
	}

	/**
	 * Example: 12 active users with a maximum of 10 releases 2 and returns 2, while 8 active users
	 * gives -2, releases nothing and returns 0. The return value is the count asked for, not a
	 * count of rows actually freed.
	 */
	public int releaseSeats(@Nonnull SeatPoolType poolType, int maxSeatsToLeave) {
		int activeSeats = seatReservationRepository.countActiveUsers(poolType);
		int seatsToRelease = activeSeats - maxSeatsToLeave;

		if (seatsToRelease > 0) {
			releaseByType(poolType, seatsToRelease);
		}
		return Math.max(seatsToRelease, 0);
	}

	private void releaseByType(@Nonnull SeatPoolType poolType, int seatsToRelease) {
		if (poolType == SeatPoolType.RebelSuite) {
			releaseSuiteSeats(seatsToRelease);
		} else {
			releaseProductSeats(poolType, seatsToRelease);
		}
	}

	/**
	 * Each row is one active reservation, and setMaxRows caps the rows at the excess, so each row
	 * frees at most one seat. Ties on the offline flag fall to the reservation's oldest update
	 * time, then the user id.
	 */
	private void releaseProductSeats(@Nonnull SeatPoolType poolType, int seatsToRelease) {
		String sql = "" +
				"SELECT ru.id, BOOL_OR(l.offline) offline, sr.id sr_id " +
				"FROM rebel_user ru " +
				"  JOIN rebel_client rc ON ru.id = rc.rebel_user_id AND rc.product IN (:product) " +
				"  JOIN seat_reservation sr ON rc.id = sr.rebel_client_id AND sr.is_active " +
				"  LEFT JOIN lease l ON rc.id = l.rebel_id AND NOT l.expired " +
				"WHERE ru.is_active AND NOT ru.using_rebel_suite " +
				"GROUP BY ru.id, sr.id, sr.updated_at ORDER BY offline, sr.updated_at, ru.id ASC";

		List<SqlRow> sqlRows = ebeanServer.createSqlQuery(sql)
				.setParameter("product", poolType.getProducts())
				.setMaxRows(seatsToRelease)
				.findList();

		for (SqlRow row : sqlRows) {
			Long seatReservationId = row.getLong("sr_id");
			SeatReservation seatReservation = seatReservationRepository.findById(seatReservationId);
			// A reservation that cannot be found again is logged and skipped, so fewer seats than
			// requested may be freed.
			if (seatReservation == null) {
				logger.warn("Expected to find SeatReservation with id {} but found none", seatReservationId);
				continue;
			}

			seatReservationRepository.deactivate(seatReservation);
			// Leases are found by the reservation's client id, and each one is expired and saved
			// on its own.
			List<Lease> leases = leaseRepository.findActiveByRebel(seatReservation.getRebelClient().getId());
			for (Lease lease : leases) {
				leaseRepository.expireLease(lease);
				leaseRepository.save(lease);
			}
		}
	}

	/**
	 * Works per user, not per reservation: every reservation of a chosen user is deactivated and
	 * every lease expired. Clearing the suite flag then takes the user out of this query. Within
	 * an offline group, the users whose most recent client activity is oldest go first.
	 */
	private void releaseSuiteSeats(int seatsToRelease) {
		// order by offline status, then last active time
		String sql = "" +
				"SELECT ru.id ru_id, max(rc.last_active_at) last_active, BOOL_OR(l.offline) offline " +
				"  FROM rebel_user ru " +
				"  JOIN rebel_client rc ON rc.rebel_user_id = ru.id " +
				"  JOIN seat_reservation sr ON sr.rebel_client_id = rc.id AND sr.is_active " +
				"  LEFT JOIN lease l ON rc.id = l.rebel_id AND NOT l.expired " +
				" WHERE ru.is_active AND ru.using_rebel_suite " +
				"GROUP BY ru.id ORDER BY offline ASC, last_active ASC, ru.id ASC";

		List<SqlRow> rs = ebeanServer.createSqlQuery(sql).setMaxRows(seatsToRelease).findList();
		for (SqlRow sqlRow : rs) {
			RebelUser user = rebelUserRepository.findById(sqlRow.getLong("ru_id"));

			seatReservationRepository.deactivateAll(user);
			leaseRepository.expireLeasesOf(user);
			user.setUsingRebelSuite(false);
			rebelUserRepository.saveUser(user);
		}
	}

}
