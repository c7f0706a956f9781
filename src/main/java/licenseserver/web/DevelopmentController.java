/*
 * Development endpoints that run background jobs on demand and return their counts or "OK". Others
 * preview reporting payloads built from freshly collected stats, clear every cache, and report the
 * working directory. Another lists the tasks waiting in the global scheduler's executor. The
 * scheduler listing reaches private state by reflection: globalScheduler() finds the scheduler's
 * executor field, and RunnableDescriber renders each queued task. The test-event endpoint blocks
 * until the report dispatcher has finished the scheduled event.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import ls.entity.reporting.IdentifyEvent;
import ls.entity.reporting.ReportMessage;
import ls.entity.reporting.StatisticsEvent;
import ls.jobs.BulkStatisticsSamplerJob;
import ls.jobs.DataPurgerJob;
import ls.jobs.EventMessenger;
import ls.jobs.LicenseInvalidatorJob;
import ls.jobs.RedeploysSamplerJob;
import ls.jobs.ReportDispatcher;
import ls.jobs.SampleAggregatorJob;
import ls.jobs.SeatsSamplerJob;
import ls.jobs.StatusLoggerJob;
import licenseserver.repository.AccessGroupManagerRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.service.GlobalScheduler;
import ls.service.StatsReportService;
import ls.support.ActivationManager;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/d3v3l0pment")
public class DevelopmentController extends BaseWebController {

    @Resource
    private LicenseInvalidatorJob licenseInvalidatorJob;
    @Resource
    private SeatsSamplerJob seatsSamplerJob;
    @Resource
    private DataPurgerJob dataPurgerJob;
    @Resource
    private StatsReportService statsReportService;
    @Resource
    private GlobalScheduler globalScheduler;
    @Resource
    private ReportDispatcher reportDispatcher;
    @Resource
    private EventMessenger messenger;
    @Resource
    private SampleAggregatorJob sampleAggregatorJob;
    @Resource
    private StatusLoggerJob statusLoggerJob;
    @Resource
    private BulkStatisticsSamplerJob bulkStatisticsSamplerJob;
    @Resource
    private RedeploysSamplerJob redeploysSamplerJob;
    @Resource
    private ActivationManager activationManager;
    /**
     * All CacheManager beans are injected as a list so that clearCache reaches each of them.
     */
    @Resource
    private List<CacheManager> cacheManagers;
    @Resource
    private LicenseServerUserRepository userRepository;
    @Resource
    private AccessGroupManagerRepository accessGroupManagerRepository;

    @GetMapping(value = "/server-status", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String serverStatus() {
        return statusLoggerJob.statusReport();
    }

    @GetMapping("/mp-identify")
    public @ResponseBody JsonNode mpIdentify() {
        // Builds the identify event from freshly collected stats plus the activation manager and
        // the user and access-group repositories, and returns its payload preview as JSON.
        return previewReport(new IdentifyEvent(statsReportService.collectStats(), jsonResponses, activationManager, userRepository, accessGroupManagerRepository));
    }

    @GetMapping("/mp-statistics")
    public @ResponseBody JsonNode mpStatistics() {
        return previewReport(new StatisticsEvent(statsReportService.collectStats()));
    }

    @GetMapping(value = "/location", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String location() {
        // An empty relative path resolves against the process working directory, so this returns
        // that directory.
        return new File("").getAbsolutePath();
    }

    private @ResponseBody JsonNode previewReport(ReportMessage report) {
        return messenger.previewPayload(report);
    }

    @GetMapping(value = "/seats-sampler", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String seatsSampler() {
        return String.valueOf(seatsSamplerJob.runJob());
    }

    @GetMapping(value = "/redeploys-sampler", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String redeploysSampler() {
        // Runs the build sampler and then the redeploy sampler. With counts 12 and 3 the result is
        // "12 / 3".
        int buildCount = bulkStatisticsSamplerJob.execute();
        int redeployCount = redeploysSamplerJob.runSampler();
        return String.format("%d / %d", buildCount, redeployCount);
    }

    @GetMapping(value = "/sample-aggregator", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String sampleAggregator() {
        return String.valueOf(sampleAggregatorJob.aggregate());
    }

    @GetMapping(value = "/license-invalidator", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String licenseInvalidator() {
        licenseInvalidatorJob.run();
        return "OK";
    }

    @GetMapping(value = "/data-purger", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String dataPurger() {
        dataPurgerJob.run();
        return "OK";
    }

    @GetMapping(value = "/clear-cache", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String clearCache() {
        for (CacheManager cacheManager : cacheManagers) {
            for (String cacheName : cacheManager.getCacheNames()) {
                // Clears the entries of every cache of every injected manager; the caches
                // themselves remain registered.
                cacheManager.getCache(cacheName).clear();
            }
        }
        return "OK";
    }

    @GetMapping(value = "/global-tasks", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String globalTasks() throws IllegalAccessException {
        // Reads the field named "e" from the scheduler's executor and casts it to
        // ThreadPoolExecutor. Only tasks still waiting in its queue are listed; tasks already
        // running are not in the queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) FieldUtils.readField(globalScheduler(), "e", true);

        StringBuilder result = new StringBuilder();
        for (Runnable runnable : pool.getQueue()) {
            result.append(new RunnableDescriber(runnable).describe()).append("\n");
        }
        return result.toString();
    }

    @GetMapping(value = "/send-test-event", produces = "text/plain;charset=UTF-8")
    public @ResponseBody String sendTestEvent(@RequestParam("event-id") String eventId) throws InterruptedException, ExecutionException {
        MetricsTestEvent event = new MetricsTestEvent(eventId);
        // get() blocks until the scheduled report finishes, so "OK" is returned only after
        // success; a failure surfaces as ExecutionException.
        reportDispatcher.scheduleReport(event).get();
        return "OK";
    }

    private ScheduledExecutorService globalScheduler() {
        try {
            // Returns the first field declared by the scheduler's concrete class whose type is a
            // ScheduledExecutorService; fields inherited from superclasses are not searched. If
            // none matches, IllegalStateException is thrown.
            for (Field field : globalScheduler.getClass().getDeclaredFields()) {
                if (ScheduledExecutorService.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (ScheduledExecutorService) field.get(globalScheduler);
                }
            }
            throw new IllegalStateException("No global scheduler found");
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * The unchecked cast to the inferred T lets checked exceptions such as IllegalAccessException
     * escape without being declared. The method never returns normally; its return type only lets
     * callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

}
