/*
 * Orders user DTOs by last timestamp, newest first: compareByLastTimestamp passes the right-hand
 * value as the first argument, which reverses the natural order, and sortByLastActive uses it for
 * the listings.
 */
package licenseserver.repository;

import java.util.Comparator;

import ls.entity.RebelUserDto;

import org.apache.commons.lang3.ObjectUtils;

class RebelUserLastActiveComparator implements Comparator {

    final RebelUserRepository repository;

    RebelUserLastActiveComparator(RebelUserRepository repository) {
        this.repository = repository;
    }

    public int compareByLastTimestamp(RebelUserDto lhs, RebelUserDto rhs) {
        long lhsTimeStamp = lhs.getLastTimestamp();

        return ObjectUtils.compare(rhs.getLastTimestamp(), lhsTimeStamp);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByLastTimestamp((RebelUserDto) a, (RebelUserDto) b);
    }

}
