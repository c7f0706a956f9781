package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.persistence.PersistenceException;

import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;

import ls.support.SeatLevels;
import ls.util.UniqueViolations;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class RebelUserRepository2 {

    private final EbeanServer ebeanServer;
    private final RebelClientRepository rebelClientRepository;

    public RebelUserRepository2(EbeanServer ebeanServer, RebelClientRepository rebelClientRepository) {
        this.ebeanServer = ebeanServer;
        this.rebelClientRepository = rebelClientRepository;
    }

    @Nullable
    public RebelUser findByEmail(@Nullable String email) {
        return findByEmailAndActive(email, true);
    }

    @Nullable
    public RebelUser findByEmailAndActive(@Nullable String email, boolean active) {
        if (StringUtils.isBlank(email)) {
            return null;
        }
        ExpressionList<RebelUser> userExpressionList = userQuery().where().eq("email", email);
        if (active) {
            userExpressionList = userExpressionList.eq("is_active", true);
        }
        return userExpressionList.findUnique();
    }

    private Query<RebelUser> userQuery() {
        return ebeanServer.find(RebelUser.class);
    }

    @Nullable
    public RebelUser findById(long id) {
        return userQuery().where().idEq(id).findUnique();
    }

    public List<RebelUser> findByIds(List<Long> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return userQuery().where().idIn(ids).findList();
    }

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

    public int countAll() {
        return userQuery().findCount();
    }

    public int countClientsForUser(Long rebelUserId) {

        return ebeanServer.createSqlQuery(
                "SELECT count(*) AS count FROM rebel_client WHERE rebel_user_id = :rebelUserId ")
                .setParameter("rebelUserId", rebelUserId).findUnique().getInteger("count");
    }

    public List<RebelUser> findOrphanUsers() {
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

    @Nullable
    public RebelClient findActiveClient(long rebelUserId, Product product) {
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

    public int countInvitees() {
        return ebeanServer.createSqlQuery(
                "SELECT count(DISTINCT invitee) AS count FROM team_invitation")
                .findUnique().getInteger("count");
    }

    public void saveUser(RebelUser rebelUser) {
        ebeanServer.save(rebelUser);
    }

    public void activateUser(RebelUser rebelUser) {
        rebelUser.setActive(true);
        rebelUser.setDeletedAt(null);
        saveUser(rebelUser);
    }

    public void deactivateUser(RebelUser rebelUser) {
        rebelUser.setActive(false);
        rebelUser.setDeletedAt(new Date());
        rebelUser.setUsingRebelSuite(false);
        saveUser(rebelUser);
    }

    // for concurrent RebelUsers with the same email
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public RebelUser saveUserOrFind(RebelUser rebelUser) {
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
