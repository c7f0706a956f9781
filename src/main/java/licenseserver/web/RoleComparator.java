/*
 * Raw Comparator that orders Role objects by name with String.compareTo, so sorting is
 * case-sensitive: "Zeta" precedes "alpha". Non-Role arguments fail the cast.
 */
package licenseserver.web;

import java.util.Comparator;

import ls.repository.model.Role;

final class RoleComparator implements Comparator {
    private static final RoleComparator INSTANCE = new RoleComparator();

    private RoleComparator() {
    }


    @Override
    public int compare(Object left, Object right) {
        return ((Role)left).getName().compareTo(((Role)right).getName());
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }

}
