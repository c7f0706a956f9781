/*
 * Reserves, transfers, refuses and releases per-product seats for clients, and chooses whether a
 * seat comes from the RebelSuite pool or the product's standalone pool. A request flows from
 * tryReserveSeat through resolveExistingReservation to createSeatReservation, which asks
 * resolveSeatResult for a pool or a refusal. It then saves the reservation, updates the user's
 * RebelSuite flag, schedules a report and checks for pool exhaustion. When the standalone and
 * RebelSuite pools are both full, a seat can be freed by moving another RebelSuite user to
 * standalone seats. A startup task removes duplicate active reservations per user and product.
 */
package ls.service;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;

import ls.entity.SeatReservationResult;
import ls.entity.json.JsonResponseService;
import ls.entity.json.SimpleJsonResponse;
import ls.entity.reporting.SeatAcquiredEvent;
import ls.jobs.ReportDispatcher;
import ls.util.CalendarUtils;
import ls.util.DateFormats;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RebelClientRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.EventType;
import ls.repository.model.InternalStorage;
import ls.repository.model.Lease;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.repository.model.SeatReservation;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *
 * Handles reserving seats from the seat pools for clients.
 *
 */
@ParametersAreNonnullByDefault
@Service
public class SeatService {

    /**
     * The logger is package-private so that DuplicateCleanupTask can log through it.
     */
    final static Logger LOG = LoggerFactory.getLogger(SeatService.class);
    private final EventRepository eventRepository;
    private final LeaseRepository leaseRepository;
    private final GlobalScheduler globalScheduler;
    private final ReportDispatcher reportDispatcher;
    private final NotificationService notificationService;
    private final EbeanServer ebeanServer;
    private final LicenseRepository seatPoolRepository;
    private final JsonResponseService jsonResponses;
    private final SystemSettingsRepository internalStorageRepository;
    private final SeatReservationRepository seatReservationRepository;
    private final RebelUserRepository rebelUserRepository;
    private final AccessTokenRepository tokenSeatCounter;
    private final ServerEnvironment serverEnvironment;
    private final ServerUrlBuilder licenseServerUrlProvider;
    private final RebelClientRepository rebelClientRepository;

    public SeatService(EventRepository eventRepository, LeaseRepository leaseRepository, GlobalScheduler globalScheduler, ReportDispatcher reportDispatcher, NotificationService notificationService, EbeanServer ebeanServer, LicenseRepository seatPoolRepository, JsonResponseService jsonResponses, SystemSettingsRepository internalStorageRepository, SeatReservationRepository seatReservationRepository, RebelUserRepository rebelUserRepository, AccessTokenRepository tokenSeatCounter, ServerEnvironment serverEnvironment, ServerUrlBuilder licenseServerUrlProvider, RebelClientRepository rebelClientRepository) {
        this.eventRepository = eventRepository;
        this.leaseRepository = leaseRepository;
        this.globalScheduler = globalScheduler;
        this.reportDispatcher = reportDispatcher;
        this.notificationService = notificationService;
        this.ebeanServer = ebeanServer;
        this.seatPoolRepository = seatPoolRepository;
        this.jsonResponses = jsonResponses;
        this.internalStorageRepository = internalStorageRepository;
        this.seatReservationRepository = seatReservationRepository;
        this.rebelUserRepository = rebelUserRepository;
        this.tokenSeatCounter = tokenSeatCounter;
        this.serverEnvironment = serverEnvironment;
        this.licenseServerUrlProvider = licenseServerUrlProvider;
        this.rebelClientRepository = rebelClientRepository;
    }

    /**
     * Runs the full reservation flow and turns the result into the matching JSON response.
     */
    @Nonnull
    public SimpleJsonResponse acquireSeatResponse(AccessToken token, RebelClient client, boolean offline) {
        SeatReservationResult reservationResult = tryReserveSeat(token, client, offline);
        return toJsonResponse(reservationResult);
    }

