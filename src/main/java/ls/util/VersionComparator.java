/*
 * Orders version strings such as "1.2.0-SNAPSHOT" by splitting them on dots and dashes into typed
 * items and comparing the two item lists pairwise. Letters and digits inside one part are split
 * further into word, number and suffix items. When one list runs out, the shared end marker stands
 * in for its remaining items, and the ranks (number 5, suffix 4, end 3, snapshot 2, word 1)
 * decide. So "1.0.1" is above "1.0", "1.0" is above "1.0-SNAPSHOT" and above "1.0-beta".
 */
package ls.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionComparator implements Comparator {

    private static final Logger log = LoggerFactory.getLogger(VersionComparator.class);

    private static final VersionComparator INSTANCE = new VersionComparator();
    private static final VersionItem snapshotItem = new SnapshotItem();
    private static final VersionItem endItem = new EndItem();

    public static VersionComparator getInstance() {
        return INSTANCE;
    }

    private VersionComparator() {}

    public int compareVersions(String a, String b) {
        return compareItems(parseItems(a), parseItems(b));
    }

    private static int compareItems(List<VersionItem> a, List<VersionItem> b) {
        Iterator<VersionItem> i1 = a.iterator();
        Iterator<VersionItem> i2 = b.iterator();

        // Each round pads an exhausted side with endItem; identity checks on this shared instance
        // end the loop only when both sides are exhausted, so lists that differ only by padding
        // compare as 0.
        while (true) {
            VersionItem item1 = (i1.hasNext()) ? i1.next() : endItem;
            VersionItem item2 = (i2.hasNext()) ? i2.next() : endItem;

            if (item1 == endItem && item2 == endItem) break;
            int result = item1.compareItem(item2);
            if (result != 0) return result;
        }

        return 0;
    }

    /**
     * A null string yields no items; any other string gives at least one item, because split
     * returns at least one part.
     */
    private static List<VersionItem> parseItems(String s) {
        List<VersionItem> items = new ArrayList<>();
        if (s != null) {
            String[] parts = s.split("[.-]");
            for (String part : parts) {
                addItems(part, items);
            }
        }
        return items;
    }

    private static void addItems(String part, List<VersionItem> out) {
        addItem(part, out, false);
    }

    /**
     * "SNAPSHOT" must match exactly, case included. A part that is not a plain int is split:
     * letters before a digit go to separate items, so "rc1" gives word "rc" and number 1; digits
     * followed by a digit-free tail give a number and a suffix, so "2beta" gives 2 and suffix
     * "beta"; all digits that still fail parsing, such as "99999999999", become one word.
     */
    private static void addItem(String s, List<VersionItem> out, boolean afterNumber) {
        if ("SNAPSHOT".equals(s)) {
            out.add(snapshotItem);
            return;
        }

        try {
            int number = Integer.parseInt(s);
            out.add(new NumberItem(number));
        } catch (NumberFormatException ex) {
            log.debug("Invalid number: {}, message: {}", s, ex.getMessage());
            final int digitIdx = indexOfFirstDigit(s);
            // afterNumber is true only for the tail right after leading digits; other letter runs,
            // such as "beta" in "2beta3", become words.
            if (digitIdx == -1) {
                if (afterNumber) {
                    out.add(new SuffixItem(s));
                } else {
                    out.add(new WordItem(s));
                }
            } else if (digitIdx != 0) {
                addItems(s.substring(0, digitIdx), out);
                addItems(s.substring(digitIdx), out);
            } else { // first digit
                final int charIdx = indexOfFirstNonDigit(s);

                // no more looking down the hole...
                if (charIdx == -1) {
                    out.add(new WordItem(s));
                    return;
                }

                addItems(s.substring(0, charIdx), out);
                addItem(s.substring(charIdx), out, true);
            }
        }
    }

    private static int indexOfFirstDigit(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (Character.isDigit(s.charAt(i))) return i;
        }
        return -1;
    }

    private static int indexOfFirstNonDigit(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (Character.isDigit(s.charAt(i)) == false) return i;
        }
        return -1;
    }

    /**
     * Both arguments are cast to String, so any other type throws ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareVersions((String) o1, (String) o2);
    }
}
