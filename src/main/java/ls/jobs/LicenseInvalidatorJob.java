/*
 * Keeps stored licenses consistent with their raw license data. run first deletes duplicate rows
 * per uid. It then re-parses and validates each remaining license, repairing or deleting the
 * stored row. Next it records expiration events for licenses past validUntil that have none yet.
 * ReportDispatcher.sendIdentify is called only when something was deleted. Duplicates go first, so
 * each uid reaches the validation loop once.
 */
package ls.jobs;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseRepository;
import ls.repository.model.EventType;
import ls.repository.model.License;
import ls.entity.LicenseValidationResult;
import ls.service.LicenseVerifier;
import ls.service.license.KeyLoadException;
import ls.service.license2.License2;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseInvalidatorJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(LicenseInvalidatorJob.class);

    private final LicenseRepository licenseRepository;
    private final LicenseVerifier licenseValidator;
    private final ReportDispatcher notifier;
    private final EventRepository expirationEvents;
    private final EbeanServer db;

    public LicenseInvalidatorJob(LicenseRepository licenseRepository, LicenseVerifier licenseValidator,
                                 ReportDispatcher notifier, EventRepository expirationEvents, EbeanServer db) {
        this.licenseRepository = licenseRepository;
        this.licenseValidator = licenseValidator;
        this.notifier = notifier;
        this.expirationEvents = expirationEvents;
        this.db = db;
    }

    @Override
    public void run() {
        log.info("Running LicenseInvalidatorJob");
        StopWatch w = StopWatches.start();

        int duplicates = deleteDuplicateLicenses();
        int invalid = removeInvalidLicenses();
        int expired = createExpirationEvents();
        // Only deletions trigger the identify report; newly created expiration events alone do
        // not.
        if (duplicates > 0 || invalid > 0) {
            this.notifier.sendIdentify();
        }

        log.info("LicenseInvalidatorJob completed in {} ms; deleted {} duplicate licenses, {} invalid licenses, created {} license expiration events.", StopWatches.stop(w), duplicates, invalid, expired);
    }

    private int deleteDuplicateLicenses() {
        // Keeps the row with the lowest id for each uid and deletes the rest. For example, ids 3,
        // 7 and 9 sharing one uid leave only 3. GROUP BY puts all NULL uids in one group, so only
        // one such row survives.
        int deleted = db.createSqlUpdate("DELETE FROM license WHERE id NOT IN (" +
            "  SELECT MIN(id) FROM license GROUP BY uid" +
            ")").execute();
        if (deleted > 0) {
            log.error("Deleted {} duplicate licenses.", deleted);
        }
        return deleted;
    }

    private int removeInvalidLicenses() {
        int invalidLicenses = 0;
        List<License> licenses = licenseRepository.findAllLicenses();
        for (License license : licenses) {
            try {
                // Parsing and validation may throw KeyLoadException, which is handled below. Any
                // other exception ends the loop and the whole run.
                License2 parsed = License2.fromBytes(license.getRawLicense());
                LicenseValidationResult r = licenseValidator.validate(parsed);
                // A license that fails validation is deleted outright and counted as invalid.
                if (!r.isValid()) {
                    log.warn("License didn't pass the integrity check.. deleting it (license.id={}, license.uid={})", license.getId(), license.getUid());
                    licenseRepository.deleteLicense(license);
                    invalidLicenses++;
                } else {
                    // The License the verifier builds from the parsed raw data is the reference
                    // the stored row is compared against.
                    License mirror = r.getLicense();
                    // On a first mismatch the stored fields are overwritten from the mirror and
                    // saved before being checked again.
                    if (!license.checkIntegrityAgainst(mirror)) {
                        log.info("(License loaded from database : '{}', mirror: '{}')", license, mirror);

                        copyLicenseFields(license, mirror);
                        licenseRepository.saveLicense(license);
                    }
                    // This second check catches any difference copyLicenseFields leaves in place,
                    // since it copies only some fields and keeps validUntil for evaluation
                    // licenses. A row still mismatched is deleted.
                    if (!license.checkIntegrityAgainst(mirror)) {
                        log.warn("License didn't pass the integrity check.. deleting it");
                        log.info ("(License loaded from database : " +  license.toString()  + ")");
                        log.info ("(License mirror: " +  mirror.toString()  + ")");
                        licenseRepository.deleteLicense(license);
                        invalidLicenses++;
                    }
                }
            } catch (KeyLoadException e) {
                // A license whose data cannot be re-loaded is also deleted and counted as invalid.
                log.warn("Exception while re-loading license to check license integrity: ", e);
                licenseRepository.deleteLicense(license);
                invalidLicenses++;
            }
        }
        return invalidLicenses;
    }

    private void copyLicenseFields(License license, License mirror) {
        license.setUid(mirror.getUid());
        license.setSeats(mirror.getSeats());
        license.setSeatPoolType(mirror.getSeatPoolType());
        license.setType(mirror.getType());
        license.setEvaluation(mirror.isEvaluation());
        license.setValidFrom(mirror.getValidFrom());

        // Evaluation licenses keep their stored valid-until date.
        if (!license.isEvaluation()) {
            license.setValidUntil(mirror.getValidUntil());
        }
    }

    /**
     * Creates a license expiration event for all licenses which expired and don't have such event yet.
     * @return number of licenses which had expiration events created
     */
    public int createExpirationEvents() {
        // get licenses with expiration events
        SqlQuery q = db.createSqlQuery("SELECT DISTINCT(reference_id) AS referenceId " +
                "  FROM event " +
                " WHERE type = :type")
                .setParameter("type", EventType.LICENSE_EXPIRE);

        // Each row holds one distinct reference_id of an existing LICENSE_EXPIRE event.
        List<SqlRow> licensesWithEvent = q.findList();

        // These ids feed the notIn filter below, which excludes licenses that already have an
        // expiration event.
        List<Long> referenceIds = new ArrayList<>();

        // convert SQLRows to License ids
        for (SqlRow row : licensesWithEvent) {
            referenceIds.add(row.getLong("referenceId"));
        }

        // get expired licenses without expiration event
        List<License> expiredLicenses = db.find(License.class)
                .where()
                .le("validUntil", new Date())
                .isNotNull("validUntil")
                .notIn("id", referenceIds).findList();

        // if there are any expired licenses that don't have expiration events yet,
        // deactivate surplus reservations
        if (!expiredLicenses.isEmpty()) {
            // Called once per run, and only when at least one newly expired license was found,
            // before its events are recorded.
            licenseRepository.deactivateSurplusReservations();
        }

        // create expiration events for all licenses
        for (License license : expiredLicenses) {
            expirationEvents.recordEvent(EventType.LICENSE_EXPIRE,null, license);
        }
        // Licenses with a null validUntil are never counted, because the query requires isNotNull.
        return expiredLicenses.size(); // if the size is 0, no updates were necessary
    }
}
