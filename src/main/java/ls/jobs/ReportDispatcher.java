package ls.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import licenseserver.repository.AccessGroupManagerRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.entity.reporting.IdentifyEvent;
import ls.entity.reporting.ReportMessage;
import ls.service.StatsReportService;
import ls.support.ActivationManager;
import ls.util.JsonService;
import ls.util.LoggingRunnable;

import org.springframework.stereotype.Component;

/**
 * Sends usage reports through the {@link EventMessenger}, in the background unless said otherwise.
 */
@Component
public class ReportDispatcher implements Closeable {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("report-dispatcher-%d").setDaemon(true).build()
    );

    private final EventMessenger messenger;
    private final StatsReportService statsReportService;
    private final JsonService jsonService;
    private final ActivationManager activationManager;
    private final LicenseServerUserRepository userRepository;
    private final AccessGroupManagerRepository accessGroupManagerRepository;

    public ReportDispatcher(EventMessenger messenger, StatsReportService statsReportService, JsonService jsonService,
                            ActivationManager activationManager, LicenseServerUserRepository userRepository,
                            AccessGroupManagerRepository accessGroupManagerRepository) {
        this.messenger = messenger;
        this.statsReportService = statsReportService;
        this.jsonService = jsonService;
        this.activationManager = activationManager;
        this.userRepository = userRepository;
        this.accessGroupManagerRepository = accessGroupManagerRepository;
    }

    /**
     * Builds the report on the caller's thread, while its entities can still be loaded, and sends it in the background.
     */
    public Future<?> scheduleReport(ReportMessage message) {
        JsonNode payload = messenger.payloadIfEnabled(message);
        if (payload == null) {
            return Futures.immediateFuture(null);
        }
        String name = message.getName();
        return executor.submit(LoggingRunnable.wrap(() -> messenger.transmit(name, payload)));
    }

    /**
     * Sends the report before returning.
     */
    public void sendReport(ReportMessage message) {
        messenger.transmitIfEnabled(message);
    }

    /**
     * Sends an identify report in the background; the statistics are collected by the caller, so they include
     * the caller's uncommitted changes.
     */
    public void sendIdentify() {
        scheduleReport(new IdentifyEvent(statsReportService.collectStats(), jsonService, activationManager,
                                         userRepository, accessGroupManagerRepository));
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
