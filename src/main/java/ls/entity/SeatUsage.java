/*
 * Immutable reserved and total seat counts for one seat pool type. Its constructor takes reserved
 * before total, the reverse of ClsStatistics.SeatUsage, and no check relates the two counts.
 */
package ls.entity;

import ls.repository.model.SeatPoolType;

/**
 * Defines seat usage for given seat pool type
 */
public class SeatUsage {

    private final SeatPoolType seatPoolType;
    private final long reserved;
    private final long total;

    public SeatUsage(SeatPoolType seatPoolType, long reserved, long total) {
        this.seatPoolType = seatPoolType;
        this.reserved = reserved;
        this.total = total;
    }

    public SeatPoolType getSeatPoolType() {
        return seatPoolType;
    }

    public long getReserved() {
        return reserved;
    }

    public long getTotal() {
        return total;
    }
}