    private SimpleJsonResponse toJsonResponse(SeatReservationResult reservationResult) {
        switch (reservationResult) {
            case SUCCESS:
                return jsonResponses.getSuccessResponse();
            case SEAT_TAKEN_LESS_THAN_HOUR_AGO:
                return jsonResponses.getSeatReservedLessThanHourAgoResponse();
            case OFFLINE_SEAT_ON_ANOTHER_DEVICE:
                return jsonResponses.getSeatReservedOfflineLeaseExistsResponse();
            case NO_FREE_SEATS:
                return jsonResponses.getSeatsExhaustedResponse();
            case NO_FREE_TOKEN_SEATS:
                return jsonResponses.getTeamLimitExceededResponse();
        }
        // Reached only when the result has no case in the switch above.
        throw new IllegalStateException("Could not reserve a seat: " + reservationResult);
    }

    /**
     * The holding client is compared by id, so a repeated request from the same client only
     * refreshes updatedAt and succeeds. A request from another client of the same user is resolved
     * against the holder's active lease.
     */
    @Nonnull
    public SeatReservationResult tryReserveSeat(AccessToken token, RebelClient client, boolean offline) {
        RebelUser rebelUser = client.getRebelUser();
        SeatReservation currentReservation = seatReservationRepository.findActive(rebelUser, client.getProduct());
        // This timestamp serves as "now" when checking whether the holder's offline lease has
        // expired.
        Calendar updatedAt = Calendar.getInstance();

        if (currentReservation != null) {
            // The reservation is refreshed from the database so that the holder and block date
            // compared below are current.
            ebeanServer.refresh(currentReservation);
            if (client.getId().equals(currentReservation.getRebelClient().getId())) {
                // the requesting client already holds the reservation
                currentReservation.setUpdatedAt(new Date());
                seatReservationRepository.save(currentReservation);
                return SeatReservationResult.SUCCESS;
            } else {
                Lease lease = leaseRepository.findUniqueActiveByRebel(currentReservation.getRebelClient().getId());

                return resolveExistingReservation(token, client, currentReservation, lease, updatedAt, offline);
            }
        }

        return createSeatReservation(null, client, token);
    }

    /**
     * Outcomes in order: a valid offline lease refuses the request; a blocked client is refused;
     * with other active clients the seat is transferred unless installation is blocked; an offline
     * request forces a transfer; otherwise success without any change.
     */
    @Nonnull
    private SeatReservationResult resolveExistingReservation(AccessToken token, RebelClient client, SeatReservation currentReservation, Lease lease, Calendar updatedAt, boolean offline) {
        if (isLeaseAvailable(lease, updatedAt)) {

            if (isInstallationBlocked(currentReservation)) {
                Date dateBlockedUntil = currentReservation.getProductInstallationBlockedUntil();
                // The requesting client inherits the reservation's installation-block date before
                // client.isBlocked() is checked below.
                rebelClientRepository.blockUntil(client, dateBlockedUntil);
                LOG.info("Product installation is blocked until: {}", dateBlockedUntil);
            }

            if (client.isBlocked()) {
                LOG.warn("Can't reserve seat: the seat was used less than a hour ago for user {}", client.getEmail());
                return SeatReservationResult.SEAT_TAKEN_LESS_THAN_HOUR_AGO;

            } else if (hasOtherActiveClients(client)) {
                // check if it's possible to release the reservation?
                if (isInstallationBlocked(currentReservation)) {
                    LOG.warn("Can't reserve seat: the seat was reserved less than a hour ago for user {}", client.getEmail());
                    return SeatReservationResult.SEAT_TAKEN_LESS_THAN_HOUR_AGO;
                }
                LOG.info("Switched product installation from: {}", currentReservation);
                return createSeatReservation(currentReservation, client, token);
            } else if (offline) {
                LOG.info("Switched product installation because of offline request from: {}", currentReservation);
                return createSeatReservation(currentReservation, client, token);
            } else {
                // The existing reservation stays with the other client, yet the caller still gets
                // SUCCESS.
                return SeatReservationResult.SUCCESS;
            }
        } else {
            LOG.warn("Can't reserve seat: client {} has offline seat active", client.getEmail());
            return SeatReservationResult.OFFLINE_SEAT_ON_ANOTHER_DEVICE;
        }
    }

