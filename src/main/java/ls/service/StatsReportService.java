/*
 * Gathers a snapshot of license server usage into an ordered map from metric name to value.
 * collectStats reads seats, users, productivity, server environment, license dates, CSV downloads,
 * support, migration, verification and invitation data from the injected repositories and
 * services. Ratios go through ratio, which yields 0 for a zero denominator. Stored epoch times are
 * converted with toMixpanelTimestamp. Some keys are written only when their source value exists,
 * so the key set varies between installations, while others are always written and may hold null.
 */
package ls.service;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static ls.entity.reporting.ReportMessage.toMixpanelTimestamp;
import static ls.repository.model.InternalStorage.Key.INVITATION_FORM_SUBMITTED_COUNT;
import static ls.repository.model.InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA;
import static ls.repository.model.InternalStorage.Key.LM_MIGRATION_START;
import static ls.repository.model.InternalStorage.Key.LM_MIGRATION_STOP;
import static ls.repository.model.InternalStorage.Key.PASSWORD_RESET_COUNT;
import static ls.repository.model.InternalStorage.Key.REST_API_LAST_USED_CMD;
import static ls.repository.model.InternalStorage.Key.REST_API_LAST_USED_TIME;
import static ls.repository.model.InternalStorage.Key.SWITCH_COUNT;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import ls.entity.reporting.AbstractStatsEvent;
import ls.jobs.SeatReservationDeactivatorJob;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.BulkStatisticsRepository;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.LdapDomainRepository;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.RedeployRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.lmmigration.LmMigrationReportService;
import ls.service.lmmigration.LmSeatMigrateStatusType;
import ls.util.DatabaseFileInfo;
import ls.util.DateFormats;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class StatsReportService {

    private final LmMigrationReportService seatMigrationService;
    private final SeatReservationDeactivatorJob seatReservationDeactivatorJob;
    private final DatabaseFileInfo databaseSizeProvider;
    private final RedeployRepository redeployRepository;
    private final SettingsManager settingsManager;
    private final LicenseRepository seatRepository;
    private final SystemSettingsRepository internalStorageRepository;
    /**
     * Despite its name this is the SeatReservationRepository; it supplies the per-product active
     * user counts used as ratio denominators.
     */
    private final SeatReservationRepository productUserRepository;
    private final LicenseServerUserRepository uiUserRepository;
    private final AccessGroupRepository teamRepository;
    /**
     * This is the LeaseRepository, the source of the offline, weekly-active and monthly-active
     * user counts.
     */
    private final LeaseRepository activeUserRepository;
    /**
     * This is the BulkStatisticsRepository, which gives the 30-day reloading users and the count
     * of clients with unaggregated statistics.
     */
    private final BulkStatisticsRepository reloadRepository;
    private final LdapDomainRepository ldapRepository;
    private final RebelUserRepository rebelUserRepository;
    private final DomainVerificationService domainVerificationService;

    public StatsReportService(LmMigrationReportService seatMigrationService,
                              SeatReservationDeactivatorJob seatReservationDeactivatorJob,
                              DatabaseFileInfo databaseSizeProvider,
                              RedeployRepository redeployRepository,
                              SettingsManager settingsManager,
                              LicenseRepository seatRepository,
                              SystemSettingsRepository internalStorageRepository,
                              SeatReservationRepository productUserRepository,
                              LicenseServerUserRepository uiUserRepository,
                              AccessGroupRepository teamRepository,
                              LeaseRepository activeUserRepository,
                              BulkStatisticsRepository reloadRepository,
                              LdapDomainRepository ldapRepository,
                              RebelUserRepository rebelUserRepository,
                              DomainVerificationService domainVerificationService)
    {
        this.seatMigrationService = seatMigrationService;
        this.seatReservationDeactivatorJob = seatReservationDeactivatorJob;
        this.databaseSizeProvider = databaseSizeProvider;
        this.redeployRepository = redeployRepository;
        this.settingsManager = settingsManager;
        this.seatRepository = seatRepository;
        this.internalStorageRepository = internalStorageRepository;
        this.productUserRepository = productUserRepository;
        this.uiUserRepository = uiUserRepository;
        this.teamRepository = teamRepository;
        this.activeUserRepository = activeUserRepository;
        this.reloadRepository = reloadRepository;
        this.ldapRepository = ldapRepository;
        this.rebelUserRepository = rebelUserRepository;
        this.domainVerificationService = domainVerificationService;
    }

    /**
     * Collects all usage statistics into a map of key-value pairs.
     */
    public Map<String, Object> collectStats() {
        // LinkedHashMap keeps insertion order, so metrics come out in the order they are put
        // below. A repeated key would overwrite its value in its first position.
        Map<String, Object> stats = new LinkedHashMap<String, Object>();

        //
        // Seats
        //
        int jrebelSeats = seatRepository.countActiveSeats(SeatPoolType.JRebel);
        // Each pool's total and in-use counts are read once and reused for both the raw values and
        // the ratios below.
        int xrebelSeats = seatRepository.countActiveSeats(SeatPoolType.XRebel);
        int androidSeats = seatRepository.countActiveSeats(SeatPoolType.JRebelForAndroid);
        int suiteSeats = seatRepository.countActiveSeats(SeatPoolType.RebelSuite);

        int jrebelInUse = seatRepository.countSeatsInUse(SeatPoolType.JRebel);
        int xrebelInUse = seatRepository.countSeatsInUse(SeatPoolType.XRebel);
        int androidInUse = seatRepository.countSeatsInUse(SeatPoolType.JRebelForAndroid);
        int suiteInUse = seatRepository.countSeatsInUse(SeatPoolType.RebelSuite);
        stats.put("Seats.JRebel-Managed.Total", jrebelSeats);
        stats.put("Seats.JRebel-Managed.Eval", seatRepository.countEvaluationSeats(SeatPoolType.JRebel));
        stats.put("Seats.JRebel-Managed.Reserved", jrebelInUse);
        // For example, 3 of 12 JRebel seats reserved gives 0.25, and a pool with no seats gives 0
        // instead of NaN.
        stats.put("Seats.JRebel-Managed.Reserved/Total", ratio(jrebelInUse, jrebelSeats));

        stats.put("Seats.XRebel.Total", xrebelSeats);
        stats.put("Seats.XRebel.Eval", seatRepository.countEvaluationSeats(SeatPoolType.XRebel));
        stats.put("Seats.XRebel.Reserved", xrebelInUse);
        stats.put("Seats.XRebel.Reserved/Total", ratio(xrebelInUse, xrebelSeats));


        stats.put("Seats.JRebel-Android.Total", androidSeats);
        stats.put("Seats.JRebel-Android.Eval", seatRepository.countEvaluationSeats(SeatPoolType.JRebelForAndroid));
        stats.put("Seats.JRebel-Android.Reserved", androidInUse);
        stats.put("Seats.JRebel-Android.Reserved/Total", ratio(androidInUse, androidSeats));

        stats.put("Seats.RebelSuite.Total", suiteSeats);
        stats.put("Seats.RebelSuite.Eval", seatRepository.countEvaluationSeats(SeatPoolType.RebelSuite));
        stats.put("Seats.RebelSuite.Reserved", suiteInUse);
        stats.put("Seats.RebelSuite.Reserved/Total", ratio(suiteInUse, suiteSeats));

        // Stored exactly as getLong returns it. The code below treats that result as nullable, so
        // this value can be null when no switch count was ever recorded.
        stats.put("Seats.Allocation.SwitchCount", internalStorageRepository.getLong(SWITCH_COUNT));
        stats.put("Seats.Cleanup-Mode", seatReservationDeactivatorJob.isLicenseValid());

        //
        // Users
        //
        stats.put("Teams", teamRepository.findActiveGroups().size());

        // Active users for these three products are kept as denominators for the weekly, reloading
        // and per-user ratios that follow.
        int jrebelUsers = productUserRepository.countActiveUsersForProduct(Product.JRebel);
        stats.put("Users.JRebel", jrebelUsers);

        int xrebelUsers = productUserRepository.countActiveUsersForProduct(Product.XRebel);
        stats.put("Users.XRebel", xrebelUsers);

        int androidUsers = productUserRepository.countActiveUsersForProduct(Product.JRebelForAndroid);
        stats.put("Users.JRebel-Android", androidUsers);

        // Offline and monthly-active counts cover every Product value, keyed by its mixpanel name,
        // so a new Product constant adds its own keys.
        for (Product product : Product.values()) {
            String productName = product.getMixpanelName();
            stats.put(String.format("Users.%s.Offline", productName), activeUserRepository.countActiveOfflineByProduct(product));
            stats.put(String.format("Users.%s.Monthly-Active", productName), activeUserRepository.countDistinctRebelUsersLastMonth(product));
        }

        int usersWeeklyJRebel = activeUserRepository.countDistinctRebelUsersLastWeek(Product.JRebel);
        stats.put("Users.JRebel.Weekly-Active", usersWeeklyJRebel);
        // Weekly-active users over all active users of the product. For example, 5 weekly of 20
        // gives 0.25.
        stats.put("Users.JRebel.Weekly-Active/All", ratio(usersWeeklyJRebel, jrebelUsers));

        int usersWeeklyXRebel = activeUserRepository.countDistinctRebelUsersLastWeek(Product.XRebel);
        stats.put("Users.XRebel.Weekly-Active", usersWeeklyXRebel);
        stats.put("Users.XRebel.Weekly-Active/All", ratio(usersWeeklyXRebel, xrebelUsers));

        int usersWeeklyAndroid = activeUserRepository.countDistinctRebelUsersLastWeek(Product.JRebelForAndroid);
        stats.put("Users.JRebel-Android.Weekly-Active", usersWeeklyAndroid);
        stats.put("Users.JRebel-Android.Weekly-Active/All", ratio(usersWeeklyAndroid, androidUsers));

        long jrebelActiveUsers30Days = reloadRepository.countActiveUsers30Days(Product.JRebel);
        stats.put("Users.JRebel.Monthly-Reloading", jrebelActiveUsers30Days);
        // The long count widens to double in ratio. For example, 12 reloading users of 48 give
        // 0.25.
        stats.put("Users.JRebel.Monthly-Reloading/All", ratio(jrebelActiveUsers30Days, jrebelUsers));

        //
        // Productivity
        //
        stats.put("JRebel.Redeploys-Saved-Total", redeployRepository.getRedeploysAllTime(Product.JRebel));
        final long redeploys = redeployRepository.getRedeploysLast7Days(Product.JRebel);
        stats.put("JRebel.Redeploys-Saved-Weekly", redeploys);
        // JRebel redeploys of the last 7 days per active JRebel user. For example, 140 redeploys
        // and 10 users give 14.0.
        stats.put("JRebel.Redeploys-Saved-Weekly/Users", ratio(redeploys, jrebelUsers));

        final double hoursRecent = redeployRepository.getRateLast7Days(Product.JRebel);
        stats.put("JRebel.Hours-Saved-Total", redeployRepository.getRateAllTime(Product.JRebel));
        stats.put("JRebel.Hours-Saved-Weekly", hoursRecent);
        // Recent hours saved per active JRebel user, again 0 when there are no users.
        stats.put("JRebel.Hours-Saved-Weekly/Users", ratio(hoursRecent, jrebelUsers));

        //
        // Server
        //
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osType = AbstractStatsEvent.getOsType(osName);

        stats.put("OS Type", osType);
        // The OS version is appended to the name only when the derived type is MacOS; for every
        // other type the name is reported alone.
        if (!"MacOS".equals(osType)) {
            stats.put("OS Name", osName);
        } else {
            stats.put("OS Name", osName + " " + osVersion);
        }
        stats.put("JVM Generation", System.getProperty("java.specification.version"));
        stats.put("JVM Version", System.getProperty("java.version"));
        stats.put("Timezone", TimeZone.getDefault().getID());
        // Whole hours of the default zone's current offset, computed by timezoneOffsetHours.
        stats.put("Timezone.Offset", timezoneOffsetHours());

        List<String> zeroIds = seatRepository.getZeroIds();
        // The zero and account id lists are added only when non-empty, so the key is absent rather
        // than mapped to an empty list.
        if (!zeroIds.isEmpty()) {
            stats.put("Zero ID", zeroIds);
        }

        List<String> accountIds = seatRepository.getAccountIds();
        if (!accountIds.isEmpty()) {
            stats.put("Account.ID", accountIds);
        }

        stats.put("Latest OrderID", seatRepository.findAnyOrderId());

        final String firstActivationTime = internalStorageRepository.getFirstActivationTime();
        // Activation Time is left out entirely when no first activation time is stored.
        if (firstActivationTime != null) {
            stats.put("Activation Time", firstActivationTime);
        }

        // True when the LDAP domain repository holds at least one row.
        stats.put("Uses LDAP", ldapRepository.count() > 0);

        Long lastRestApiUsedTime = internalStorageRepository.getLong(REST_API_LAST_USED_TIME);
        String lastRestApiUsedCommand = internalStorageRepository.getString(REST_API_LAST_USED_CMD);
        // Both the time and the command must be present. If either is missing neither key is
        // written, so the pair always appears together.
        if (lastRestApiUsedTime != null && lastRestApiUsedCommand != null) {
            stats.put("REST API Latest Time", toMixpanelTimestamp(lastRestApiUsedTime));
            stats.put("REST API Latest Call", lastRestApiUsedCommand);
        }

        stats.put("UI Users", uiUserRepository.countAll());
        // A two-value label: zt-email when the settings say to use that mail service, otherwise
        // smtp.
        stats.put("Email-Service", settingsManager.shouldUseZtMailService() ? "zt-email" : "smtp");

        Long lastOldJavaWarningSent = internalStorageRepository.getLong(LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA);
        if (lastOldJavaWarningSent != null) {
            stats.put("Emails.Java-Update-Warning", toMixpanelTimestamp(lastOldJavaWarningSent));
        }

        Long databaseFileSize = databaseSizeProvider.measureDbFileSize();
        if (databaseFileSize != null) {
            // Integer division of the byte count. For example, 1,572,864 bytes gives 1, and a file
            // under 1 MiB reports 0. The key is skipped when the size could not be measured.
            stats.put("Database.Size-Mb", databaseFileSize / 1024 / 1024);
        }
        // Both license keys are written for every SeatPoolType, even pools with no seats.
        for (SeatPoolType pt : SeatPoolType.values()) {
            putLicenseExpiry(stats, pt);
            putFirstUploadedAt(stats, pt);
        }

        // One download count per CsvDownloadCounter value, each under that value's own metrics
        // key.
        for (CsvDownloadCounter impex_action : CsvDownloadCounter.values()) {
            stats.put(impex_action.getMetricsKey(), internalStorageRepository.getCsvDownloadCount(impex_action));
        }

        stats.put("Clients.Bulk-Statistics", reloadRepository.countUsersWithUnaggregated(Product.JRebel));

        stats.put("Support.Send-Time", internalStorageRepository.getLastSupportSendTimestamp());
        stats.put("Support.Total-Send-Count", internalStorageRepository.getTotalSupportSendCount());

        // Both migration keys are always present, holding null when the time was never recorded.
        stats.put("Migration.Started-At", formatTimestamp(LM_MIGRATION_START));
        stats.put("Migration.Cancelled-At", formatTimestamp(LM_MIGRATION_STOP));

        // Per-product migration counts are added only while a migration is running, and only for
        // JRebel and XRebel.
        if (internalStorageRepository.isLmMigrating()) {
            putMigrationStatus(stats, Product.JRebel);
            putMigrationStatus(stats, Product.XRebel);
        }

        putVerificationStats(stats);

        stats.put("Password-Reset.Count", internalStorageRepository.getLongOrZero(PASSWORD_RESET_COUNT));

        stats.put("Invite-Users.Users-Invited", rebelUserRepository.countInvitees());
        stats.put("Invite-Users.Form-Submitted", internalStorageRepository.getLongOrZero(INVITATION_FORM_SUBMITTED_COUNT));

        return stats;
    }

    private void putLicenseExpiry(Map<String, Object> stats, SeatPoolType pt) {
        // Nullable and passed unchanged to formatIsoDate, so the key is written whatever the
        // lookup returns.
        @Nullable Date seatExpirationDate = seatRepository.findLatestValidUntil(pt);
        stats.put(String.format("License.Expiry-Date.%s", pt.getMixpanelName()),
            DateFormats.formatIsoDate(seatExpirationDate));
    }

    private void putFirstUploadedAt(Map<String, Object> stats, SeatPoolType pt) {
        Date firstUploadedAt = internalStorageRepository.getFirstLicenseUploadTime(pt);
        // The value is null when no first upload is stored, and otherwise the converted timestamp.
        stats.put(String.format("%s.License.First-Uploaded-At", pt.getMixpanelName()),
            firstUploadedAt != null ? toMixpanelTimestamp(firstUploadedAt) : null);
    }

    private int timezoneOffsetHours() {
        // Uses the offset at the current instant, so daylight saving is included. toHours
        // truncates toward zero: +5:30 (19,800,000 ms) gives 5, and -3:30 gives -3.
        final long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return (int) MILLISECONDS.toHours(offset);
    }

    private void putMigrationStatus(Map<String, Object> stats, Product product) {
        // The key embeds the product through %s, i.e. its toString, not its mixpanel name. A
        // status missing from the returned map becomes a null value via Map.get.
        Map<LmSeatMigrateStatusType, Integer> migrationStatus = seatMigrationService.countByStatus(product);

        stats.put(
            String.format("Migration.Automigrated-%s", product),
            migrationStatus.get(LmSeatMigrateStatusType.MIGRATE_OK)
        );

        stats.put(
            String.format("Migration.Failed-%s", product),
            migrationStatus.get(LmSeatMigrateStatusType.MIGRATE_ERROR)
        );

        stats.put(
            String.format("Migration.Not-Started-%s", product),
            migrationStatus.get(LmSeatMigrateStatusType.MIGRATE_PENDING)
        );
    }

    private void putVerificationStats(Map<String, Object> stats) {
        stats.put("Verification.Email-Domain", domainVerificationService.isEnabled());
        // Domains are listed only while verification is on, joined with comma and space, such as
        // a.com, b.com. isEnabled is read twice, once for each key.
        if (domainVerificationService.isEnabled()) {
            stats.put("Verification.Domains", StringUtils.join(domainVerificationService.getDomains().getDomains(), ", "));
        }
    }

    private @Nullable String formatTimestamp(InternalStorage.Key key) {
        @Nullable final Long timestamp = internalStorageRepository.getLong(key);
        // Null when the key has no stored value, so callers put null into the map instead of
        // skipping the key.
        return timestamp == null ? null : toMixpanelTimestamp(timestamp);
    }

    private static double ratio(double a, double b) {
        // Guards against division by zero: when b is 0 the result is 0 rather than NaN or
        // infinity. For example, ratio(3, 12) is 0.25.
        return b == 0 ? 0 : a / b;
    }
}
