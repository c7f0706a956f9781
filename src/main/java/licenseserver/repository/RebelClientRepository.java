/*
 * Reads and writes client records, using Ebean for lookups and saves and direct SQL updates for
 * single columns. The single-column setters change the in-memory object first and then issue an
 * UPDATE by id, so object and row agree without a full save. updateIfChanged compares six fields
 * between two copies and, on any difference, writes the first copy to the database and reloads the
 * second. saveClientOrFind handles two clients created at once with the same GUID by returning the
 * stored one when the insert hits a unique constraint.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.PersistenceException;
import javax.sql.DataSource;

import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;

import ls.util.UniqueViolations;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Repository
public class RebelClientRepository {

    private static final Logger log = LoggerFactory.getLogger(RebelClientRepository.class);

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final EbeanServer ebeanServer;

    public RebelClientRepository(DataSource dataSource, EbeanServer ebeanServer) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.ebeanServer = ebeanServer;
    }

    public void updateIfChanged(RebelClient clientFromDB, RebelClient clientFromAuth) {

        // Returns without any SQL when username, version, ip, last token id, user and state all
        // match; lastActiveAt is written below but not compared.
        if (!hasChanges(clientFromDB, clientFromAuth)) {
            return;
        }
        log.debug("Updating rebel_client row due to changes in data, new: {}, old: {}",
                                         clientFromDB, clientFromAuth);

        // Every listed column is overwritten with the values of clientFromDB, for the row whose id
        // is clientFromDB's id.
        String insertSql =
                "UPDATE rebel_client SET " +
                        "rebel_user_id = :userId, " +
                        "state = :state, " +
                        "    username = :username, " +
                        "version = :version, " +
                        "ip = :ip, " +
                        "    last_token_id = :tokenId, " +
                        "last_active_at = :lastActive " +
                        "WHERE id = :rebelId ";
        // Any exception, including one from the refresh, is logged with the client and swallowed,
        // so callers never see a failed update.
        try {
            jdbcTemplate.update(insertSql, new MapSqlParameterSource()
                    .addValue("rebelId", clientFromDB.getId())
                    .addValue("username", clientFromDB.getUsername())
                    .addValue("version", clientFromDB.getVersion())
                    .addValue("ip", clientFromDB.getIp())
                    .addValue("tokenId", clientFromDB.getLastTokenId())
                    .addValue("userId", clientFromDB.getRebelUser().getId())
                    .addValue("state", clientFromDB.getState())
                    .addValue("lastActive", clientFromDB.getLastActiveAt()));
            // Reloads clientFromAuth from the database after the update.
            ebeanServer.refresh(clientFromAuth);
        } catch (Exception e) {
            log.warn("Caught exception while trying to update rebel client: '{}'.", clientFromDB, e);
        }
    }

    private boolean hasChanges(RebelClient clientFromDB, RebelClient clientFromAuth) {

        // ObjectUtils.notEqual treats two nulls as equal and a null against a value as different;
        // users are compared with their equals method.
        if (ObjectUtils.notEqual(clientFromDB.getUsername(), clientFromAuth.getUsername())) {
            return true;
        }
        if (ObjectUtils.notEqual(clientFromDB.getVersion(), clientFromAuth.getVersion())) {
            return true;
        }
        if (ObjectUtils.notEqual(clientFromDB.getIp(), clientFromAuth.getIp())) {
            return true;
        }
        if (ObjectUtils.notEqual(clientFromDB.getLastTokenId(), clientFromAuth.getLastTokenId())) {
            return true;
        }
        if (ObjectUtils.notEqual(clientFromDB.getRebelUser(), clientFromAuth.getRebelUser())) {
            return true;
        }
        if (ObjectUtils.notEqual(clientFromDB.getState(), clientFromAuth.getState())) {
            return true;
        }
        return false;
    }

    public List<RebelClient> findClientsByUser(RebelUser rebelUser) {
        // Loads each client's user in the same query.
        return ebeanServer.find(RebelClient.class).fetch("rebelUser")
                .where().eq("rebel_user_id", rebelUser.getId()).findList();
    }

    @Nullable
    public RebelClient findByInstallationGuid(String installationGuid) {
        // Null when no client has this GUID.
        return ebeanServer.find(RebelClient.class).fetch("rebelUser")
                .where().eq("installation_guid", installationGuid)
                .findUnique();
    }

    @Nullable
    public RebelClient findById(long id) {
        return ebeanServer.find(RebelClient.class).fetch("rebelUser")
                .where().idEq(id).findUnique();
    }

    public void touchLastUsed(RebelClient client, Date date) {
        // Sets the object's field first, then writes only last_used, so other unsaved changes on
        // the object are not persisted.
        client.setLastUsed(date);
        ebeanServer.createSqlUpdate("UPDATE rebel_client SET last_used = :last_used WHERE id = :id")
                .setParameter("last_used", date)
                .setParameter("id", client.getId())
                .execute();
    }

    public void blockUntil(RebelClient client, Date date) {
        // Same pattern as touchLastUsed, for the blocked_until column.
        client.setBlockedUntil(date);
        ebeanServer.createSqlUpdate("UPDATE rebel_client SET blocked_until = :blocked_until WHERE id = :id")
                .setParameter("blocked_until", date)
                .setParameter("id", client.getId())
                .execute();
    }

    public void touchActive(RebelClient client) {

        // only updates when last_active_at is unchanged, so the first of concurrent updates wins
        String sql = "UPDATE rebel_client " +
                "SET last_active_at = :lastActiveAt " +
                "WHERE id = :rebelId " +
                "AND last_active_at = :currentLastActiveAt ";
        // If another update changed last_active_at first, no row matches and nothing is written.
        jdbcTemplate.update(sql, new MapSqlParameterSource()
                .addValue("lastActiveAt", new Date())
                .addValue("rebelId", client.getId())
                .addValue("currentLastActiveAt", client.getLastActiveAt()));
        // The refresh loads the stored row into the object, so the caller sees whichever timestamp
        // won.
        ebeanServer.refresh(client);
    }

    public void updateState(RebelClient client, int state) {
        client.setState(state);
        // The state <> :state guard skips the write when the row already holds this state; the
        // in-memory value is set either way.
        ebeanServer.createSqlUpdate("UPDATE rebel_client SET state = :state WHERE id = :id AND state <> :state")
                .setParameter("state", state)
                .setParameter("id", client.getId())
                .execute();
    }

    public void saveClient(RebelClient client) {
        ebeanServer.save(client);
    }

    // for concurrent RebelClients with the same GUID
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public RebelClient saveClientOrFind(RebelClient rebelClient) {
        // REQUIRES_NEW gives this save a transaction separate from the caller's; a unique
        // violation means another request stored the same GUID first, so that client is looked up,
        // while other persistence errors are rethrown.
        try {
            saveClient(rebelClient);
            return rebelClient;
        } catch (PersistenceException e) {
            if (!UniqueViolations.isUniqueViolation(e)) {
                throw e;
            }
            // Returns null if the lookup finds no client with this GUID.
            return findByInstallationGuid(rebelClient.getGuid());
        }
    }
}
