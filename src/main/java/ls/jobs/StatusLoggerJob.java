/*
 * Builds a plain-text status report of the license server, writes it to the log and returns the
 * same text. Both run and call go through statusReport. It gathers entity row counts through
 * Ebean, per-product seat and lease figures from the injected repositories, the database file size
 * and JVM metrics from the platform management beans, all into one string. At debug level it also
 * logs a table of active leases. At trace level it dumps six database tables row by row, using
 * fixed-width formats built from arrays of column widths.
 */
package ls.jobs;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import ls.entity.SeatsSampleDto;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SeatsSampleRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.BulkStatistics;
import ls.repository.model.Lease;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.RedeploysSample;
import ls.repository.model.SeatPoolType;
import ls.repository.model.SeatReservation;
import ls.repository.model.SeatsSample;
import ls.support.SupportConstants;
import ls.support.VersionInfo;
import ls.util.DatabaseFileInfo;
import ls.util.DateTimes;
import ls.util.IsoDates;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Constructor injection supplies every repository and the Ebean server. Implementing both Runnable
 * and Callable lets the job be scheduled fire-and-forget or submitted so that the report text
 * comes back through call.
 */
@Component
public class StatusLoggerJob implements Runnable, Callable, SupportConstants {

    private static final Logger log = LoggerFactory.getLogger(StatusLoggerJob.class);

    /**
     * US-locale grouping puts commas in large numbers, so 1234567 prints as "1,234,567". The one
     * static instance is shared by countRows, memoryUsage and databaseSize across all calls.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * 1,048,576 bytes. Long division by it truncates, so 1,500,000 bytes reports as 1 MB.
     */
    private static final long MEGABYTE = 1024 * 1024;

    private final LeaseRepository leaseRepository;
    private final EbeanServer ebeanServer;
    private final DatabaseFileInfo databaseSizeProbe;
    private final SeatsSampleRepository seatsSampleRepository;
    /**
     * Field names differ from their types: seat-pool figures come from the LicenseRepository, and
     * the RebelSuite used count comes from the SeatReservationRepository.
     */
    private final LicenseRepository seatPoolRepository;
    private final SeatReservationRepository seatUsageRepository;
    private final AccessGroupRepository groupRepository;
    private final SystemSettingsRepository serverInfoRepository;

    public StatusLoggerJob(LeaseRepository leaseRepository, EbeanServer ebeanServer,
                           DatabaseFileInfo databaseSizeProbe,
                           SeatsSampleRepository seatsSampleRepository,
                           LicenseRepository seatPoolRepository,
                           SeatReservationRepository seatUsageRepository,
                           AccessGroupRepository groupRepository,
                           SystemSettingsRepository serverInfoRepository) {
        this.leaseRepository = leaseRepository;
        this.ebeanServer = ebeanServer;
        this.databaseSizeProbe = databaseSizeProbe;
        this.seatsSampleRepository = seatsSampleRepository;
        this.seatPoolRepository = seatPoolRepository;
        this.seatUsageRepository = seatUsageRepository;
        this.groupRepository = groupRepository;
        this.serverInfoRepository = serverInfoRepository;
    }

    /**
     * The returned report is discarded here, so the log is its only output.
     */
    @Override
    public void run() {
        statusReport();
    }

