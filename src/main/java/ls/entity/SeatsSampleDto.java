/*
 * Immutable sample pairing a timestamp with the summed seat count at that time.
 */
package ls.entity;

import java.util.Date;

public class SeatsSampleDto {
    public final Date sampleTime;
    public final int seatsSum;

    public SeatsSampleDto(Date sampleTime, int seatsSum) {
        this.sampleTime = sampleTime;
        this.seatsSum = seatsSum;
    }
}
