package ls.jobs;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RebelUserRepository;
import ls.repository.model.License;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.service.GlobalScheduler;
import ls.service.ServerEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Allocates available RebelSuite seats to the potential rebel users
 * that use the most products.
 */
@Transactional
@Service
public class RebelSuiteOptimizationJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(RebelSuiteOptimizationJob.class);

    private final GlobalScheduler taskScheduler;
    private final EbeanServer db;
    private final LicenseRepository licenseRepository;
    private final RebelUserRepository rebelUserRepository;
    private final ServerEnvironment serverEnvironment;

    // this bean through its proxy, so that the scheduled runs are transactional too
    @Lazy
    @Autowired
    private RebelSuiteOptimizationJob self;

    public RebelSuiteOptimizationJob(GlobalScheduler taskScheduler, EbeanServer db, LicenseRepository licenseRepository,
        RebelUserRepository rebelUserRepository, ServerEnvironment serverEnvironment) {
        this.taskScheduler = taskScheduler;
        this.db = db;
        this.licenseRepository = licenseRepository;
        this.rebelUserRepository = rebelUserRepository;
        this.serverEnvironment = serverEnvironment;
    }

    /**
     * Initializes existing licenses at startup.
     */
    @PostConstruct
    public void scheduleOptimization() {
        // Nothing is scheduled at startup in test environments.
        if (serverEnvironment.isTest()) return;

        // Existing licenses are scheduled through the task scheduler rather than inline here.
        taskScheduler.execute(RebelSuiteOptimizationTask.create(this));
    }

    final void scheduleExistingLicenses() {
        log.debug("schedule rebelsuite optimization for existing licenses");
        for (License license : licenseRepository.findRebelSuiteLicenses()) {
            scheduleLicenseOptimization(license);
        }
    }

    /**
     * Schedules license that is about to get activated for rebelsuite optimization.
     */
    public void scheduleLicenseOptimization(License license) {
        // Only RebelSuite licenses not yet optimized are scheduled; run() marks them optimized.
        if (license.getSeatPoolType() != SeatPoolType.RebelSuite) {
            return;
        }

        if (license.isRebelSuiteOptimized()) {
            return;
        }

        // Delay until validFrom, or 0 if it has passed: a validFrom five minutes ahead gives
        // 300000 ms. validFrom must not be null. Each scheduled run handles all active RebelSuite
        // licenses, not only this one.
        long delay = Math.max(0, license.getValidFrom().getTime() - System.currentTimeMillis());
        taskScheduler.schedule(self, delay, TimeUnit.MILLISECONDS);
    }

    public void run() {
        log.debug("Running license rebelSuite optimization");

        // Only active licenses add seats and get marked optimized; inactive ones can still be
        // scheduled later.
        List<License> licenses = findActiveLicenses();

        int totalRebelSuiteSeats = 0;

        // Mark all licences as optimized and count total RebelSuite seats
        for (License license : licenses) {
            totalRebelSuiteSeats += license.getSeats();

            license.setRebelSuiteOptimized(true);

            // Save licence to DB
            licenseRepository.saveLicense(license);
        }

        assignRebelSuiteSeats(totalRebelSuiteSeats);
    }

    private void assignRebelSuiteSeats(int totalRebelSuiteSeats) {

        // The amount of seats that could potentially be given to Rebel users:
        // the minimum of the licensed seats and the free RebelSuite seats
        totalRebelSuiteSeats = Math.min(totalRebelSuiteSeats, licenseRepository.getFreeSeats(SeatPoolType.RebelSuite));

        // Find the potential rebel users and assign rebel suite seats
        List<RebelUser> rebelUsers = findPotentialRebelUsers(totalRebelSuiteSeats);
        for (RebelUser rebelUser : rebelUsers) {
            rebelUser.setUsingRebelSuite(true);
            rebelUserRepository.saveUser(rebelUser);
        }
    }

    private List<RebelUser> findPotentialRebelUsers(int max) {

        // no seats to give: a row limit of zero would mean no limit at all
        if (max <= 0) {
            return new ArrayList<>();
        }

        // Only users with more than one product qualify, highest product count first, then most
        // recently active among equals.
        List<SqlRow> userRows = db.createSqlQuery("SELECT rebel_user_id "
                + "  FROM v_rebel_user_potential_rebelsuite v "
                + " WHERE prod_count > 1 ORDER BY prod_count DESC, last_active DESC")
                .setMaxRows(max).findList();

        List<Long> userIds = new ArrayList<>();
        for (SqlRow row : userRows) {
            userIds.add(row.getLong("rebel_user_id"));
        }

        return rebelUserRepository.findByIds(userIds);
    }

    private List<License> findActiveLicenses() {

        List<License> licenses = new ArrayList<>();
        for (License license : licenseRepository.findRebelSuiteLicenses()) {
            if (!license.isActive()) {
                continue;
            }
            licenses.add(license);
        }
        return licenses;
    }
}
