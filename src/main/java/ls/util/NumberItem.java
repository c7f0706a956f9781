/*
 * Version item holding one integer part; it compares numerically against other numbers and by rank
 * 5 against any other kind.
 */
package ls.util;

import javax.annotation.Nonnull;

class NumberItem extends VersionItem {
    private final int value;

    NumberItem(int value) {
        this.value = value;
    }

    @Override
    public int compareItem(@Nonnull VersionItem item) {
        if (item instanceof NumberItem) {
            // Numeric comparison, so 10 sorts after 9, unlike string order where "10" precedes
            // "9".
            return super.compareValues(value, ((NumberItem) item).value);
        } else {
            return super.compareItem(item);
        }
    }

    @Override
    protected int rank() {
        return 5;
    }
}
