/*
 * Records usage statistics posted by clients under two path prefixes, either as one record per
 * request or as many rows at once. The client and access token come from request attributes set
 * before the handler runs, and every duration is normalized by resolveDuration. After storing, the
 * client's last-used time is updated and a success response is returned as JSON. Bulk rows go to
 * BulkStatisticsRepository, while single records are saved through StatisticsRepository.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import ls.entity.json.JsonResponseService;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.Statistics;
import licenseserver.repository.BulkStatisticsRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.StatisticsEntry;
import licenseserver.repository.StatisticsRepository;
import ls.service.LastUsedService;
import ls.util.JsonService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Transactional
@RequestMapping({"/jrebel", "/agent"})
public class StatisticsController {
    private static final Logger log = LoggerFactory.getLogger(StatisticsController.class);
    @Resource private BulkStatisticsRepository bulkStatisticsRepository;
    @Resource private SettingsManager settingsRepository;
    @Resource private JsonResponseService jsonResponseService;
    @Resource private JsonService jsonParser;
    @Resource private StatisticsRepository statisticsRepository;
    @Resource private LastUsedService clientService;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String DURATION_PARAM = "duration";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String REDEPLOYS_PARAM = "redeploys";

    @PostMapping("/statistics")
    @ResponseBody
    public JsonNode saveStatistics(@RequestParam(name = DURATION_PARAM, required = false) Integer duration,
                                   @RequestParam(name = REDEPLOYS_PARAM, required = false, defaultValue = "1") int redeploys,
                                   @RequestParam(name = "date", required = false) Long date,
                                   @RequestAttribute("rebel") RebelClient client,
                                   @RequestAttribute("token") AccessToken token) {
        Statistics statistics = new Statistics();
        // The redeploy count defaults to 1, and anything below 1, such as 0 or -3, is raised to 1.
        // A missing date becomes the current time.
        statistics.setRedeploys(Math.max(redeploys, 1));
        statistics.setDuration(resolveDuration(duration, token.getProduct()));
        statistics.setCreatedAt(toDate(date));
        statistics.setRebel(client);
        statistics.setToken(token);
        statisticsRepository.save(statistics);

        clientService.updateLastUsed(client);
        return jsonParser.toJsonNode(jsonResponseService.getSuccessResponse());
    }

    // Both parameters are required here, and the redeploys parameter carries a JSON array of rows
    // rather than a count. One duration, resolved once, applies to every row.
    @PostMapping("/bulk-statistics")
    @ResponseBody
    public JsonNode saveBulkStatistics(@RequestParam(DURATION_PARAM) Integer duration,
                                       @RequestParam(REDEPLOYS_PARAM) String rows,
                                       @RequestAttribute("rebel") RebelClient client,
                                       @RequestAttribute("token") AccessToken token) {
        List<StatisticsEntry> statisticRows = parseBulkStatistics(duration, rows, token.getProduct());
        log.debug("Saving statistics for client: {}, rows: {}", client, statisticRows);
        bulkStatisticsRepository.recordStatistics(client, token, statisticRows);

        clientService.updateLastUsed(client);
        return jsonParser.toJsonNode(jsonResponseService.getSuccessResponse());
    }

    private List<StatisticsEntry> parseBulkStatistics(Integer suppliedDuration, String rows, Product product) {
        int duration = resolveDuration(suppliedDuration, product);

        JsonNode array = jsonParser.parseJson(rows);
        List<StatisticsEntry> redeploys = new ArrayList<>();
        // Each row is read as epoch milliseconds, then redeploy count, taking 0 for a value that
        // is not numeric. Unlike the single endpoint, a count of 0 is stored as given.
        for (JsonNode row : array) {
            Date date = new Date(row.get(0).asLong(0));
            int redeployCount = row.get(1).asInt(0);
            StatisticsEntry stats = new StatisticsEntry(date, duration, redeployCount);
            redeploys.add(stats);
        }
        return redeploys;
    }

    private static Date toDate(Long date) {
        return date == null ? new Date() : new Date(date);
    }

    // Turns the supplied duration in seconds into a value within 1 to 3600: null becomes 146, 0
    // becomes 1 and 5000 becomes 3600. A result of exactly 146, whether sent or defaulted, is then
    // swapped for the configured average redeploy time when isDefaultDuration holds. That average
    // is returned without clamping.
    public int resolveDuration(Integer duration, Product product) {
        // 146 seconds is the default duration when none is supplied
        int resolved = duration == null ? 146 : duration;
        int maxInterval = (int) TimeUnit.HOURS.toSeconds(1);
        resolved = Math.min(Math.max(resolved, 1), maxInterval);
        if (isDefaultDuration(resolved, product)) {
            resolved = settingsRepository.getAverageRedeployTime();
        }
        return resolved;
    }

    private boolean isDefaultDuration(long duration, Product product) {
        // All three must hold: the override setting is on, the value is 146, and the token's
        // product equals the one constant compared here.
        return settingsRepository.isOverrideAverageRedeployTime() && duration == 146L && product == Product.JRebel;
    }
}
