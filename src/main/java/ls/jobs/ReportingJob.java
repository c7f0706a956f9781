/*
 * When the server is activated, collects stats once and passes identify, statistics and teams
 * events to EventMessenger.transmitIfEnabled in that order. The same stats map feeds the identify
 * and statistics events, so both describe a single snapshot. Several injected repositories are not
 * used directly; they are passed on to the event constructors.
 */
package ls.jobs;

import java.util.Map;

import ls.entity.reporting.IdentifyEvent;
import ls.entity.reporting.StatisticsEvent;
import ls.entity.reporting.TeamsEvent;
import ls.service.StatsReportService;
import ls.support.ActivationManager;
import ls.util.JsonService;
import ls.util.StopWatches;
import licenseserver.repository.AccessGroupManagerRepository;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.LicenseServerUserRepository;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sends the identify, statistics and teams reporting events.
 */

@Component
public class ReportingJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ReportingJob.class);

    private final EventMessenger messenger;
    private final StatsReportService statsReportService;
    private final JsonService jsonService;
    private final ActivationManager activationManager;
    private final LicenseServerUserRepository userRepository;
    private final AccessGroupRepository accessGroupRepository;
    private final AccessTokenRepository accessTokenRepository;
    private final AccessGroupManagerRepository accessGroupManagerRepository;

    public ReportingJob(EventMessenger messenger,
                        StatsReportService statsReportService,
                        JsonService jsonService,
                        ActivationManager activationManager,
                        LicenseServerUserRepository userRepository,
                        AccessGroupRepository accessGroupRepository,
                        AccessTokenRepository accessTokenRepository,
                        AccessGroupManagerRepository accessGroupManagerRepository) {
        this.messenger = messenger;
        this.statsReportService = statsReportService;
        this.jsonService = jsonService;
        this.activationManager = activationManager;
        this.userRepository = userRepository;
        this.accessGroupRepository = accessGroupRepository;
        this.accessTokenRepository = accessTokenRepository;
        this.accessGroupManagerRepository = accessGroupManagerRepository;
    }

    public void run() {

        // An unactivated server collects and sends nothing, and this early return skips even the
        // start log line.
        if (!this.activationManager.isActivated()) return;

        log.info("Running {}", ReportingJob.class.getSimpleName());
        StopWatch w = StopWatches.start();

        // Collected once so the two events below built from it see identical values.
        Map<String, Object> stats = statsReportService.collectStats();
        // The identify event also receives the JSON service, activation manager and user and
        // group-manager repositories. Whether it is actually sent is decided by transmitIfEnabled.
        messenger.transmitIfEnabled(new IdentifyEvent(stats, jsonService, activationManager, userRepository,
                                                      accessGroupManagerRepository));
        messenger.transmitIfEnabled(new StatisticsEvent(stats));
        // The teams event is built from the user, group and token repositories rather than from
        // the stats map.
        messenger.transmitIfEnabled(new TeamsEvent(userRepository, accessGroupRepository, accessTokenRepository));

        log.info("{} completed in {} ms", ReportingJob.class.getSimpleName(), StopWatches.stop(w));
    }
}
