/*
 * Builds user listings with their leases and looks up, counts and saves user entities. The three
 * listing methods each run one native query that yields a row per user, client and lease
 * combination; toUsers folds these rows into one DTO per user with at most one lease per product,
 * and filterUsers then applies optional group, seat pool, product and offline filters in memory.
 * The remaining methods are Ebean lookups and counts, flag changes on activation and deactivation,
 * and a save that falls back to a lookup when a unique constraint fails.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlRow;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;

import ls.entity.RebelUserDto;
import ls.entity.RebelUserDto.LeaseInfo;
import ls.support.SeatLevels;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.util.UniqueViolations;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RebelUserRepository {

    private final EbeanServer ebeanServer;
    /**
     * Used only by findActiveClient, to load the client entity for the id that its query returns.
     */
    private final RebelClientRepository rebelClientRepository;

    public RebelUserRepository(EbeanServer ebeanServer, RebelClientRepository rebelClientRepository) {
        this.ebeanServer = ebeanServer;
        this.rebelClientRepository = rebelClientRepository;
    }

    /**
     * Users with an active seat reservation, with or without a current lease; offline is never
     * filtered here.
     */
    @Nonnull
    public List<RebelUserDto> findActiveUsers(Long groupId, SeatPoolType seatPoolType, Product product) {
        List<SqlRow> rows = querySeatReservationRows();
        return filterUsers(toUsers(rows), groupId, seatPoolType, product, null);
    }

    /**
     * Users with a non-expired lease; a null offline accepts both online and offline leases.
     */
    @Nonnull
    public List<RebelUserDto> findUsersWithLeases(Long groupId, SeatPoolType seatPoolType, Product product, Boolean offline) {
        List<SqlRow> rows = queryLeasedRows();
        return filterUsers(toUsers(rows), groupId, seatPoolType, product, offline);
    }

    /**
     * Every user, since all joins from rebel_user are left joins; a user without a leased client
     * still gets one entry.
     */
    @Nonnull
    public List<RebelUserDto> findAllUsers(Long groupId, SeatPoolType seatPoolType, Product product) {
        List<SqlRow> rows = queryUserRows(null);
        return filterUsers(toUsers(rows), groupId, seatPoolType, product, null);
    }

    @Nonnull
    public RebelUserDto getUserById(long id) {
        // Because rebel_user drives the query, an existing id always yields rows, so the exception
        // means there is no such user.
        List<SqlRow> rows = queryUserRows(id);
        List<RebelUserDto> users = toUsers(rows);
        if (users.isEmpty()) {
            throw new EntityNotFoundException("RebelUserDto not found for id: " + id);
        }
        return users.get(0);
    }

    @Nonnull
    private List<SqlRow> queryLeasedRows() {
        // Inner joins keep only leases whose client, user, token and group rows all exist, and the
        // lease flags are read as stored.
        String sql = "" +
                "SELECT ru.email, ru.id AS user_id, ru.is_active AS is_not_blocked, ru.last_stats, ru.using_rebel_suite, " +
                "       rc.username AS client_name, rc.ip, rc.last_active_at, " +
                "       ag.name AS group_name, ag.id AS group_id, rc.product, " +
                "       l.valid_until, l.offline, l.expired " +
                "  FROM lease l " +
                "  JOIN rebel_client rc ON l.rebel_id = rc.id " +
                "  JOIN rebel_user ru ON rc.rebel_user_id = ru.id " +
                "  JOIN access_token at ON l.token_id = at.id " +
                "  JOIN access_group ag ON at.group_id = ag.id " +
                " WHERE 1 = 1 " +
                "  AND l.expired = false ";

        return ebeanServer.createSqlQuery(sql).findList();
    }

    private List<SqlRow> querySeatReservationRows() {
        // The lease join is optional: a reservation without a live lease reads as offline false
        // and expired true.
        String sql = "" +
                "SELECT ru.email, ru.id AS user_id, ru.is_active AS is_not_blocked, ru.last_stats, ru.using_rebel_suite, " +
                "       rc.username AS client_name, rc.ip, rc.last_active_at, " +
                "       ag.name AS group_name, ag.id AS group_id, rc.product, " +
                "       l.valid_until, coalesce(l.offline, false) AS offline, coalesce(l.expired, true) AS expired " +
                "  FROM seat_reservation sr " +
                "  JOIN rebel_client rc ON sr.rebel_client_id = rc.id " +
                "  JOIN rebel_user ru ON rc.rebel_user_id = ru.id " +
                "  JOIN access_token at ON sr.access_token_id = at.id " +
                "  JOIN access_group ag ON at.group_id = ag.id " +
                "  LEFT JOIN lease l ON l.rebel_id = rc.id AND l.expired = false " +
                " WHERE 1 = 1 " +
                "  AND sr.is_active = true ";

        return ebeanServer.createSqlQuery(sql).findList();
    }

    private List<SqlRow> queryUserRows(@Nullable Long userId) {
        // Only clients in the SeatLevels.LEASED state join, and the group comes from the client's
        // last token; last_active_at falls back to the user's creation time when no such client
        // exists or it has no activity. The id condition is appended only for a non-null userId.
        String sql = "" +
                "SELECT ru.email, ru.id AS user_id, ru.is_active AS is_not_blocked, ru.last_stats, ru.using_rebel_suite, " +
                "       rc.username AS client_name, rc.ip, COALESCE(rc.last_active_at, ru.created_at) last_active_at, " +
                "       ag.name AS group_name, ag.id AS group_id, rc.product, " +
                "       l.valid_until, coalesce(l.offline, false) AS offline, coalesce(l.expired, true) AS expired " +
                "  FROM rebel_user ru " +
                "  LEFT JOIN rebel_client rc ON rc.rebel_user_id = ru.id AND rc.state = :confirmedState" +
                "  LEFT JOIN access_token at ON at.id = rc.last_token_id " +
                "  LEFT JOIN access_group ag ON ag.id = at.group_id " +
                "  LEFT JOIN lease l ON l.rebel_id = rc.id AND l.expired = false " +
                " WHERE 1 = 1 " + (userId != null ? "  AND ru.id = :userId " : "");

        return ebeanServer.createSqlQuery(sql)
                .setParameter("userId", userId)
                .setParameter("confirmedState", SeatLevels.LEASED)
                .findList();
    }

    /**
     * A user is kept only if every non-null filter passes. Each filter is met by any one lease,
     * and different filters may be met by different leases: groupId 3 with product X keeps a user
     * holding a group 3 lease for another product plus a group 4 lease for X.
     */
    private List<RebelUserDto> filterUsers(List<RebelUserDto> users,
                                           @Nullable Long groupId,
                                           @Nullable SeatPoolType seatPoolType,
                                           @Nullable Product product,
                                           @Nullable Boolean offline) {
        List<RebelUserDto> result = new ArrayList<>();
        for (RebelUserDto user : users) {
            if (!matchesGroup(user, groupId)) continue;
            if (!matchesSeatPool(user, seatPoolType)) continue;
            if (!matchesProduct(user, product)) continue;
            if (!matchesOffline(user, offline)) continue;
            result.add(user);
        }
        return result;
    }

    private boolean matchesGroup(RebelUserDto user, @Nullable Long groupId) {
        if (groupId == null) return true;
        for (RebelUserDto.LeaseInfo lease : user.leases) {
            if (groupId.equals(lease.groupId)) return true;
        }
        return false;
    }

    private boolean matchesSeatPool(RebelUserDto user, @Nullable SeatPoolType seatPoolType) {
        if (seatPoolType == null) return true;
        // The user's suite flag must agree with whether the pool is RebelSuite before any lease
        // product is checked against the pool's products.
        if (user.usingRebelSuite != (seatPoolType == SeatPoolType.RebelSuite)) return false;
        for (RebelUserDto.LeaseInfo lease : user.leases) {
            if (seatPoolType.getProducts().contains(lease.product)) return true;
        }
        return false;
    }

    private boolean matchesProduct(RebelUserDto user, @Nullable Product product) {
        if (product == null) return true;
        for (RebelUserDto.LeaseInfo lease : user.leases) {
            if (product == lease.product) return true;
        }
        return false;
    }

    private boolean matchesOffline(RebelUserDto user, @Nullable Boolean offline) {
        if (offline == null) return true;
        for (RebelUserDto.LeaseInfo lease : user.leases) {
            if (offline.equals(lease.isOffline)) return true;
        }
        return false;
    }

    @Nonnull
    private List<RebelUserDto> toUsers(@Nonnull List<SqlRow> rows) {
        // Rows are grouped per user in the order the query returned them.
        Multimap<Long, SqlRow> rowsByUser = LinkedHashMultimap.create();
        for (SqlRow row : rows) rowsByUser.put(row.getLong("user_id"), row);

        String lastActiveAtColumnName = "last_active_at";
        List<RebelUserDto> result = new ArrayList<>();

        for (Long userId : rowsByUser.keySet()) {
            // Each user's rows are sorted oldest last_active_at first, with rows that have no
            // timestamp ahead of all.
            List<SqlRow> userRows = sortByTimestamp(rowsByUser.get(userId), lastActiveAtColumnName);
            RebelUserDto user = new RebelUserDto();

            user.id = userId;
            {
                // Email, block, suite and stats values come from rebel_user and are the same on
                // every row; only ip differs per client, so it is the ip of the first row after
                // sorting.
                SqlRow row = userRows.iterator().next();
                user.email = StringUtils.trimToEmpty(row.getString("email"));
                user.name = "";
                user.ip = StringUtils.trimToEmpty(row.getString("ip"));
                // The column holds is_active, so a blocked user is one whose row is inactive.
                user.isBlocked = !row.getBoolean("is_not_blocked");
                user.usingRebelSuite = row.getBoolean("using_rebel_suite");
                user.timeSaved = row.getLong("last_stats");
            }

            Map<Product, LeaseInfo> leases = new TreeMap<>();

            for (SqlRow row : userRows) {
                String clientName = row.getString("client_name");
                // Because rows run oldest to newest, the name ends as the most recent non-blank
                // client name, or stays empty.
                if (StringUtils.isNotBlank(clientName)) user.name = clientName;

                LeaseInfo lease = new LeaseInfo();
                {
                    lease.groupId = row.getLong("group_id");
                    lease.group = StringUtils.trimToEmpty(row.getString("group_name"));
                    // A missing or unknown product, such as for a user with no joined client,
                    // becomes JRebel through parseProduct.
                    lease.product = parseProduct(row.getString("product"));
                    lease.expireTime = row.getDate("valid_until");
                    lease.isOffline = row.getBoolean("offline");
                    lease.isExpired = row.getBoolean("expired");
                    lease.lastActiveAt = row.getTimestamp(lastActiveAtColumnName);
                }

                // One lease per product: a later row overwrites an earlier one, so for two JRebel
                // clients active at 09:00 and 10:00 the 10:00 lease is kept. The TreeMap then
                // returns leases in Product's natural order.
                leases.put(lease.product, lease);
            }

            user.leases.addAll(leases.values());
            result.add(user);
        }

        // The finished users are sorted newest first by their last timestamp.
        return sortByLastActive(result);
    }

    @Nonnull
    private List<SqlRow> sortByTimestamp(@Nonnull Collection<SqlRow> rows, @Nonnull String timeStampFieldName) {
        ArrayList<SqlRow> rowsList = new ArrayList<>(rows);
        Collections.sort(rowsList, new LastActiveComparator(this, timeStampFieldName));
        return rowsList;
    }

    @Nonnull
    private List<RebelUserDto> sortByLastActive(@Nonnull Collection<RebelUserDto> rows) {
        ArrayList<RebelUserDto> rowsList = new ArrayList<>(rows);
        Collections.sort(rowsList, new RebelUserLastActiveComparator(this));
        return rowsList;
    }

    @Nonnull
    private Product parseProduct(@Nullable String string) {
        Product product = Product.parse(string);
        // Falls back to JRebel, so toUsers never stores a null product.
        return product != null ? product : Product.JRebel;
    }

    /**
     * Returns only active users.
     */
    @Transactional
    @Nullable
    public RebelUser findByEmail(@Nullable String email) {
        return findByEmailAndActive(email, true);
    }

    @Transactional
    @Nullable
    public RebelUser findByEmailAndActive(@Nullable String email, boolean active) {
        // A null or blank email returns null without a query.
        if (StringUtils.isBlank(email)) {
            return null;
        }
        ExpressionList<RebelUser> userExpressionList = userQuery().where().eq("email", email);
        if (active) {
            // With active false there is no is_active condition, so active and inactive users both
            // match; the email is compared exactly as passed.
            userExpressionList = userExpressionList.eq("is_active", true);
        }
        return userExpressionList.findUnique();
    }

    private Query<RebelUser> userQuery() {
        return ebeanServer.find(RebelUser.class);
    }

    @Transactional
    @Nullable
    public RebelUser findById(long id) {
        return userQuery().where().idEq(id).findUnique();
    }

    @Transactional
    public List<RebelUser> findByIds(List<Long> ids) {
        // An empty id list returns an empty list without querying.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return userQuery().where().idIn(ids).findList();
    }

    /**
     * Emails are lowercased with Locale.US so the result does not depend on the default locale;
     * matching rows must be inactive with a deletedAt set, the state deactivateUser leaves.
     */
    @Transactional
    public List<RebelUser> findActiveByEmails(List<String> emails) {
        if (emails.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> lowerCaseEmails = new ArrayList<>();
        for (String email : emails) {
            lowerCaseEmails.add(email.toLowerCase(Locale.US));
        }
        return userQuery().where().in("email", lowerCaseEmails).eq("is_active", false).isNotNull("deletedAt").findList();
    }

    @Transactional
    public int countAll() {
        return userQuery().findCount();
    }

    /**
     * Counts every client row of the user, whatever its state.
     */
    @Transactional
    public int countClientsForUser(Long rebelUserId) {

        return ebeanServer.createSqlQuery(
                "SELECT count(*) AS count FROM rebel_client WHERE rebel_user_id = :rebelUserId ")
                .setParameter("rebelUserId", rebelUserId).findUnique().getInteger("count");
    }

    @Transactional
    public List<RebelUser> findOrphanUsers() {
        // Inactive users with no deletedAt and no active seat reservation on any of their clients;
        // the raw clause uses t0, the alias Ebean gives the root table.
        return userQuery().where()
                .eq("is_active", false)
                .isNull("deletedAt")
                .raw("NOT EXISTS(" +
                        "SELECT 1 " +
                        " FROM seat_reservation sr " +
                        " JOIN rebel_client rc ON rc.id = sr.rebel_client_id " +
                        "WHERE t0.id = rc.rebel_user_id " +
                        "AND sr.is_active" +
                        ")")
                .findList();
    }

    @Transactional
    @Nullable
    public RebelClient findActiveClient(long rebelUserId, Product product) {
        // Picks the most recently active LEASED client of the user for the product; the entity is
        // then loaded by id.
        SqlRow sqlRow = ebeanServer.createSqlQuery(
                "SELECT rc.id as rebel_id " +
                        " FROM rebel_client rc " +
                        " JOIN access_token at ON at.id = rc.last_token_id AND at.is_active " + // excluding inactive tokens
                        " JOIN access_group ag ON ag.id = at.group_id AND ag.is_deleted = false " + // excluding deleted
                        "WHERE rc.rebel_user_id = :rebelUserId " +
                        "AND at.product = :product " +
                        "      AND rc.state = :validState " +
                        "ORDER BY rc.last_active_at DESC LIMIT 1")
                .setParameter("rebelUserId", rebelUserId)
                .setParameter("product", product.name())
                .setParameter("validState", SeatLevels.LEASED)
                .findUnique();
        if (sqlRow == null) {
            return null;
        }
        return rebelClientRepository.findById(sqlRow.getLong("rebel_id"));
    }

    @Transactional
    public int countInvitees() {
        // Counts distinct invitee values, so a person invited several times counts once.
        return ebeanServer.createSqlQuery(
                "SELECT count(DISTINCT invitee) AS count FROM team_invitation")
                .findUnique().getInteger("count");
    }

    @Transactional
    public void saveUser(RebelUser rebelUser) {
        ebeanServer.save(rebelUser);
    }

    /**
     * Undoes deactivateUser except the suite flag, which stays as it is.
     */
    @Transactional
    public void activateUser(RebelUser rebelUser) {
        rebelUser.setActive(true);
        rebelUser.setDeletedAt(null);
        saveUser(rebelUser);
    }

    /**
     * Setting deletedAt keeps the user out of findOrphanUsers, which requires it to be null.
     */
    @Transactional
    public void deactivateUser(RebelUser rebelUser) {
        rebelUser.setActive(false);
        rebelUser.setDeletedAt(new Date());
        rebelUser.setUsingRebelSuite(false);
        saveUser(rebelUser);
    }

    // for concurrent RebelUsers with the same email
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public RebelUser saveUserOrFind(RebelUser rebelUser) {
        // Runs in its own transaction apart from any caller's. When the insert hits a unique
        // constraint, the row the competing caller saved is looked up by email whatever its active
        // flag; any other persistence error is rethrown.
        try {
            saveUser(rebelUser);
            return rebelUser;
        } catch (PersistenceException e) {
            if (!UniqueViolations.isUniqueViolation(e)) {
                throw e;
            }
            return findByEmailAndActive(rebelUser.getEmail(), false);
        }
    }
}