    /**
     * Every figure is evaluated while the string is concatenated, so each line costs at least one
     * query or MXBean read. An exception from any of them leaves the method before anything but
     * the start message is logged. The stop watch also times the optional debug and trace dumps.
     */
    public String statusReport() {
        log.info("Running ServerStatusLoggerJob");
        StopWatch time = StopWatches.start();
        // find newest seats sample for reporting
        SeatsSampleDto latestSample = seatsSampleRepository.findLatestSample();
        // The leading newline starts the report on a fresh line after the log prefix. JRebel for
        // Android, XRebel and JRebel each get the same six lines, mixing SeatPoolType-keyed and
        // Product-keyed queries. RebelSuite gets only total, used and free.
        String summary = "\n" +
                "======================================================================= \n" +
                "==  Outputting info on License Server " + VersionInfo.getVersion() + " current status \n" +
                "==  \n" +
                "==  License Server version : " + VersionInfo.getVersion() + "\n" +
                "==  License Server GUID : " + serverInfoRepository.getOrCreateGuid() + "\n" +
                "==  Number of groups : " + groupRepository.findActiveGroups().size() + "\n" +
                "==  Number of registered users : " + countRows(LicenseServerUser.class) + "\n" +
                "==  Number of Rebel users seen : " + countRows(RebelUser.class) + "\n" +
                "==  Number of distinct Rebel clients seen : " + countRows(RebelClient.class) + "\n" +
                "==  Number of leases : " + countRows(Lease.class) + "\n" +
                "==  Number of seats : " + countRows(SeatReservation.class) + "\n" +
                "==  Number of statisticsRows : " + countRows(BulkStatistics.class) + "\n" +
                "==  Number of seatsSamples : " + countRows(SeatsSample.class) + "\n" +
                "==  Number of redeploySamples : " + countRows(RedeploysSample.class) + "\n" +
                "==  Number of uploaded licenses : " + countRows(License.class) + "\n" +
                "==  Newest seats-sample hour-rows time : " + IsoDates.formatIsoDate(latestSample.sampleTime) + "\n" +
                "==  Newest seats-sample hour-rows seats sum : " + latestSample.seatsSum + "\n" +
                "==  JRA overall seats : " + seatPoolRepository.countActiveSeats(SeatPoolType.JRebelForAndroid) + "\n" +
                "==  JRA product seats : " + seatPoolRepository.countSeatsForProduct(Product.JRebelForAndroid) + "\n" +
                "==  JRA active leases : " + leaseRepository.countActiveByProduct(Product.JRebelForAndroid) + "\n" +
                "==  JRA occupied seats : " + seatPoolRepository.countSeatsInUse(SeatPoolType.JRebelForAndroid) + "\n" +
                "==  JRA free seats : " + seatPoolRepository.getFreeSeats(SeatPoolType.JRebelForAndroid) + "\n" +
                "==  JRA active offline leases : " + leaseRepository.countActiveOfflineByProduct(Product.JRebelForAndroid) + "\n" +
                "==  XRebel overall seats : " + seatPoolRepository.countActiveSeats(SeatPoolType.XRebel) + "\n" +
                "==  XRebel product seats : " + seatPoolRepository.countSeatsForProduct(Product.XRebel) + "\n" +
                "==  XRebel active leases : " + leaseRepository.countActiveByProduct(Product.XRebel) + "\n" +
                "==  XRebel occupied seats : " + seatPoolRepository.countSeatsInUse(SeatPoolType.XRebel) + "\n" +
                "==  XRebel free seats : " + seatPoolRepository.getFreeSeats(SeatPoolType.XRebel) + "\n" +
                "==  XRebel active offline leases : " + leaseRepository.countActiveOfflineByProduct(Product.XRebel) + "\n" +
                "==  JRebel overall seats : " + seatPoolRepository.countActiveSeats(SeatPoolType.JRebel) + "\n" +
                "==  JRebel product seats : " + seatPoolRepository.countSeatsForProduct(Product.JRebel) + "\n" +
                "==  JRebel active leases : " + leaseRepository.countActiveByProduct(Product.JRebel) + "\n" +
                "==  JRebel occupied seats : " + seatPoolRepository.countSeatsInUse(SeatPoolType.JRebel) + "\n" +
                "==  JRebel free seats : " + seatPoolRepository.getFreeSeats(SeatPoolType.JRebel) + "\n" +
                "==  JRebel active offline leases : " + leaseRepository.countActiveOfflineByProduct(Product.JRebel) + "\n" +
                "==  RebelSuite seats total : " + seatPoolRepository.countActiveSeats(SeatPoolType.RebelSuite) + "\n" +
                "==  RebelSuite seats used : " + seatUsageRepository.countActiveUsers(SeatPoolType.RebelSuite) + "\n" +
                "==  RebelSuite seats free : " + seatPoolRepository.getFreeSeats(SeatPoolType.RebelSuite) + "\n" +
                "==  LS database size : " + databaseSize() + "\n" +
                "==  LS has been running : " + uptime() + "\n" +
                "==  Thread count : " + threadCount() + ", daemons : " + daemonThreadCount() + "\n" +
                "==  " + osLoadInfo() + "\n" +
                "==  " + memoryUsage() + "\n" +
                "==  Memory pools: " + memoryPools() + "\n" +
                "==  Java version : " + System.getProperty("java.version") + " " + System.getProperty("java.vendor") + "\n" +
                "======================================================================= \n";

        log.info(summary);

        // The lease table queries every active lease and follows each lease's rebel and token, so
        // the work is done only when debug output would be written.
        if (log.isDebugEnabled()) {
            logActiveLeases();
        }

        // This reads every row of six tables into memory, so it runs only at the most verbose
        // level.
        if (log.isTraceEnabled()) {
            // logs the tables to log
            logTableSamples();
        }

        log.info("ServerStatusLoggerJob completed in {} ms", StopWatches.stop(time));
        return summary;
    }

    /**
     * findCount issues a count query for the entity rather than loading rows. A count of 12345 is
     * returned as "12,345".
     */
    private String countRows(Class<?> clazz) {
        int count = ebeanServer.find(clazz).findCount();
        return numberFormat.format(count);
    }

