/*
 * Raw Comparator that orders RebelUser objects by email, ignoring case, through one shared
 * stateless instance.
 */
package ls.service;

import java.util.Comparator;

import ls.repository.model.RebelUser;

final class RebelUserEmailComparator implements Comparator {
    private static final RebelUserEmailComparator INSTANCE = new RebelUserEmailComparator();

    private RebelUserEmailComparator() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object arg0, Object arg1) {
        RebelUser left = (RebelUser)arg0;
        RebelUser right = (RebelUser)arg1;
        // CASE_INSENSITIVE_ORDER throws NullPointerException on a null email; e.g. "a" sorts
        // before "B".
        return String.CASE_INSENSITIVE_ORDER.compare(left.getEmail(), right.getEmail());
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }
}
