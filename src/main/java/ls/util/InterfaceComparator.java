/*
 * Orders network interfaces by NetworkInterfaces.rankInterface, highest rank first.
 */
package ls.util;

import java.net.NetworkInterface;
import java.util.Comparator;

final class InterfaceComparator implements Comparator {
    public int compareByRank(NetworkInterface i1, NetworkInterface i2) {
        int r1 = NetworkInterfaces.rankInterface(i1);
        int r2 = NetworkInterfaces.rankInterface(i2);
        if (r1 == r2) {
            return 0;
        }
        // A lower r1 returns 1 and places i1 after i2, so the sort is descending; for example,
        // eth0 sorts before lo.
        return (r1 < r2) ? 1 : -1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByRank((NetworkInterface) o1, (NetworkInterface) o2);
    }
}