    /**
     * totalMemory is the heap currently reserved, freeMemory the unused part of it and maxMemory
     * the most the heap may grow to. Each is truncated to whole megabytes. The output order is
     * total, free, max, not the order computed.
     */
    private String memoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        final long totalMemory = runtime.totalMemory() / MEGABYTE;
        final long maxMemory = runtime.maxMemory() / MEGABYTE;
        final long freeMemory = runtime.freeMemory() / MEGABYTE;
        return String.format("Java memory - total : %s - free: %s - max: %s MB",
                numberFormat.format(totalMemory),
                numberFormat.format(freeMemory),
                numberFormat.format(maxMemory));
    }

    /**
     * Pools that are no longer valid, or that report no usage, are skipped. Each remaining pool
     * adds a "; "-terminated entry, so the string ends with "; " whenever any pool is listed.
     */
    private String memoryPools() {
        StringBuilder results = new StringBuilder();
        for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
            if (!bean.isValid()) {
                continue;
            }
            MemoryUsage usage = bean.getUsage();
            if (usage == null) {
                continue;
            }
            results.append("Type: ").append(bean.getType().name())
                    .append(", name: `").append(bean.getName()).append("`")
                    .append(", usage: ");

            // getMax is -1 when a pool has no defined limit. The > 0 test also keeps zero out of
            // the division. Example: max 268,435,456 and used 67,108,864 bytes give "256 / 64 MB,
            // 25%", with max printed before used. Otherwise only the used megabytes are printed,
            // with no space before "MB".
            if (usage.getMax() > 0) {
                results.append(usage.getMax() / MEGABYTE).append(" / ").append(usage.getUsed() / MEGABYTE).append(" MB")
                        .append(", ").append(Math.round((usage.getUsed() * 100L) / (double) usage.getMax())).append("%");
            } else {
                results.append(usage.getUsed() / MEGABYTE).append("MB");
            }
            results.append("; ");
        }
        return results.toString();
    }

    /**
     * Logs one fixed-width row per active lease, or a single line when there are none.
     */
    private void logActiveLeases() {
        List<Lease> leases = leaseRepository.findActive();
        if (leases.isEmpty()) {
            log.info("There are currently 0 active leases.. nothing to show");
            return;
        }
        StringBuilder sbTool = new StringBuilder();
        sbTool.append("Leases currently active: \n");
        // Widths match the header names below; longer values are not cut and push the later
        // columns right.
        String format = "| %-10s| %-18s| %-22s| %-25s| %-10s| %-21s|\n";
        sbTool.append("-----------------------------------------------------------------------------------------------------------------------\n");
        sbTool.append(String.format(format, "lease.id", "ip", "username", "token.name", "offline", "expiresAt"));
        sbTool.append("-----------------------------------------------------------------------------------------------------------------------\n");
        for (Lease lease : leases) {
            // Only offline leases show an expiry time; online ones leave the column blank.
            String expiresAt = "";
            if (lease.isOffline()) {
                expiresAt = DateTimes.formatDateTime(lease.getValidUntil());
            }
            sbTool.append(String.format(format,
                    lease.getId(),
                    lease.getRebel().getIp(),
                    lease.getRebel().getUsername(),
                    lease.getToken().getName(),
                    lease.isOffline(),
                    expiresAt));
        }
        sbTool.append("-----------------------------------------------------------------------------------------------------------------------\n");
        log.info("\n" + sbTool.toString());

    }

    /**
     * Column names are passed to SqlRow.getString as written, and each width in the int array
     * pairs with the column at the same index.
     */
    private void logTableSamples() {
        logTable("LICENSE_SERVER_USER",
                new String[]{"id", "email", "createdAt", "role_id"},
                new int[]{4, 18, 32, 10});

        logTable("REBEL_USER",
                new String[]{"id", "email", "is_Active", "created_At", "deleted_At"},
                new int[]{4, 33, 9, 25, 32});

        logTable("REBEL_CLIENT",
                new String[]{"id", "username", "rebel_User_id", "ip", "version", "installation_guid", "state", "last_active_at"},
                new int[]{3, 10, 15, 15, 15, 45, 8, 25});

        logTable("SEAT_RESERVATION",
                new String[]{"id", "rebel_User_id", "rebel_Client_id", "access_token_id", "is_active", "reserved_at", "updated_at"},
                new int[]{4, 15, 15, 15, 10, 32, 32});

        logTable("ACCESS_GROUP",
                new String[]{"id", "name", "auth_Token", "is_active", "is_deleted", "license_Type"},
                new int[]{3, 20, 50, 10, 10, 12});

        logTable("ACCESS_TOKEN",
                new String[]{"id", "group_id", "product", "is_active", "max_users", "created_at"},
                new int[]{3, 9, 8, 10, 10, 25});

    }

    /**
     * The column and width arrays must be the same length. If they differ, a warning is logged and
     * the table is skipped.
     */
    private void logTable(String tableName, String[] columns, int[] sizes) {
        if (columns.length != sizes.length) {
            log.warn("Header count is not equal to table column count");
            return;
        }
        StringBuilder sbTool = new StringBuilder();
        sbTool.append(tableName).append("\n");
        String rowFormat = rowFormat(sizes);
        String separator = separatorLine(sizes);
        sbTool.append(separator);
        // The cast makes the array spread into the varargs as separate arguments instead of being
        // passed as one object.
        sbTool.append(String.format(rowFormat, (Object[]) columns));
        sbTool.append(separator);

        // The whole table is loaded with findList before any row is formatted.
        SqlQuery sqlQuery = ebeanServer.createSqlQuery("SELECT * FROM " + tableName);
        List<SqlRow> list = sqlQuery.findList();
        for (SqlRow sqlRow : list) {
            String[] values = new String[columns.length];
            for (int i = 0; i < values.length; i++) {
                // A null column value is formatted by %s as the text "null".
                values[i] = sqlRow.getString(columns[i]);
            }
            sbTool.append(String.format(rowFormat, (Object[]) values));
        }
        sbTool.append(separator);
        log.info("\n" + sbTool.toString());
    }

    /**
     * Widths {4, 18} give "| %-4s| %-18s|\n": each column is left-justified and padded to its
     * width, and the row closes with "|" and a newline.
     */
    private static String rowFormat(final int[] sizes) {
        StringBuilder rowFormat = new StringBuilder();
        for (int size : sizes) {
            rowFormat.append("| %-").append(size).append("s");
        }
        rowFormat.append("|\n");
        return rowFormat.toString();
    }

    /**
     * The width is the sum of column widths, plus 2 per column for the "| " prefix, plus 1 for the
     * closing bar. For {4, 18} that is 22 + 4 + 1 = 27, exactly the length of a row built by
     * rowFormat.
     */
    private static String separatorLine(final int[] sizes) {
        int sum = 0;
        for (int size : sizes) {
            sum += size;
        }
        sum += 1 + sizes.length * 2;
        return "-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------".substring(0, sum) + "\n";
    }

    /**
     * The probe may return null, in which case "?" is shown. 52,428,800 bytes shows as "50 MB".
     */
    private String databaseSize() {
        Long sizeInBytes = databaseSizeProbe.measureDbFileSize();
        if (sizeInBytes == null) {
            return "?";
        }
        return numberFormat.format(sizeInBytes / MEGABYTE) + " MB";
    }

    /**
     * Both suppress flags are false, so zero leading and trailing units stay in. 65,000 ms of JVM
     * uptime reads "0 days 0 hours 1 minute 5 seconds".
     */
    private static String uptime() {
        return DurationFormatUtils.formatDurationWords(ManagementFactory.getRuntimeMXBean().getUptime(), false, false);
    }


    /**
     * Counts live threads, daemons included; daemonThreadCount reports the daemon subset.
     */
    private static int threadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    private static int daemonThreadCount() {
        return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
    }

    private static String osLoadInfo() {
        // Locale.US forces a dot decimal separator, and each load prints with three decimals. A
        // value of -1 prints as "-1.000".
        return String.format(Locale.US, "OS load info, process: %.3f, system: %.3f", processCpuLoad(), systemCpuLoad());
    }

    private static double processCpuLoad() {
        return readOsLoad("getProcessCpuLoad");
    }

    private static double systemCpuLoad() {
        return readOsLoad("getSystemCpuLoad");
    }

    /**
     * Looks up the named method on the com.sun.management interface by reflection and invokes it
     * on the platform bean. Any failure, such as a missing method or a bean that does not
     * implement that interface, is logged at debug and returns -1.0. A successful read is the
     * JDK's load fraction from 0.0 to 1.0, or negative when the platform cannot supply it.
     */
    private static double readOsLoad(String methodName) {
        try {
            java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            Method method = OperatingSystemMXBean.class.getMethod(methodName);
            Double result = (Double) method.invoke(bean);
            return result;
        } catch (Throwable e) {
            log.debug("Unable to get load info: {}, {}", e.getClass(), e.getMessage());
            return -1.0d;
        }
    }

    /**
     * Returns the same report text as statusReport. Callable is raw here, so the type seen by
     * callers is Object.
     */
    @Override
    public Object call() {
        return statusReport();
    }
}
