/*
 * Builds the utilisation chart data, one circle per seat pool in a fixed order. RebelSuite appears
 * only when its license is uploaded, JRebel and XRebel always appear, and JRebelForAndroid appears
 * only when it has active seats. Each circle gets both repositories so it can derive its own
 * numbers.
 */
package ls.service;

import java.util.ArrayList;
import java.util.List;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.SeatPoolType;
import ls.entity.chart.UtilisationCircleData;

import org.springframework.stereotype.Service;

@Service
public class UtilisationService {

    private final SystemSettingsRepository internalStorageRepository;
    private final LicenseRepository seatPoolRepository;
    private final SeatReservationRepository seatReservationRepository;

    public UtilisationService(SystemSettingsRepository internalStorageRepository, LicenseRepository seatPoolRepository, SeatReservationRepository seatReservationRepository) {
        this.internalStorageRepository = internalStorageRepository;
        this.seatPoolRepository = seatPoolRepository;
        this.seatReservationRepository = seatReservationRepository;
    }

    public List<UtilisationCircleData> getUtilisationCircles() {
        // Capacity 4 matches the largest number of circles the method can add.
        List<UtilisationCircleData> circles = new ArrayList<>(4);

        if (internalStorageRepository.isLicenseUploaded(SeatPoolType.RebelSuite)) {
            circles.add(createCircle(SeatPoolType.RebelSuite));
        }

        circles.add(createCircle(SeatPoolType.JRebel));
        circles.add(createCircle(SeatPoolType.XRebel));

        if (seatPoolRepository.countActiveSeats(SeatPoolType.JRebelForAndroid) > 0) {
            circles.add(createCircle(SeatPoolType.JRebelForAndroid));
        }

        return circles;
    }

    private UtilisationCircleData createCircle(SeatPoolType seatPoolType) {
        // The circle is built directly from the repositories, so its numbers reflect the data at
        // the time of this call.
        return new UtilisationCircleData(seatPoolType, seatPoolRepository, seatReservationRepository);
    }
}
