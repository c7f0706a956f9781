/*
 * Orders SqlRow values ascending by the timestamp in the column given at construction;
 * ObjectUtils.compare puts null timestamps before any date, so toUsers sees rows without activity
 * first and the latest last.
 */
package licenseserver.repository;

import com.avaje.ebean.SqlRow;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

class LastActiveComparator implements Comparator {

    final RebelUserRepository repository;
    final String column;

    LastActiveComparator(RebelUserRepository repository, String column) {
        this.repository = repository;
        this.column = column;
    }

    public int compareByColumn(SqlRow lhs, SqlRow rhs) {
        return ObjectUtils.compare(lhs.getTimestamp(column), rhs.getTimestamp(column));
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByColumn((SqlRow) a, (SqlRow) b);
    }
}
