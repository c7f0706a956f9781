package licenseserver.web;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import licenseserver.repository.LeaseRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.entity.SeatReservationResult;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.AccessToken;
import ls.repository.model.Lease;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.service.SeatService;
import ls.support.SeatLevels;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Licence usage as the licence check and the agent protocol store it: a 2-seat JRebel licence, teams A and B,
 * developer 1 in team A and developer 2 in team B holding seats and online leases, and a lead of team A.
 * Made once per application context.
 */
public abstract class LicenseUsageFixture extends ApplicationTest
{
  /**
   * The context the static fixture was last built in. It is static because JUnit makes a new
   * instance for each test, so it outlives any one instance.
   */
  private static Object preparedFor;

  protected static LicenseServerUser admin;
  protected static LicenseServerUser lead;
  protected static AccessToken tokenA;
  protected static AccessToken tokenB;
  protected static RebelUser dev1;
  protected static RebelUser dev2;

  @Autowired
  protected SeatService seats;

  @Autowired
  protected LeaseRepository leases;

  @Autowired
  protected SystemSettingsRepository internalStorage;

  @Before
  public void prepareUsage() throws Exception
  {
    // Compared by identity. The same context reuses the rows already saved, so tests sharing a
    // context see each other's changes, such as blocks, extra licences and team limits. A new
    // context rebuilds everything.
    if (preparedFor == context)
    {
      return;
    }
    preparedFor = context;
    admin = activateWithAdmin();
    license(2);
    // Matches the validFrom of the licences made by license(), 30 days back.
    internalStorage.setFirstLicenseUploadTime(SeatPoolType.JRebel, DateUtils.addDays(new Date(), -30));
    tokenA = team("Team A");
    tokenB = team("Team B");
    createUser("lead@example.com", "password123", roles.findTeamLead());
    AccessGroupManager manager = new AccessGroupManager();
    manager.setGroup(tokenA.getGroup());
    manager.setUserId(users.findByEmail("lead@example.com").getId());
    db.save(manager);
    lead = users.findByEmail("lead@example.com");
    dev1 = developer("dev1@example.com", tokenA);
    dev2 = developer("dev2@example.com", tokenB);
  }

  protected void license(int seatCount)
  {
    License license = new License();
    // nanoTime gives each call its own uid, so calling license() again adds a second licence
    // rather than a duplicate of the first.
    license.setUid("uid-" + System.nanoTime());
    license.setSeatPoolType(SeatPoolType.JRebel);
    license.setType("commercial");
    license.setSeats(seatCount);
    // Valid from 30 days ago until 300 days ahead, so the licence is current whenever the tests
    // run.
    license.setValidFrom(DateUtils.addDays(new Date(), -30));
    license.setValidUntil(DateUtils.addDays(new Date(), 300));
    db.save(license);
  }

  protected AccessToken team(String name)
  {
    AccessGroup team = new AccessGroup();
    team.setName(name);
    team.generateAuthToken();
    AccessToken token = new AccessToken();
    token.setProduct(Product.JRebel);
    token.setActive(true);
    token.setGroup(team);
    // The single-token list is copied into an ArrayList because Collections.singletonList cannot
    // be modified.
    team.setTokens(new ArrayList<>(Collections.singletonList(token)));
    db.save(team);
    return token;
  }

  /** A developer whose agent has taken a seat and an online lease through the token, created three days ago. */
  protected RebelUser developer(String email, AccessToken token)
  {
    RebelUser user = new RebelUser();
    user.setEmail(email);
    user.setActive(true);
    user.setCreatedAt(DateUtils.addDays(new Date(), -3));
    db.save(user);
    RebelClient client = new RebelClient();
    client.setGuid("guid-" + email);
    client.setRebelUser(user);
    client.setProduct(Product.JRebel);
    // The client is saved already LEASED and last active now. blockedUntil is the epoch, which
    // lies in the past.
    client.setState(SeatLevels.LEASED);
    client.setLastTokenId(token.getId());
    client.setLastActiveAt(new Date());
    client.setBlockedUntil(new Date(0));
    db.save(client);
    // The lease is only saved when the seat is granted. A developer refused a seat is still saved
    // as a user, with a client and no lease.
    if (reserveSeat(token, client) == SeatReservationResult.SUCCESS)
    {
      Lease lease = new Lease();
      lease.setRebel(client);
      lease.setToken(token);
      lease.prepareOnlineLease();
      lease.setUpdatedAt(Calendar.getInstance());
      leases.save(lease);
    }
    return user;
  }

  /** Reserves a seat as the agent's lease request does (its links are built from the request). */
  protected SeatReservationResult reserveSeat(AccessToken token, RebelClient client)
  {
    // The seat service reads the current request. Outside MockMvc there is none, so an empty mock
    // request is bound to this thread.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    try
    {
      return seats.tryReserveSeat(token, client, false);
    }
    finally
    {
      // Cleared in finally, so later code on this thread never sees this mock request.
      RequestContextHolder.resetRequestAttributes();
    }
  }
}
