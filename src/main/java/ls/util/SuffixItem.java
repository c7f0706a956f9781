/*
 * Version item for a letters-only tail that directly follows digits within one part, such as
 * "beta" in "2beta"; rank 4.
 */
package ls.util;

import javax.annotation.Nonnull;

class SuffixItem extends VersionItem {
    private final String text;

    SuffixItem(String text) {
        this.text = text;
    }

    @Override
    public int compareItem(@Nonnull VersionItem item) {
        if (item instanceof SuffixItem) {
            // Case-sensitive lexicographic comparison, so "beta" precedes "rc".
            return text.compareTo(((SuffixItem) item).text);
        } else {
            return super.compareItem(item);
        }
    }

    @Override
    protected int rank() {
        return 4;
    }
}
