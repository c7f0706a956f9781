/*
 * Base type of the version items; the default comparison uses rank alone, so items of different
 * kinds order by rank, and subclasses override it to compare values when both items are the same
 * kind.
 */
package ls.util;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

abstract class VersionItem {
    public int compareItem(@Nonnull VersionItem item) {
        return compareValues(rank(), item.rank());
    }

    /**
     * Compares the boxed ints with ObjectUtils, giving negative, zero or positive as
     * Integer.compareTo does.
     */
    protected int compareValues(int a, int b) {
        return ObjectUtils.compare(a, b);
    }

    protected abstract int rank();
}
