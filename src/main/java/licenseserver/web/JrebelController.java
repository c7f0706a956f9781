/*
 * Answers agent POST requests under /jrebel and /agent. It creates or reuses seat leases, renews
 * them, reports license status, frees seats when a client is reinstalled and records migration
 * results. createLease is the main path: it stops clients that still need email verification,
 * cleans up duplicate leases and reservations, checks seats and offline rules, acquires the seat,
 * takes it from another client's lease if needed, marks the client leased and saves the lease.
 * Handlers that use the client and its access token read them from request attributes that must be
 * set before the handler runs. All handlers share a class-level transaction.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.Resource;

import ls.entity.json.JsonResponseService;
import ls.entity.json.LeaseCreateDto;
import ls.entity.json.LeaseUpdateDto;
import ls.entity.json.LicenseStatusDto;
import ls.entity.json.SimpleJsonResponse;
import ls.entity.reporting.NewRebelClientConfirmedEvent;
import ls.entity.reporting.OfflineSeatAcquiredEvent;
import ls.jobs.ReportDispatcher;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.MigrationStatusRepository;
import licenseserver.repository.RebelClientRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.Lease;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatReservation;
import ls.service.ActivationLinkService;
import ls.service.DomainVerificationService;
import ls.service.LeaseDtoFactory;
import ls.service.SeatService;
import ls.service.ServerUrlBuilder;
import ls.support.ActivationManager;
import ls.support.SeatLevels;
import ls.util.CalendarUtils;
import ls.util.JsonService;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;
import ls.web.annotation.AgentEndpoint;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Transactional
@RequestMapping({ "/jrebel", "/agent" })
public class JrebelController {

  private static final Logger LOG = LoggerFactory.getLogger(JrebelController.class);

  public static final String USERNAME = "username";

  public static final String GUID = "guid";

  private static final String OLD_GUID = "oldGuid";

  public static final String CLIENT_TIME = "clientTime";

  public static final String TOKEN = "token";

  private static final String RANDOMNESS = "randomness";

  private static final String OFFLINE = "offline";

  private static final String OFFLINE_DAYS = "offlineDays";

  public static final String REBEL_VERSION = "rebelVersion";

  public static final String DEFINED_USER_ID = "definedUserId";

  public static final String SIGNATURE = "signature";

  public static final String PRODUCT = "product";

  public static final String REBEL = "rebel";

  // Holds the same value as TOKEN, and names the request attribute that carries the access token.
  public static final String TOKEN_KEY = "token";

  // Injected resources:

  @Resource
  private SeatService clientSeatService;
  @Resource
  private ReportDispatcher eventPublisher;
  @Resource
  private MailServiceSelector mailService;
  @Resource
  private LeaseRepository leaseRepository;
  @Resource
  private LeaseDtoFactory leaseDtoMapper;
  @Resource
  private MigrationStatusRepository clientMigrationRepository;
  @Resource
  private NamedParameterJdbcTemplate jdbcTemplate;
  @Resource
  private ActivationManager licenseSupport;
  @Resource
  private SettingsManager serverConfigRepository;
  @Resource
  private LicenseRepository seatCountRepository;
  @Resource
  private ActivationLinkService activationTokenService;
  @Resource
  private JsonResponseService responseWrapper;
  @Resource
  private SystemSettingsRepository internalStorageRepository;
  @Resource
  private SeatReservationRepository seatReservationRepository;
  @Resource
  private RebelUserRepository rebelUserRepository;
  @Resource
  private RebelClientRepository rebelClientRepository;
  @Resource
  private DomainVerificationService clientPolicyService;
  @Resource
  private JsonService responses;
  @Resource
  private ServerUrlBuilder urlBuilder;


  // Covers only the handlers in this controller: any BeansException they raise is logged and
  // answered with the optimistic-locking JSON.
  @ExceptionHandler
  @ResponseBody
  public JsonNode handleAgentError(BeansException exception) {
    LOG.warn("Agent request error: {}", exception);
    return responses.toJsonNode(responseWrapper.getOptimisticLockingExceptionResponse());
  }

  // Three request paths share this handler. Each early return sends a JSON status and no lease,
  // and only the last return carries the lease DTO.
  @AgentEndpoint
  @PostMapping(value = { "/leases", "/leases-reserve-seat", "/validate-connection" })
  @ResponseBody
  public JsonNode createLease(@RequestParam(CLIENT_TIME) long clientTime,
                              @RequestParam(value = RANDOMNESS, required = false, defaultValue = "") String randomness,
                              @RequestParam(value = OFFLINE, required = false, defaultValue = "false") boolean offline,
                              @RequestParam(value = OFFLINE_DAYS, required = false) Integer offlineDays,
                              @RequestAttribute(REBEL) RebelClient rebel,
                              @RequestAttribute(TOKEN_KEY) AccessToken token) {

    StopWatch watch = new StopWatch();
    watch.start();

    // A client pending verification gets no lease while domain verification is on; it only gets
    // the pending response, with an email sent at most once an hour.
    if (requiresActivation(rebel))
      return responses.toJsonNode(sendActivationEmail(rebel));

    // Finding the lease also expires any other active lease of this client, so at most one
    // survives.
    Lease lease = findActiveLease(rebel, token);
    Lease reservedLease = null;
    // The reservation is looked up by user and token product, and any other active reservation of
    // this client is deactivated.
    SeatReservation reservation = findSeatReservation(rebel, token);
    if (reservation != null) {
      LOG.debug("Seat reservation exists for {} ", rebel.getEmail());
      // This may be the lease of a different client of the same user; it is expired further down
      // if the seat moves to this lease.
      reservedLease = leaseRepository.findUniqueActiveByRebel(reservation.getRebelClient().getId());
    }

    // A reservation bound to another token is rebound to this one, and the handler continues
    // whatever the updated row count is.
    if (isUsingOtherToken(token, reservation)) {
      LOG.info("is using another token while creating lease");
      Integer updatedRows = seatReservationRepository.updateAccessToken(reservation, token);
      LOG.debug("updated {} rows", updatedRows);
      // continue? or fail?
    }

    boolean newLease = (lease == null);

    if (newLease) {
      // A null answer means a seat is free. Any other answer is a refusal that is returned
      // unchanged.
      SimpleJsonResponse response = checkSeatAvailability(rebel, token, reservation);
      if (response != null) {
        LOG.info("Refusing to give out new lease - no free seats! (email = {}; os_username = {}; statusCode = {})",
                 rebel.getEmail(), rebel.getUsername(), response.statusCode);
        return responses.toJsonNode(response); // ALTERNATIVE PATH - NO FREE SEATS
      }
      lease = new Lease();
      lease.setRebel(rebel);
      lease.setToken(token);

    } else {
      // When seats run out, the existing lease is expired inside areSeatsExhausted before this
      // response is sent.
      if (areSeatsExhausted(lease, reservation))
        return responses.toJsonNode(responseWrapper.getSeatsExhaustedResponse()); //ALTERNATIVE PATH

      LOG.debug("Re-using existing lease (id = {})", lease.getId());
    }

    // Stores the client clock offset: a client clock 2000 ms ahead of the server gives +2000.
    lease.setTimeDifference(clientTime - System.currentTimeMillis());
    lease.setUpdatedAt(Calendar.getInstance());
    rebelClientRepository.touchActive(rebel); // record the time of last response

    int offlineDaysFinal = 1;
    // Offline requests are refused when the server forbids offline tokens, before any seat is
    // acquired or the lease is saved. An online lease is always re-prepared. An offline lease is
    // re-prepared only when its validUntil is missing or in the past.
    if (offline) {
      if (serverConfigRepository.isForbidOfflineTokens()) {
        LOG.info("Refusing to give out an offline lease - offline leases are forbidden for this server!");
        return responses.toJsonNode(responseWrapper.getOfflineLeaseForbiddenResponse());
      }

      offlineDaysFinal = resolveOfflineDays(offlineDays);
      lease.prepareOfflineLease(offlineDaysFinal);

    } else if (isLeaseStale(lease))
      lease.prepareOnlineLease();

    // Only the exact status "SUCCESS" continues; every other status is passed back to the agent.
    SimpleJsonResponse response = clientSeatService.acquireSeatResponse(token, rebel, offline);
    if (!response.statusCode.equals("SUCCESS")) {
      return responses.toJsonNode(response); // ALTERNATIVE PATH - NO FREE SEATS
    }

    // If the user's reserved seat was held by a different lease, that lease is expired so the seat
    // belongs to this client alone.
    if (reservedLease != null && !reservedLease.equals(lease)) {
      LOG.debug("Expiring lease belonging to another seat user: {}.", reservedLease);
      leaseRepository.expireLease(reservedLease);
    }

    // A report is scheduled only when this client is not yet LEASED and its user has more than one
    // client.
    if (hasOtherActiveClients(rebel))
      eventPublisher.scheduleReport(new NewRebelClientConfirmedEvent(rebel.getEmail(), rebel));

    // set the state to LEASED only after creating the reservation
    // (acquire seat returns SUCCESS if the user has an active seat)
    rebelClientRepository.updateState(rebel, SeatLevels.LEASED);
    // Must run after the state change, since the lease is written only once the seat is held.
    this.saveLease(lease, rebel);

    if (offline)
      eventPublisher.scheduleReport(new OfflineSeatAcquiredEvent(lease, offlineDaysFinal));

    LeaseCreateDto dto = leaseDtoMapper.createLease(lease, randomness);
    watch.stop();

    if (newLease) {
      LOG.info("Giving out a new lease for {} (id = {}; email = {}; os_username = {}; "
               + "offline = {}; time spent = {} ms)",
               rebel.getProduct(), lease.getId(), rebel.getEmail(), rebel.getUsername(), offline, watch.getTime());

    } else {
      LOG.info("Leases#create is re-using an existing lease for {} (id = {}; email = {}; os_username = {}; "
               + "offline = {}; time spent = {} ms)",
               rebel.getProduct(), lease.getId(), rebel.getEmail(), rebel.getUsername(), offline, watch.getTime());
    }

    return responses.toJsonNode(dto);
  }


  // A new lease, one with a null id, goes through the repository save. An existing lease is
  // updated with SQL that matches it only while it is unexpired and owned by this client, so a
  // lease expired meanwhile updates zero rows and nothing else happens.
  private void saveLease(final Lease lease, RebelClient client) {

    if (lease.getId() == null) {
      leaseRepository.save(lease);
      return;
    }

    String query = "UPDATE lease SET updated_at = :updatedAt, time_difference = :timeDifference , offline = :offline, " +
                   "valid_from = :validFrom, valid_until = :validUntil  " +
                   "WHERE expired = FALSE AND rebel_id = :rebelId AND id = :leaseId ";

    MapSqlParameterSource parameterSource = new MapSqlParameterSource()
                                                                       .addValue("updatedAt",
                                                                                 CalendarUtils.toDate(lease.getUpdatedAt()))
                                                                       .addValue("timeDifference", lease.getTimeDifference())
                                                                       .addValue("offline", lease.isOffline())
                                                                       .addValue("validFrom",
                                                                                 CalendarUtils.toDate(lease.getValidFrom()))
                                                                       .addValue("validUntil",
                                                                                 CalendarUtils.toDate(lease.getValidUntil())
                                                                                              )
                                                                       .addValue("validUntil",
                                                                                 CalendarUtils.toDate(lease.getValidUntil()))
                                                                       .addValue("rebelId", client.getId())
                                                                       .addValue("leaseId", lease.getId());

    jdbcTemplate.update(query, parameterSource);

  }


  // Limits the requested days to 1..15: null or 0 becomes 1, 30 becomes 15, and 7 stays 7.
  private int resolveOfflineDays(Integer offlineDays) {
    int offlineDaysFinal = 1;
    if (offlineDays != null) {
      try {
        offlineDaysFinal = offlineDays;
      } catch (NumberFormatException ex) {
        LOG.warn("Invalid offline days: {}", offlineDays, ex);
      }
    }
    return Math.max(1, Math.min(15, offlineDaysFinal));
  }

  @Nullable
  private Lease findActiveLease(RebelClient client, AccessToken token) {
    Lease lease = leaseRepository.findUniqueActiveByRebelClientAndAccessToken(client.getId(), token.getId());
    for (Lease activeLease : leaseRepository.findActiveByRebel(client.getId())) {
      if (!activeLease.equals(lease)) {
        LOG.info("Will delete a non-unique active lease discovered by Leases#create (lease = {})", activeLease);
        leaseRepository.expireLease(activeLease);
      }
    }
    return lease;
  }

  @Nullable
  private SeatReservation findSeatReservation(RebelClient client, AccessToken token) {
    SeatReservation reservation = seatReservationRepository.findActive(client.getRebelUser(), token.getProduct());
    for (SeatReservation activeSeat : seatReservationRepository.findAllActiveByClient(client)) {
      if (!activeSeat.equals(reservation)) {
        LOG.info("Will delete a non-unique active seat discovered by Leases#create (seat = {})", activeSeat);
        seatReservationRepository.deactivate(activeSeat);
      }
    }
    return reservation;
  }

  // Online leases always count as stale. Offline ones count as stale only once their validity has
  // lapsed or was never set.
  private boolean isLeaseStale(Lease lease) {
    if (!lease.isOffline())
      return true;

    Calendar validUntil = lease.getValidUntil();
    return validUntil == null || validUntil.before(Calendar.getInstance());
  }

  private SimpleJsonResponse checkSeatAvailability(RebelClient client, AccessToken token, SeatReservation activeSeat) {
    return clientSeatService.getReservationResponse(client, token, activeSeat);
  }

  @AgentEndpoint
  @PostMapping("/leases/{id}")
  @ResponseBody
  public JsonNode updateLease(@PathVariable("id") long leaseId, @RequestAttribute(REBEL) RebelClient rebel) {
    StopWatch watch = new StopWatch();
    watch.start();

    Lease lease = leaseRepository.findUniqueActiveByIdAndRebel(leaseId, rebel.getId());
    if (lease == null) {
      LOG.info("Unable to update, lease expired (leaseId = {}; rebel = {})", leaseId, rebel);
      return responses.toJsonNode(responseWrapper.getLeaseExpiredResponse());
    }

    if (areSeatsExhausted(lease, seatReservationRepository.findActive(rebel.getRebelUser(), lease.getToken().getProduct())))
      return responses.toJsonNode(responseWrapper.getSeatsExhaustedResponse());

    leaseRepository.touchLease(lease);
    LeaseUpdateDto dto = leaseDtoMapper.createLeaseUpdate(lease);
    watch.stop();

    LOG.info("Updated a lease (lease.id = {}; time spent = {} ms)", leaseId, watch.getTime());
    return responses.toJsonNode(dto);
  }

  private boolean requiresActivation(RebelClient client) {
    if (!SeatLevels.PENDING_VERIFICATION.equals(client.getState()))
      return false; // normal client

    if (!clientPolicyService.isEnabled())
      return false; // domain verification disabled

    return true;
  }

  private SimpleJsonResponse sendActivationEmail(RebelClient client) {
    // Throttles emails to one per hour. For example, a mail sent 30 minutes ago just returns
    // pending, while one sent 2 hours ago triggers a new mail.
    if (client.getLastActivationEmail() != null && client.getLastActivationEmail().after(activationEmailCutoff())) {
      LOG.debug("Client activation email already sent: {}", client);
      return responseWrapper.getRebelClientPending();
    }

    String url = activationTokenService.createClientActivationLink(client);
    String result = mailService.select().sendVerificationEmail(client.getEmail(),
                                                        client.getProduct(),
                                                        client.getGuid(),
                                                        url, 48, urlBuilder.getBaseUrl());
    // On failure no send time is recorded, so the next agent request tries again.
    if (!MailService.STATUS_SUCCESS.equals(result)) {
      LOG.warn("Sending activation email failed '{}' for client: {}", result, client);
      return responseWrapper.getConfirmationEmailFailedResponse();
    }

    LOG.info("Sent activation link to client: {}", client);
    // The send time is saved only after a successful send, and it feeds the one-hour throttle
    // above.
    client.setLastActivationEmail(new Date()); // record time when email was last sent
    client.setLastActiveAt(new Date()); // consider the client active
    this.rebelClientRepository.saveClient(client);
    return responseWrapper.getRebelClientPending();
  }

  private Date activationEmailCutoff() {
    return DateUtils.addHours(new Date(), -1);
  }

  @PostMapping("/license-status")
  @ResponseBody
  public JsonNode getLicenseStatus() {
    return responses.toJsonNode(new LicenseStatusDto(licenseSupport, internalStorageRepository));
  }

  // Returns true when no seat is left, and expires the lease in that case. The client's own
  // reservation is not counted: with 5 seats and 5 active, a reserved client counts 4 < 5 and
  // keeps its lease, while an unreserved one counts 5, is refused, and its lease is expired.
  private boolean areSeatsExhausted(@Nonnull Lease lease, @Nullable SeatReservation reservation) {
    Product product = lease.getToken().getProduct();
    long totalSeats = seatCountRepository.countSeatsForProduct(product);

    int activeSeats = seatCountRepository.countActiveSeatsForProduct(product);
    if (reservation != null) // the client's own reserved seat is not counted
      activeSeats--;

    boolean result = activeSeats < totalSeats;
    if (!result) {
      LOG.info("can't update lease - totalSeatsCount={}, activeSeats={}", totalSeats, activeSeats);
      leaseRepository.expireLease(lease);
    }

    return !result;
  }

  // True only when a reservation exists and is bound to a token other than the request's.
  private static boolean isUsingOtherToken(@Nonnull AccessToken token, @Nullable SeatReservation reservation) {
    if (reservation != null && !token.equals(reservation.getAccessToken())) {
      LOG.info("request token {}, current token  {}", token.getId(), reservation.getAccessToken());
      LOG.info("current token {}", reservation.getAccessToken().getId());
      return true;
    }
    return false;
  }

  private boolean hasOtherActiveClients(@Nonnull RebelClient client) {
    return !SeatLevels.LEASED.equals(client.getState())
           && rebelUserRepository.countClientsForUser(client.getRebelUser().getId()) > 1;
  }

  @PostMapping("/on-reactivate")
  @ResponseBody
  public JsonNode reactivateClient(@RequestParam(OLD_GUID) String oldGuid) {
    RebelClient oldClient = rebelClientRepository.findByInstallationGuid(oldGuid);
    LOG.debug("Old guid: {}, rebel: {}", oldGuid, oldClient);

    if (oldClient != null && rebelUserRepository.countClientsForUser(oldClient.getRebelUser().getId()) <= 1) {
      RebelUser rebelUser = oldClient.getRebelUser();
      Lease activeLease = leaseRepository.findUniqueActiveByRebel(rebelUser.getId());
      if (activeLease != null && activeLease.isOffline()) {
        LOG.info("Cannot free seat taken by {} as it's offline", rebelUser);
      } else {
        LOG.info("Freeing up seat taken by {} as there is only one client", rebelUser);
        seatReservationRepository.deactivateAll(rebelUser);
        leaseRepository.expireLeasesOf(rebelUser);
        rebelUser.setUsingRebelSuite(false);
        rebelUserRepository.saveUser(rebelUser);
      }
    }

    return responses.toJsonNode(responseWrapper.getSuccessResponse());
  }

  @PostMapping("/client-migrated")
  @ResponseBody
  public JsonNode reportClientMigration(@RequestParam("success") boolean success,
                                        @RequestParam(value = "error", required = false) String error,
                                        @RequestAttribute(REBEL) RebelClient rebel) {
    LOG.info("LM migrate status, client: {}, success: {}, error: '{}'", rebel, success, error);

    // A blank or whitespace-only error is stored as null.
    clientMigrationRepository.recordMigrationStatus(rebel, success, StringUtils.trimToNull(error));
    return responses.toJsonNode(responseWrapper.getSuccessResponse());
  }
}
