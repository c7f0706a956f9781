/*
 * Decides whether a statistics snapshot is due and assembles that snapshot from several
 * repositories. isClsStatisticsDue compares the stored last-sent time, cut to its calendar day,
 * with today. collectStatistics gathers the instance GUID, activation id, version, JRebel redeploy
 * figures, active team count, per-pool seat usage and account and zero ids. Per-pool seat usage is
 * produced by SeatUsageFunction calling back into getSeatUsage, which is why that method is
 * package-visible rather than private.
 */
package ls.service;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import ls.entity.ClsStatistics;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.RedeployRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.support.ActivationManager;
import ls.support.VersionInfo;
import ls.util.DateFormats;
import ls.util.Lists;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClsStatisticsService {

    @Autowired private LicenseRepository productRepository;

    @Autowired private RedeployRepository redeployRepository;

    @Autowired private SystemSettingsRepository internalStorageRepository;

    @Autowired private AccessGroupRepository accessGroupRepository;

    @Autowired private SettingsManager configRepository;

    @Autowired private ActivationManager activationManager;

    public boolean isClsStatisticsDue() {
        if (!configRepository.isAllowUsageReporting()) {
            return false;
        }

        // Only the day part of this stored time counts, because the truncation below drops the
        // hours. A stored value of zero becomes 1970-01-01, which lies before any current day, so
        // the snapshot counts as due.
        final long lastClsStatistics = internalStorageRepository.getLongOrZero(InternalStorage.Key.CLS_STATISTICS_TIMESTAMP);
        final Date lastClsStatisticsDate = DateUtils.truncate(new Date(lastClsStatistics), Calendar.DATE);

        final Date today = DateFormats.today();

        return lastClsStatisticsDate.before(today);
    }

    public ClsStatistics collectStatistics() {
        // The stored GUID must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException. Seat usage is listed for JRebel, XRebel and RebelSuite only,
        // in that order; JRebelForAndroid is left out of this report.
        return new ClsStatistics(
            UUID.fromString(internalStorageRepository.getOrCreateGuid()),
            activationManager.getActivationData().getActivationId(),
            VersionInfo.getVersion(),
            redeployRepository.getRateAllTime(Product.JRebel),
            redeployRepository.getRedeploysAllTime(Product.JRebel),
            accessGroupRepository.findActiveGroups().size(),
            Lists.map(Arrays.asList(SeatPoolType.JRebel, SeatPoolType.XRebel, SeatPoolType.RebelSuite), SeatUsageFunction.create(this)),
            productRepository.getAccountIds(),
            productRepository.getZeroIds()
        );
    }

    /**
     * Pairs the pool's report name with its active and in-use seat counts.
     */
    final ClsStatistics.SeatUsage getSeatUsage(SeatPoolType seatPoolType) {
        return new ClsStatistics.SeatUsage(
            seatPoolTypeName(seatPoolType),
            productRepository.countActiveSeats(seatPoolType),
            productRepository.countSeatsInUse(seatPoolType)
        );
    }

    private String seatPoolTypeName(SeatPoolType seatPoolType) {
        // Only three pools have a case here. Any other SeatPoolType falls through to the exception
        // carrying its name, so a pool added to the list in collectStatistics also needs a case
        // here.
        switch (seatPoolType) {
            case JRebel: return "JREBEL_STANDALONE";
            case XRebel: return "XREBEL_STANDALONE";
            case RebelSuite: return "REBEL_SUITE";
        }
        throw new IllegalArgumentException(seatPoolType.name());
    }
}