    /**
     * A non-null currentReservation marks a transfer. It is deactivated before the pool is
     * resolved and stays deactivated even if the request is then refused.
     */
    @Nonnull
    public SeatReservationResult createSeatReservation(@Nullable SeatReservation currentReservation, RebelClient client, AccessToken token) {
        if (currentReservation != null) {
            seatReservationRepository.deactivate(currentReservation);
        }

        Pair<SeatReservationResult, SeatPoolType> poolResult = resolveSeatResult(client, token, currentReservation);
        // A null pool means refusal, and the left value carries the reason.
        if (poolResult.getRight() == null) {
            return poolResult.getLeft();
        }
        SeatPoolType poolType = poolResult.getRight();
        LOG.info("New seatReservation will come from pool type {} for client {}", poolType, client);

        SeatReservation newSeatReservation = new SeatReservation();
        newSeatReservation.setRebelClient(client);
        newSeatReservation.setAccessToken(token);
        newSeatReservation.setActive(true);
        newSeatReservation.setReservedAt(DateFormats.now());
        // reservedAt and updatedAt share one instant, so a fresh reservation counts as never
        // updated.
        newSeatReservation.setUpdatedAt(newSeatReservation.getReservedAt());
        seatReservationRepository.save(newSeatReservation);

        // For products the RebelSuite pool supports, the user's flag follows the pool just used,
        // so a standalone seat clears a flag that was set before.
        if (SeatPoolType.RebelSuite.supports(token.getProduct())) {
            RebelUser user = client.getRebelUser();
            user.setUsingRebelSuite(poolType == SeatPoolType.RebelSuite);
            rebelUserRepository.saveUser(user);
        }

        LOG.info("Giving out a new SeatReservation: {}", newSeatReservation);

        reportDispatcher.scheduleReport(new SeatAcquiredEvent(newSeatReservation));

        // Exhaustion is checked for the pool the seat came from, after the reservation is saved,
        // so the new seat is counted.
        notificationService.notifyIfExhausted(poolType, licenseServerUrlProvider.getBaseUrl());

        return SeatReservationResult.SUCCESS;
    }

