/*
 * Exposes deployment switches read from rebel.ls Spring properties, and combines one of them with
 * a stored instance setting to decide whether usage reporting may run. Each property is injected
 * once when the bean is created. The getters only read those fields, except isReportingAllowed,
 * which also asks SettingsManager on each call.
 */
package ls.service;

import java.io.File;
import java.io.IOException;

import licenseserver.repository.SettingsManager;
import ls.support.SupportConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActivationService implements SupportConstants {
    private static final Logger LOG = LoggerFactory.getLogger(ActivationService.class);
    @Value("${rebel.ls.disableChartsJobs:false}")
    private boolean disableChartsJobs;
    @Value("${rebel.ls.backup:true}")
    private boolean backupEnabled;
    /**
     * When rebel.ls.backup.dir is unset, the backup directory falls back to a backup folder under
     * the configured data directory.
     */
    @Value("${rebel.ls.backup.dir:${rebel.ls.dataDir}/backup}")
    private String backupDirPath;
    @Value("${rebel.ls.disableReporting:false}")
    private boolean disableReporting;
    @Value("${rebel.ls.dataDir}")
    private String dataDirPath;

    @Value("${rebel.ls.enableLdap:false}")
    private boolean ldapEnabled;

    private final SettingsManager configRepository;

    public ActivationService(SettingsManager configRepository) {
        this.configRepository = configRepository;
    }

    /**
     * Checks if statistics can be collected
     *
     * @return true if stats are allowed by instance settings.
     */
    public boolean isReportingAllowed() {
        // The property override wins here. When disableReporting is true the stored setting is
        // never consulted, so reporting stays off even if the instance allows it.
        if (disableReporting) {
            return false;
        }
        return configRepository.isAllowUsageReporting();

    }

    /**
     * @return true unless charts jobs are disabled in the config.
     */
    public boolean isChartsJobsEnabled() {
        return !disableChartsJobs;
    }

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public File getDataDir() {
        // A relative path resolves against the JVM working directory. Unlike getBackupDir, the
        // result is not canonicalised.
        return new File(dataDirPath).getAbsoluteFile();
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public File getBackupDir() {
        File backup = new File(backupDirPath).getAbsoluteFile();
        try {
            // Canonicalisation resolves symlinks and dot segments. If it throws, the absolute path
            // is kept and only a debug line is logged, so the method still returns a File.
            backup = backup.getCanonicalFile();
        } catch (IOException e) {
            LOG.debug("File operation failed: {}", backup, e);
        }
        return backup;
    }
}
