/*
 * Reads, saves and soft-deletes access groups through Ebean. Every query starts from one finder on
 * AccessGroup, and notDeletedGroupQuery narrows it to rows not marked deleted. findActiveGroups is
 * the shared list that nameExists and the visibility filter scan in memory. Deletion only changes
 * flags and saves, so a deleted group keeps its row but drops out of the filtered lookups.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.AccessGroup;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;

import org.springframework.stereotype.Repository;

@Repository
public class AccessGroupRepository {

    private final EbeanServer ebeanServer;

    public AccessGroupRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    private ExpressionList<AccessGroup> notDeletedGroupQuery() {
        return groupQuery().where().eq("deleted", false);
    }

    private Query<AccessGroup> groupQuery() {
        return ebeanServer.find(AccessGroup.class);
    }

    @Nullable
    public AccessGroup findById(@Nullable Long id) {
        // A null id returns null without running a query.
        if (id == null) return null;

        AccessGroup group = groupQuery().where().idEq(id).findUnique();
        // A soft-deleted group is reported as absent, the same null that a missing id gives.
        if (group != null && group.isDeleted()) return null;

        return group;
    }

    public AccessGroup findTotalGroup() {
        return groupQuery().where().eq("totalToken", true).findUnique();
    }

    @Nonnull
    public List<AccessGroup> findNonTotalGroups() {
        return groupQuery().where().eq("totalToken", false).findList();
    }

    /**
     * Compares trimmed names case-insensitively against active, undeleted, non-total groups only,
     * so " Team " matches "team", and a deleted or inactive group does not hold on to its name.
     */
    public boolean nameExists(@Nonnull String name) {
        for (AccessGroup accessGroup : findActiveGroups()) {
            if (accessGroup.getName().trim().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }

        return false;
    }

    @Nonnull
    public List<AccessGroup> findActiveGroups() {
        return notDeletedGroupQuery()
                .eq("active", true)
                .eq("totalToken", false)
                .order("created_at desc")
                .findList();
    }

    /**
     * Either group permission shows every active group; without one, a user sees only the active
     * groups whose isEditableBy accepts them.
     */
    public List<AccessGroup> findVisibleGroups(LicenseServerUser currentUser) {
        if (currentUser.hasPermission(Permission.VIEW_GROUPS_V2) ||
                currentUser.hasPermission(Permission.MANAGE_GROUPS_V2)) {
            return findActiveGroups();
        }
        return findEditableGroups(currentUser);
    }

    private List<AccessGroup> findEditableGroups(LicenseServerUser currentUser) {
        List<AccessGroup> editableGroups = new ArrayList<>();
        for (AccessGroup accessGroup : findActiveGroups()) {
            if (accessGroup.isEditableBy(currentUser)) {
                editableGroups.add(accessGroup);
            }
        }

        return editableGroups;
    }

    @Nullable
    public AccessGroup findByAuthToken(@Nullable String authToken) {
        return notDeletedGroupQuery().where().eq("authToken", authToken).findUnique();
    }

    public void save(AccessGroup accessGroup) {
        ebeanServer.save(accessGroup);
    }

    public void delete(AccessGroup accessGroup) {
        // Both flags are changed so the group leaves the not-deleted lookups and the active list
        // alike.
        accessGroup.setDeleted(true);
        accessGroup.setActive(false);
        save(accessGroup);
    }
}
