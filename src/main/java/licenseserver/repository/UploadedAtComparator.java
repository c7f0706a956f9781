/*
 * Raw singleton comparator that orders licenses by upload time, oldest first; callers reverse it
 * for newest-first order.
 */
package licenseserver.repository;

import java.util.Comparator;

import ls.repository.model.License;

final class UploadedAtComparator implements Comparator {

    private static final UploadedAtComparator INSTANCE = new UploadedAtComparator();

    @Override
    public int compare(Object first, Object second) {

        // compareTo is called on the first license's date, so both uploadedAt values must be
        // non-null.
        return ((License) first).getUploadedAt().compareTo(
                ((License) second).getUploadedAt());
    }

    private UploadedAtComparator() { }

    public static Comparator instance() {
        return INSTANCE;
    }
}