    /**
     * Any product other than JRebel always returns true. For JRebel the result is true only when
     * the user has more than one client and none of them, the requester included, was used within
     * 30 days. For example, with two clients and one used five days ago, it returns false.
     */
    private boolean hasOtherActiveClients(RebelClient someClient) {
        if (someClient.getProduct() != Product.JRebel) {
            return true;
        }

        List<RebelClient> recentClients = rebelClientRepository.findClientsByUser(someClient.getRebelUser());
        if (recentClients.size() > 1) {

            // return false as soon as any of the user's clients was used within the last 30 days

            for (RebelClient rebelClient : recentClients) {
                if (rebelClient.hasUsedWithinLast30Days()) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Checks if parameter lease is still available to keep continuing offline usage of the Seat
     *
     * @param lease existing Lease or null
     * @param now   current calendar
     * @return false if there is an offline lease that is available
     */
    private boolean isLeaseAvailable(@Nullable Lease lease, Calendar now) {
        if (lease == null) {
            return true;
        }
        // A missing or online lease never blocks. An offline lease blocks until its validUntil
        // time has passed.
        return !lease.isOffline() || now.after(lease.getValidUntil());
    }

    /**
     * Runs after construction. Outside test environments it hands the duplicate cleanup to the
     * global scheduler.
     */
    @PostConstruct
    public void init() {
        if (serverEnvironment.isTest()) {
            return;
        }
        globalScheduler.execute(DuplicateCleanupTask.create(this));
    }

    /**
     * Package-private so that DuplicateCleanupTask can call it. It returns the number of
     * reservations deactivated across all users.
     */
    final int removeDuplicateSeats() {
        int removedCount = 0;
        List<SeatReservation> allActiveReservations = seatReservationRepository.findAllActive();
        // Reservations are grouped by rebel user id. Each group is then deduplicated by product on
        // its own.
        Multimap<Object, SeatReservation> reservationsIndexedByUserId = Multimaps.index(allActiveReservations, RebelUserIdFunction.getInstance());

        for (Collection<SeatReservation> reservationsForSingleUser : reservationsIndexedByUserId.asMap().values()) {
            try {
                removedCount += deduplicateReservations(reservationsForSingleUser);
            } catch (Exception e) {
                // A failure for one user is logged and skipped, and the remaining users are still
                // processed.
                LOG.warn("Error deduplication seats: {}", reservationsForSingleUser, e);
            }
        }

        if (removedCount > 0) {
            LOG.info("Removing duplicate entries finished, nr removed: {}", removedCount);
        }

        return removedCount;
    }

    /**
     * For each product (taken from the access token) the newest reservedAt is kept, and every
     * other reservation is deactivated. For example, JRebel reservations from 10:00 and 11:00 keep
     * the 11:00 one and count 1. On equal times, the one seen later wins.
     */
    private int deduplicateReservations(Collection<SeatReservation> reservationsForSingleUser) {
        int count = 0;
        Map<Product, SeatReservation> reservationsByProduct = new HashMap<Product, SeatReservation>();
        for (SeatReservation seatReservation : reservationsForSingleUser) {
            Product product = seatReservation.getAccessToken().getProduct();
            if (reservationsByProduct.containsKey(product)) {
                SeatReservation cachedSeat = reservationsByProduct.get(product);
                if (cachedSeat.getReservedAt().getTime() > seatReservation.getReservedAt().getTime()) {
                    seatReservationRepository.deactivate(seatReservation);
                } else {
                    SeatReservation previousReservation = reservationsByProduct.put(product, seatReservation);
                    assert previousReservation != null;
                    seatReservationRepository.deactivate(previousReservation);
                }
                count++;
            } else {
                reservationsByProduct.put(product, seatReservation);
            }
        }
        return count;
    }

    /**
     * En masse deactivation of SeatReservations belonging to tokens in a group.
     */
    public void deactivateGroupReservations(AccessGroup group) {
        int nrDeactivatedGroupReservations = 0;
        List<AccessToken> tokens = group.getTokens();

        List<SeatReservation> allReservations = seatReservationRepository.findAllActive();

        Set<RebelUser> usersNeedingSeatUpdate = new HashSet<>();
        // Reservations are matched to the group's tokens by id, checking every token against every
        // active reservation.
        for (SeatReservation reservation : allReservations) {
            for (AccessToken token : tokens) {
                if (reservation.getAccessToken().getId().equals(token.getId())) {
                    nrDeactivatedGroupReservations++;
                    seatReservationRepository.deactivate(reservation);
                    usersNeedingSeatUpdate.add(reservation.getRebelClient().getRebelUser());
                }
            }
        }

        for (RebelUser rebelUser : usersNeedingSeatUpdate) {
            // The RebelSuite flag is cleared only when the user has no active reservation left.
            // Every affected user is saved either way.
            if (rebelUser.isUsingRebelSuite() && seatReservationRepository.findAllActiveByUser(rebelUser).isEmpty()) {
                LOG.info("User {} doesn't have any SeatReservations left, disabling RebelSuite flag", rebelUser);
                rebelUser.setUsingRebelSuite(false);
            }
            rebelUserRepository.saveUser(rebelUser);
        }

        if (nrDeactivatedGroupReservations > 0) {
            LOG.info("Deactivated {} SeatReservation{} belonging to the deleted group", nrDeactivatedGroupReservations, nrDeactivatedGroupReservations == 1 ? "" : "s");
        }
    }

    /**
     * Returns null when the request would get a seat. Otherwise it returns the refusal response.
     * This is not read-only: resolveSeatResult can record events or move another user off
     * RebelSuite.
     */
    @Nullable
    public SimpleJsonResponse getReservationResponse(RebelClient client, AccessToken token, SeatReservation seatReservation) {
        SeatReservationResult result = resolveSeatResult(client, token, seatReservation).getLeft();
        if (result == null) {
            return null;
        }
        return toJsonResponse(result);
    }

    /**
     * The left value is a refusal reason and the right value is the pool to use; whichever path
     * returns, exactly one of them is non-null. RebelSuite is tried first. A transfer skips both
     * capacity checks. For new seats, pool exhaustion is checked before the token's user limit.
     */
    @Nonnull
    public Pair<SeatReservationResult, SeatPoolType> resolveSeatResult(RebelClient client, AccessToken token, @Nullable SeatReservation currentReservation) {
        boolean isSeatTransfer = currentReservation != null;

        if (canUseRebelSuite(client, token, isSeatTransfer)) {
            return Pair.of(null, SeatPoolType.RebelSuite);
        }
        Pair<SeatPoolType, Integer> availableSeats = findStandalonePool(client, token, isSeatTransfer);
        SeatPoolType standalonePool = availableSeats.getLeft();
        int freeSeats = availableSeats.getRight();

        // a seat transfer does not need a free seat
        if (isSeatTransfer) {
            return Pair.of(null, standalonePool);
        }

        if (freeSeats == 0) {
            LOG.info("Refused {} lease acquire request: seats exhausted! (requester ip = {}, os-username = {})", token.getProduct(), client.getIp(), client.getUsername());
            notifySeatPoolExhausted(token.getProduct());
            return Pair.of(SeatReservationResult.NO_FREE_SEATS, null);
        }

        // The limit applies only to tokens with a max-users restriction. The token's existing seat
        // count is compared against getMaxUsers.
        if (token.hasMaxUsersRestriction() && tokenSeatCounter.countSeatsById(token.getId()) >= token.getMaxUsers()) {
            LOG.info("Refused {} lease acquire request: {} token seats exhausted! (requester ip = {}, os-username = {})", token.getProduct(), token.getName(), client.getIp(), client.getUsername());
            notifyGroupLimitExceeded(token.getGroup(), token.getProduct());
            return Pair.of(SeatReservationResult.NO_FREE_TOKEN_SEATS, null);
        }

        return Pair.of(null, standalonePool);
    }

    /**
     * Requires a product the RebelSuite pool supports. A user already on RebelSuite keeps it for a
     * transfer or while holding other products' seats. Otherwise, only a new request from a user
     * who already holds another product's seat gets it, and only if a RebelSuite seat is free.
     */
    private boolean canUseRebelSuite(RebelClient client, AccessToken token, boolean isSeatTransfer) {
        if (!SeatPoolType.RebelSuite.supports(token.getProduct())) {
            return false;
        }

        if (client.getRebelUser().isUsingRebelSuite()) {
            // user can reuse RebelSuite seats only:
            // - when another product seat is being transfered (deallocate old seat, acquire another one for different product).
            // - when the user already holds seats for other products.
            return isSeatTransfer || hasOtherProductSeats(client, token);
        }

        // For example, a user holding only an XRebel seat who asks for JRebel while RebelSuite has
        // 2 free seats gets a RebelSuite seat.
        boolean hasFreeRebelSuiteSeat = seatPoolRepository.getFreeSeats(SeatPoolType.RebelSuite) > 0;

        return !isSeatTransfer && hasOtherProductSeats(client, token) && hasFreeRebelSuiteSeat;
    }

    /**
     * Returns the chosen pool and its free-seat count. The count is 1 when a RebelSuite seat was
     * freed by switching another user.
     */
    @Nonnull
    private Pair<SeatPoolType, Integer> findStandalonePool(RebelClient client, AccessToken token, boolean isSeatTransfer) {
        Product product = token.getProduct();
        SeatPoolType standalonePool = SeatPoolType.getStandalonePool(product);
        int freeSeats = seatPoolRepository.getFreeSeats(standalonePool);
        boolean hasRebelSuiteOnly = seatPoolRepository.countActiveSeats(SeatPoolType.RebelSuite) > 0;

        // The fallback applies only to new requests, when the standalone pool is full, RebelSuite
        // has active seats and supports the product.
        if (!isSeatTransfer && freeSeats == 0 && hasRebelSuiteOnly && SeatPoolType.RebelSuite.supports(product)) {
            freeSeats = seatPoolRepository.getFreeSeats(SeatPoolType.RebelSuite);
            if (freeSeats > 0) {
                standalonePool = SeatPoolType.RebelSuite;
            } else if (canSwitchToRebelSuite(client, product)) {
                // switchOneUserToStandalone has released a RebelSuite seat, so exactly one seat is
                // treated as free.
                freeSeats = 1;
                standalonePool = SeatPoolType.RebelSuite;
            }
        }

        return Pair.of(standalonePool, freeSeats);
    }

    /**
     * Products are gathered from the user's other active products plus every product with free
     * seats. The LinkedHashSet drops duplicates and keeps that order.
     */
    private boolean canSwitchToRebelSuite(RebelClient client, Product product) {
        Set<Product> productsToConsider = new LinkedHashSet<>();
        productsToConsider.addAll(getOtherActiveProducts(client, product));
        productsToConsider.addAll(getProductsWithFreeSeats());

        return canMoveToRebelSuite(new ArrayList<>(productsToConsider));
    }

    @Nonnull
    private List<Product> getProductsWithFreeSeats() {
        List<Product> productsWithFreeSeats = new ArrayList<>();
        for (Product availableProduct : Product.values()) {
            if (seatPoolRepository.getFreeSeatsForProduct(availableProduct) > 0) {
                productsWithFreeSeats.add(availableProduct);
            }
        }
        return productsWithFreeSeats;
    }

    private boolean hasOtherProductSeats(RebelClient client, AccessToken token) {
        List<Product> activeProducts = getOtherActiveProducts(client, token.getProduct());
        return !activeProducts.isEmpty();
    }

    @Nonnull
    private List<Product> getOtherActiveProducts(RebelClient client, Product product) {
        Set<Product> userProducts = new LinkedHashSet<Product>();
        for (SeatReservation reservation : seatReservationRepository.findAllActiveByUser(client.getRebelUser())) {
            userProducts.add(reservation.getAccessToken().getProduct());
        }
        userProducts.remove(product);
        return new ArrayList<>(userProducts);
    }

    /**
     * The RebelSuite products left after removing the considered ones become the no_seat_products
     * list for the query. For example, with suite products A, B and C and {B} considered, the list
     * is [A, C].
     */
    private boolean canMoveToRebelSuite(List<Product> activeProducts) {
        if (activeProducts.isEmpty()) {
            return false;
        }

        List<Product> rebelSuiteProducts = new ArrayList<>(SeatPoolType.RebelSuite.getProducts());
        rebelSuiteProducts.removeAll(activeProducts);

        return switchOneUserToStandalone(rebelSuiteProducts);
    }

    /**
     * Picks one active RebelSuite user who holds no active reservation for any listed product. It
     * prefers the fewest distinct products, then the oldest last_active_at, takes only the first
     * row, clears that user's flag and counts the switch.
     */
    private boolean switchOneUserToStandalone(List<Product> products) {
        SqlRow row = ebeanServer.createSqlQuery("SELECT ru.id AS rebel_user_id, count(DISTINCT at1.product) AS product_count, max(rc1.last_active_at) AS last_used FROM rebel_user ru " +
                "  JOIN rebel_client rc1 ON rc1.rebel_user_id = ru.id " +
                "  JOIN seat_reservation sr1 ON sr1.rebel_client_id = rc1.id AND sr1.is_active = TRUE " +
                "  JOIN access_token at1 ON at1.id = sr1.access_token_id WHERE 1 = 1 " +
                " AND ru.is_active = TRUE " +
                "  AND ru.using_rebel_suite = TRUE " +
                "  AND NOT exists( " +
                "    SELECT 1 " +
                "    FROM dual " +
                "      JOIN rebel_client rc2 ON rc2.rebel_user_id = ru.id " +
                "      JOIN seat_reservation sr2 ON sr2.rebel_client_id = rc2.id AND sr2.is_active " +
                "      JOIN access_token at2 ON at2.id = sr2.access_token_id " +
                "    WHERE at2.product IN (:no_seat_products) " +
                "  )" +
                "GROUP BY ru.id ORDER BY product_count ASC, last_used ASC")
                .setParameter("no_seat_products", products)
                .setMaxRows(1)
                .findUnique();

        // No candidate user means no seat can be freed, so the caller keeps its zero free-seat
        // count.
        if (row == null) {
            return false;
        }

        RebelUser rebelUser = rebelUserRepository.findById(row.getLong("rebel_user_id"));
        assert rebelUser != null;
        rebelUser.setUsingRebelSuite(false);
        rebelUserRepository.saveUser(rebelUser);
        LOG.info("Seat switched to standalone for user {}", rebelUser);

        // SWITCH_COUNT in internal storage counts every successful switch.
        internalStorageRepository.incrementLong(InternalStorage.Key.SWITCH_COUNT);
        return true;
    }

    private void notifySeatPoolExhausted(Product product) {
        Map<String, Object> info = new HashMap<>();
        info.put("product", product.getProductName());
        // The event is passed a cutoff one hour back, so repeated refusals go through
        // recordEventIfSince with that window.
        eventRepository.recordEventIfSince(EventType.NOT_ENOUGH_SEATS_IN_WHOLE_SEAT_POOL, null, info, getOneHourAgo());
    }

    private Date getOneHourAgo() {
        return CalendarUtils.addFields(Calendar.HOUR_OF_DAY, -1).getTime();
    }

    private void notifyGroupLimitExceeded(AccessGroup group, Product product) {
        Map<String, Object> info = new HashMap<>();
        info.put("product", product.getProductName());
        // The "limit" value is the product's seat count from the license repository, not the
        // token's max users.
        info.put("limit", seatPoolRepository.countSeatsForProduct(product));
        info.put("group", group.getName());
        eventRepository.recordEventIfSince(EventType.EXCEED_GROUP_LIMIT, null, info, getOneHourAgo());
    }

    /**
     * A null client is a no-op. Otherwise every active reservation of the client is deactivated,
     * and every active lease is expired and saved.
     */
    public void releaseClientSeats(@Nullable RebelClient client) {
        if (client == null) {
            return;
        }

        for (SeatReservation reservation : seatReservationRepository.findAllActiveByClient(client)) {
            seatReservationRepository.deactivate(reservation);
        }

        for (Lease lease : leaseRepository.findActiveByRebel(client.getId())) {
            leaseRepository.expireLease(lease);
            leaseRepository.save(lease);
        }
    }

    /**
     * SeatReservation can be released if there are other seats held by the same user,
     * but not before its product installation block has passed.
     *
     * @return true if seat is blocked from transferring to some other user
     */
    public boolean isInstallationBlocked(SeatReservation seatReservation) {
        Date now = DateFormats.now();
        // For example, with a block until 14:00, a check at 13:30 returns true only if the user
        // has another active reservation. A sole reservation is never blocked.
        return now.before(seatReservation.getProductInstallationBlockedUntil()) && !seatReservationRepository.isSoleActiveReservation(seatReservation);
    }
}
