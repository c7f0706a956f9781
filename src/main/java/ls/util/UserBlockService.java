/*
 * Transactional Spring service that deactivates users along with their seat reservations and
 * leases, and reactivates a blocked user only after it has tried to reserve seats for that user's
 * clients. unblockUser finds one client per product, tries a seat reservation for each through
 * SeatService, and merges the outcomes, so activation happens if any product gets a seat or if the
 * user has no clients. The class-level @Transactional wraps each public method in a transaction,
 * so a runtime exception such as an unexpected reservation state rolls back that method's work.
 */
package ls.util;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ls.entity.SeatReservationResult;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatReservation;
import ls.repository.model.UserUnblockResult;
import ls.service.SeatService;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserBlockService {

    private static final Logger log = LoggerFactory.getLogger(UserBlockService.class);

    private final SeatService reservationService;
    private final SeatReservationRepository seatReservationRepository;
    private final RebelUserRepository rebelUserRepository;
    private final AccessTokenRepository accessTokenRepository;
    private final LeaseRepository leaseRepository;

    public UserBlockService(SeatService reservationService,
                            SeatReservationRepository seatReservationRepository,
                            RebelUserRepository rebelUserRepository,
                            AccessTokenRepository accessTokenRepository,
                            LeaseRepository leaseRepository)
    {
        this.reservationService = reservationService;
        this.seatReservationRepository = seatReservationRepository;
        this.rebelUserRepository = rebelUserRepository;
        this.accessTokenRepository = accessTokenRepository;
        this.leaseRepository = leaseRepository;
    }

    /**
     * Deactivates the user, then all of the user's seat reservations, then expires the user's
     * leases.
     */
    public void deleteUser(@Nonnull RebelUser user) {
        rebelUserRepository.deactivateUser(user);
        seatReservationRepository.deactivateAll(user);
        leaseRepository.expireLeasesOf(user);
    }

    /**
     * Clears the active flag on the given object and saves it; unlike deleteUser, it leaves
     * reservations and leases unchanged.
     */
    public void deactivateUser(@Nonnull RebelUser user) {
        user.setActive(false);
        rebelUserRepository.saveUser(user);
    }

    /**
     * Deactivates each reservation the repository reports as belonging to an inactive user and
     * returns how many there were, 0 when none.
     */
    public int removeSeatReservations() {
        List<SeatReservation> reservations = seatReservationRepository.findInactiveUserReservations();
        for (SeatReservation reservation : reservations) {
            seatReservationRepository.deactivate(reservation);
        }
        return reservations.size();
    }

    /**
     * Deactivates each user the repository reports as an orphan and returns the count.
     */
    public int blockPendingUsers() {
        final List<RebelUser> users = rebelUserRepository.findOrphanUsers();

        for (RebelUser u : users) {
            log.debug("Block pending-blocked user: {}", u);
            rebelUserRepository.deactivateUser(u);
        }

        return users.size();
    }

    /**
     * An error result returns early, so the user stays blocked; otherwise the user is activated
     * and the same result is returned.
     */
    @Nonnull
    public UserUnblockResult unblockUser(@Nonnull RebelUser user) {
        final UserUnblockResult result = collectUnblockResults(user);
        if (result.isError()) {
            return result;
        }

        rebelUserRepository.activateUser(user);
        return result;
    }

    /**
     * Tries every Product value; products with no client for this user are skipped and add nothing
     * to the list.
     */
    @Nonnull
    private UserUnblockResult collectUnblockResults(@Nonnull RebelUser user) {
        final List<Pair<RebelClient,UserUnblockResult>> list = new ArrayList<>();

        for (Product p : Product.values()) {
            final RebelClient client = findClient(user, p);
            if (client != null) {
                client.setRebelUser(user);
                list.add(Pair.of(client, tryReserveSeat(client)));
            }
        }

        log.info("Unblock results: {}", list);
        return combineResults(list);
    }

    /**
     * Prefers the client of the user's active reservation for the product and otherwise asks the
     * user repository by user id; may return null, and the user id must be non-null.
     */
    private RebelClient findClient(@Nonnull RebelUser user, @Nonnull Product product) {
        final SeatReservation seatRes = seatReservationRepository.findActive(user, product);
        if (seatRes != null) {
            return seatRes.getRebelClient();
        }

        return rebelUserRepository.findActiveClient(user.getId().longValue(), product);
    }

    /**
     * The first non-error result wins, so [NO_SEAT_LICENSE, OK] gives OK; if all are errors the
     * first one is returned, so [NO_SEAT_TOKEN, NO_SEAT_LICENSE] gives NO_SEAT_TOKEN.
     */
    private UserUnblockResult combineResults(List<Pair<RebelClient, UserUnblockResult>> list) {
        // user with no clients may be unblocked freely
        if (list.isEmpty()) {
            return UserUnblockResult.OK;
        }

        for (Pair<RebelClient, UserUnblockResult> p : list) {
            final UserUnblockResult r = p.getRight();
            if (!r.isError()) {
                return r;
            }
        }

        return list.get(0).getRight();
    }

    @Nonnull
    private UserUnblockResult tryReserveSeat(RebelClient client) {
        // The access token is looked up by the id of the client's last token.
        final AccessToken token = accessTokenRepository.findById(client.getLastTokenId());

        final SeatReservationResult result = reservationService.tryReserveSeat(token, client, false);
        // Only the three listed outcomes are mapped; any other SeatReservationResult throws
        // IllegalStateException.
        switch (result) {
            case SUCCESS:
                return UserUnblockResult.OK;

            case NO_FREE_SEATS:
                return UserUnblockResult.NO_SEAT_LICENSE;

            case NO_FREE_TOKEN_SEATS:
                return UserUnblockResult.NO_SEAT_TOKEN;

            default:
                throw new IllegalStateException("Unexpected state while attempting to reserve a seat: " + result);
        }
    }

}
