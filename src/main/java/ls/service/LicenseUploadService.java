/*
 * Imports uploaded license files in two passes. The first pass parses each file, checks its
 * signature through LicenseVerifier and rejects it if its uid is already stored; the first failure
 * ends the upload with its message before anything is saved. The second pass saves each accepted
 * license and registers it. Registration ensures access tokens, initialises the first-upload time
 * for the seat pool, records an audit event, sends identify data, schedules a report and schedules
 * seat optimization. Licenses repeated within one upload are imported once.
 */
package ls.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.Resource;

import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.EventType;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.entity.LicenseValidationResult;
import ls.entity.reporting.LicenseUploadedEvent;
import ls.jobs.RebelSuiteOptimizationJob;
import ls.jobs.ReportDispatcher;
import ls.service.license2.License2;
import ls.support.ActivationManager;
import ls.support.LicenseInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ParametersAreNonnullByDefault
@Component
public class LicenseUploadService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseUploadService.class);

    @Resource
    private LicenseRepository seatRepository;
    @Resource
    private LicenseVerifier licenseVerifier;
    @Resource
    private LicenseInitializer licenseInitializer;
    @Resource
    private EventRepository auditRepository;
    @Resource
    private ReportDispatcher reportDispatcher;
    @Resource
    private RebelSuiteOptimizationJob rebelSuiteOptimizationJob;
    @Resource
    private ActivationManager activationManager;
    @Resource
    private SystemSettingsRepository settings;

    /**
     * @param licenseFileContents contents of the license files
     * @param creator user who uploaded the licenses
     * @return error message of the first invalid license, or null if all licenses were imported
     */
    @Nullable
    public String uploadLicenses(List<byte[]> licenseFileContents, LicenseServerUser creator) {
        List<License> toImport = new ArrayList<>();
        final Set<String> knownUids = new HashSet<>();
        // An empty list imports nothing and returns null, the success value.
        for (byte[] licenseFileContent: licenseFileContents) {
            LicenseValidationResult validationResult = validateLicense(licenseFileContent);
            if (!validationResult.isValid()) {
                return validationResult.getErrorMessage();
            }
            License license = validationResult.getLicense();
            // add returns false for a uid already seen in this batch, so later copies are skipped
            // silently. The repository check in validateLicense only sees licenses saved earlier.
            if (knownUids.add(license.getUid())) {
                toImport.add(license);
            }
        }

        // Saving starts only after every file has validated, so one invalid file leaves the whole
        // batch unsaved.
        for (License license: toImport) {
            seatRepository.saveLicense(license);
            LOG.info("License {} was uploaded.", license);
            // Each license is registered right after its own save, before the next license is
            // saved.
            registerLicense(license, creator);
        }
        return null;
    }

    private LicenseValidationResult validateLicense(byte[] licenseFileContent) {
        LicenseValidationResult validationResult = parseLicense(licenseFileContent);
        // The stored-uid check runs only for files that parsed and passed verification.
        if (validationResult.isValid() && seatRepository.isUidTaken(validationResult.getLicense())) {
            return LicenseValidationResult.invalid("This license has already been imported.");
        }
        return validationResult;
    }

    private LicenseValidationResult parseLicense(byte[] licenseFileContent) {
        try {
            License2 license2 = License2.fromBytes(licenseFileContent);
            return licenseVerifier.validate(license2);
        } catch (Exception e) {
            // Any exception from parsing or verifying, including malformed bytes, becomes one
            // generic message; the cause appears only in the log.
            LOG.info("License file seems to be invalid.", e);
            return LicenseValidationResult.invalid("License file seems to be invalid.");
        }
    }

    private void registerLicense(License license, LicenseServerUser creator) {
        licenseInitializer.ensureAccessTokens(license);
        settings.initFirstLicenseUploadTime(license.getSeatPoolType());
        auditRepository.recordEvent(EventType.LICENSE_UPLOAD, creator, license);
        reportDispatcher.sendIdentify();
        reportDispatcher.scheduleReport(new LicenseUploadedEvent(license, creator, activationManager));
        rebelSuiteOptimizationJob.scheduleLicenseOptimization(license);
    }

}
