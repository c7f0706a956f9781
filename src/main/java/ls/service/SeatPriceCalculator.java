package ls.service;

import java.util.Date;

import licenseserver.repository.LicenseRepository;
import ls.repository.model.SeatPoolType;
import ls.util.DateFormats;

import org.springframework.stereotype.Repository;

@Repository
public class SeatPriceCalculator {
    private final LicenseRepository seatRepository;
    /**
     * Seats valid from this date on count as new in currentPrice.
     */
    private final Date cutoffDate = new Date(1522627200000L);
    private static final double LOW_PRICE = 475.0;
    private static final double HIGH_PRICE = 550.0;

    public SeatPriceCalculator(LicenseRepository seatRepository) {
        this.seatRepository = seatRepository;
    }

    // $475, if nobody has yet bought a seat and now is before 'cutoffDate'
    // $550, if nobody has yet bought a seat and now is after 'cutoffDate'
    public double currentPrice() {
        int totalSeatCount = seatRepository.countAllSeats(SeatPoolType.JRebel);
        if (totalSeatCount == 0) {
            return DateFormats.now().before(cutoffDate) ? LOW_PRICE : HIGH_PRICE;
        }

        // Seats valid before the cutoff count as old. Low price needs more than half old with
        // integer halving, e.g. 9 seats with 5 old gives 475, and 10 with 5 old gives 550.
        int oldSeatCount = totalSeatCount - seatRepository.countSeatsValidFrom(SeatPoolType.JRebel, cutoffDate);
        return oldSeatCount > totalSeatCount / 2 ? LOW_PRICE : HIGH_PRICE;
    }
}
