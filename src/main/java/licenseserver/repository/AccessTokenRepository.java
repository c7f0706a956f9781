/*
 * Reads access tokens, their seat counts and the busiest token per product. Deletion is tracked on
 * the owning group, so most lookups go through notDeletedTokenQuery, and findById applies the same
 * rule after loading. Seat counts and the busiest token come from native SQL over active seat
 * reservations; findMostUsedToken maps its id back to an entity through findById.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.AccessToken;
import ls.repository.model.Product;

import org.springframework.stereotype.Repository;

@Repository
public class AccessTokenRepository {

    private final EbeanServer ebeanServer;

    public AccessTokenRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    private ExpressionList<AccessToken> notDeletedTokenQuery() {
        return tokenQuery()
                .where().eq("group.deleted", false);
    }

    private Query<AccessToken> tokenQuery() {
        return ebeanServer.find(AccessToken.class);
    }

    public List<AccessToken> findAll() {
        return notDeletedTokenQuery()
                .where().order("createdAt desc")
                .findList();
    }

    @Nullable
    public AccessToken findById(Long id) {
        AccessToken token = tokenQuery().where().idEq(id).findUnique();
        // A token whose group is soft-deleted is treated as not found.
        if (token != null && token.getGroup().isDeleted()) return null;

        return token;
    }

    public AccessToken findActiveByAuthToken(String authToken, Product product) {
        return notDeletedTokenQuery()
                .where().eq("group.authToken", authToken)
                .eq("product", product)
                .eq("active", true)
                .findUnique();
    }

    public int countSeatsById(long id) {
        // Unboxing is safe because countSeatsByIds puts an entry, zero if need be, for every id it
        // is given.
        return countSeatsByIds(Collections.singletonList(id)).get(id);
    }

    public Map<Long, Integer> countSeatsByIds(List<Long> ids) {
        // An empty id list returns an empty map without querying.
        if (ids.isEmpty()) return Collections.emptyMap();

        // Counts active reservations per token; the inner joins to client and user leave out
        // reservations whose client or user row is missing, and a token with no reservations
        // yields no row at all.
        String sql = "" +
                "SELECT at.id, count(*) as count " +
                "  FROM access_token at " +
                "  JOIN seat_reservation sr ON sr.access_token_id = at.id AND sr.is_active = true " +
                "  JOIN rebel_client rc ON rc.id = sr.rebel_client_id " +
                "  JOIN rebel_user ru ON ru.id = rc.rebel_user_id " +
                "WHERE at.id IN (:tokenIds) " +
                " GROUP BY at.id";

        List<SqlRow> rows = ebeanServer.createSqlQuery(sql).setParameter("tokenIds", ids).findList();
        Map<Long, Integer> result = new HashMap<>();
        for (SqlRow row : rows) {
            result.put(row.getLong("id"), row.getInteger("count"));
        }
        // Fills the gaps with zero: for ids [5, 7] where only token 5 has 3 active reservations,
        // the result is {5=3, 7=0}.
        for (Long id : ids) {
            if (!result.containsKey(id)) {
                result.put(id, 0);
            }
        }
        return result;
    }

    @Nonnull
    public AccessToken findTotalToken(Product product) {
        // Ignores the deleted and active flags and picks the token only by its group's total flag
        // and the product.
        return tokenQuery()
                .where().eq("group.totalToken", true)
                .eq("product", product)
                .findUnique();
    }

    public List<AccessToken> findActiveByProduct(Product product) {
        List<AccessToken> tokens = notDeletedTokenQuery()
                .where().eq("active", true)
                .eq("product", product)
                .findList();

        List<AccessToken> allTokens = new ArrayList<>();
        // The total token goes first; the loop skips tokens of a total group, so it is not added a
        // second time.
        allTokens.add(findTotalToken(product));
        for (AccessToken accessToken : tokens) {
            if (!accessToken.getGroup().isTotalToken()) allTokens.add(accessToken);
        }
        return allTokens;
    }

    public int countActive() {
        return notDeletedTokenQuery().where().eq("active", true).findCount();
    }

    @Nullable
    public AccessToken findMostUsedToken(Product product) {
        // Takes the active token of the product with the most active reservations in an active,
        // undeleted group, ties going to the lowest id; the product is matched by its name().
        String sql = "" +
                "SELECT at.id " +
                "  FROM access_token at " +
                "  JOIN access_group ag ON ag.id = at.group_id AND ag.is_active = true AND ag.is_deleted = false " +
                "  JOIN seat_reservation sr ON sr.access_token_id = at.id AND sr.is_active = true " +
                " WHERE at.is_active = true AND at.product = :product " +
                " GROUP BY at.id " +
                " ORDER BY count(*) DESC, at.id " +
                " LIMIT 1";

        SqlRow row = ebeanServer.createSqlQuery(sql)
                .setParameter("product", product.name())
                .findUnique();

        // When no token has an active reservation the query gives no row and the result is null.
        if (row != null) return findById(row.getLong("id"));

        return null;
    }
}
