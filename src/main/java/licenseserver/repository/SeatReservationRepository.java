/*
 * Queries and updates SeatReservation rows through Ebean, mostly filtered to active reservations
 * by user, client or product, and counts distinct active users with raw SQL. Deactivation runs
 * through findActive and deactivate, which clear the active flag, stamp updatedAt and save the
 * entity, while updateAccessToken rewrites the token column directly in SQL. Expressions written
 * as t0.column name the root seat_reservation table in the SQL Ebean generates, so they filter on
 * its own columns rather than on joined ones.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlQuery;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.PersistenceException;

import ls.entity.reporting.DetectedUniquenessConstraintViolation;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.repository.model.SeatReservation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class SeatReservationRepository {

  private static final Logger log = LoggerFactory.getLogger(SeatReservation.class);

  private final EbeanServer server;

  public SeatReservationRepository(EbeanServer server) {
    this.server = server;
  }

  public List<SeatReservation> findAllActive() {
    return createQuery().where().eq("is_active", true).findList();
  }

  /**
   * Returns null when the user has no active reservation for the product.
   */
  @Nullable
public SeatReservation findActive(@Nonnull RebelUser rebelUser, @Nonnull Product product) {
    try {
        return createQuery()
                .where()
                .eq("rebelClient.rebelUser.id", rebelUser.getId())
                .eq("t0.is_active", true)
                .eq("accessToken.product", product)
                .findUnique();
    } catch (PersistenceException e) {
        // Reached when findUnique sees more than one match; the flag records the duplicate, and
        // the retry orders by reservedAt with a single row so the earliest reserved match is
        // returned.
        log.warn("WARNING! SeatReservation#findActive(rebelUser={}) did find a non-unique answer!! {}", rebelUser, e.getMessage());
        DetectedUniquenessConstraintViolation.SEAT_RESERVATION.set();
        return createQuery()
                .where()
                .eq("rebelClient.rebelUser.id", rebelUser.getId())
                .eq("t0.is_active", true)
                .eq("accessToken.product", product)
                .setOrderBy("reservedAt")
                .setMaxRows(1)
                .findUnique();
    }
}

  @Nonnull
  public List<SeatReservation> findAllActiveByUser(@Nonnull RebelUser rebelUser) {
    return createQuery()
        .where()
        .eq("rebelClient.rebelUser.id", rebelUser.getId())
        .eq("t0.is_active", true)
        .findList();
  }

  @Nonnull
  public List<SeatReservation> findAllActiveByClient(@Nonnull RebelClient client) {
    return createQuery()
        .where()
        .eq("t0.rebel_client_id", client.getId())
        .eq("t0.is_active", true)
        .findList();
  }

  /*
   * Active seat reservations referencing a deactivated user. If there are other leases, it means that instance is still alive.
   */
  @Nonnull
  public List<SeatReservation> findInactiveUserReservations() {
    // T1 is a join alias in the generated SQL, so the raw NOT EXISTS clause depends on the joins
    // the expressions above produce; keep it in step with them when changing those paths.
    return createQuery()
        .where()
        .eq("rebelClient.rebelUser.active", false)
        .eq("t0.is_active", true)
        .raw("NOT EXISTS(SELECT * FROM LEASE L WHERE L.REBEL_ID = T1.ID AND NOT L.EXPIRED)")
        .findList();
  }

  public boolean hasActiveReservations(RebelClient client) {
    return !findAllActiveByClient(client).isEmpty();
  }

  /**
   * Counts distinct users with an active reservation on any of the pool's products. When every
   * product of the pool is also a RebelSuite product, users are split by their using_rebel_suite
   * flag: the RebelSuite pool itself counts only users with the flag true, any other pool inside
   * that product set only users with it false. A pool holding a product outside RebelSuite gets no
   * flag filter.
   */
  public int countActiveUsers(SeatPoolType pool) {
    boolean isRS = SeatPoolType.RebelSuite.getProducts().containsAll(pool.getProducts());
    String sql =
        "SELECT count(distinct ru.id) AS activeCount "
            + " FROM seat_reservation sr "
            + " JOIN rebel_client rc ON rc.id = sr.rebel_client_id "
            + " JOIN rebel_user ru ON ru.id = rc.rebel_user_id"
            + " JOIN access_token token ON sr.access_token_id = token.id"
            + " WHERE sr.is_active = true"
            + "   AND token.product IN (:products)";
    if (isRS) {
      sql += " AND ru.using_rebel_suite = :using_rebel_suite";
    }
    final SqlQuery query = server.createSqlQuery(sql);
    if (isRS) {
      query.setParameter("using_rebel_suite", pool == SeatPoolType.RebelSuite);
    }
    // A count without GROUP BY always returns one row, with 0 when nothing matches, so findUnique
    // does not come back null here.
    return query.setParameter("products", pool.getProducts()).findUnique().getInteger("activeCount");
  }

  public int countActiveUsersForProduct(Product product) {
    final String sql =
        "SELECT count(distinct ru.id) AS activeCount "
            + " FROM seat_reservation sr "
            + " JOIN rebel_client rc ON rc.id = sr.rebel_client_id "
            + " JOIN rebel_user ru ON ru.id = rc.rebel_user_id"
            + " JOIN access_token token ON sr.access_token_id = token.id"
            + " WHERE sr.is_active = true"
            + "   AND token.product = :product";
    return server
        .createSqlQuery(sql)
        .setParameter("product", product)
        .findUnique()
        .getInteger("activeCount");
  }

  /**
   * True when the same user has no reservation on any other client with the same client product;
   * only this reservation's client is excluded from the count.
   */
  public boolean isSoleActiveReservation(SeatReservation reservation) {
    return createQuery()
            .where()
            .ne("rebelClient.id", reservation.getRebelClient().getId())
            .eq("rebelClient.rebelUser.id", reservation.getRebelUser().getId())
            .eq("rebelClient.product", reservation.getRebelClient().getProduct())
            .findCount()
        == 0;
  }

  /**
   * Writes the new token id straight to the table and returns the number of rows changed, 0 when
   * no row has this id; the reservation object passed in keeps its old token.
   */
  public int updateAccessToken(SeatReservation reservation, AccessToken toToken) {
    final String sql =
        "UPDATE seat_reservation sr "
            + "   SET access_token_id = :tokenId "
            + " WHERE sr.id = :seatId ";
    return server
        .createSqlUpdate(sql)
        .setParameter("tokenId", toToken.getId())
        .setParameter("seatId", reservation.getId())
        .execute();
  }

  public void deactivate(SeatReservation reservation) {
    log.trace("Deactivating {}", reservation);
    reservation.setActive(false);
    reservation.setUpdatedAt(new Date());
    save(reservation);
  }

  /**
   * Calls findActive once per Product value and deactivates each reservation found, so at most one
   * reservation per product changes per call.
   */
  public void deactivateAll(@Nonnull RebelUser user) {
    for (Product product : Product.values()) {
      final SeatReservation reservation = findActive(user, product);
      if (reservation != null) {
        deactivate(reservation);
      }
    }
  }

  @Nullable
  public SeatReservation findById(long seatReservationId) {
    return createQuery().where().idEq(seatReservationId).findUnique();
  }

  private Query<SeatReservation> createQuery() {
    return server.find(SeatReservation.class);
  }

  public void save(SeatReservation reservation) {
    server.save(reservation);
  }

  public void saveAll(List<SeatReservation> reservations) {
    server.saveAll(reservations);
  }
}
