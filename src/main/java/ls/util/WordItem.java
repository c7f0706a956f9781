/*
 * Version item for a run of letters not directly after digits, such as "rc" or "beta"; rank 1
 * sorts it below every other kind.
 */
package ls.util;

import javax.annotation.Nonnull;

class WordItem extends VersionItem {
    private final String word;

    WordItem(String word) {
        this.word = word;
    }

    @Override
    public int compareItem(@Nonnull VersionItem item) {
        if (item instanceof WordItem) {
            // Case-sensitive lexicographic comparison, so "alpha" precedes "beta" and "Beta"
            // precedes "alpha".
            return word.compareTo(((WordItem) item).word);
        } else {
            return super.compareItem(item);
        }
    }

    @Override
    protected int rank() {
        return 1;
    }
}
