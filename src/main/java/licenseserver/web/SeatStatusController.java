/*
 * Reports seat usage as one flat JSON object with dotted keys. The JRebel pool comes first under
 * seats.jrebel.managed, followed by every seat pool type under its own name. Each call first
 * stamps the REST usage settings through the inherited RestApiUsageTracker helper. For each pool,
 * used is derived as total minus free.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.annotation.Resource;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.SeatPoolType;
import ls.util.JsonService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SeatStatusController extends RestApiUsageTracker {

    @Resource
    private LicenseRepository seatPoolRepository;

    /**
     * Declared here because this class extends RestApiUsageTracker rather than BaseWebController,
     * which would otherwise supply it.
     */
    @Resource
    private JsonService jsonResponses;

    @Resource
    private SystemSettingsRepository internalStorage;

    @GetMapping("/api/status/seats")
    @ResponseBody
    public JsonNode seatStatus() {
        recordUsage("/api/status/seats", internalStorage);
        // Example: 10 active and 3 free JRebel seats give total 10, free 3 and used 7.
        int totalSeats = seatPoolRepository.countActiveSeats(SeatPoolType.JRebel);
        int freeSeats = seatPoolRepository.getFreeSeats(SeatPoolType.JRebel);
        ObjectNode response = jsonResponses.newObjectNode()
                                    .put("seats.jrebel.managed.total", totalSeats)
                                    .put("seats.jrebel.managed.free", freeSeats)
                                    .put("seats.jrebel.managed.used", totalSeats - freeSeats);
        // The JRebel pool is reported again in this loop, under the name poolUrlName gives it.
        for (SeatPoolType poolType : SeatPoolType.values()) {
            putPoolSeats(response, poolType);
        }
        return response;
    }

    private void putPoolSeats(ObjectNode response, SeatPoolType poolType) {
        int totalSeats = seatPoolRepository.countActiveSeats(poolType);
        int freeSeats = seatPoolRepository.getFreeSeats(poolType);
        String poolName = poolUrlName(poolType);
        response.put(String.format("seats.%s.total", poolName), totalSeats);
        response.put(String.format("seats.%s.free", poolName), freeSeats);
        response.put(String.format("seats.%s.used", poolName), totalSeats - freeSeats);
    }

    private String poolUrlName(SeatPoolType poolType) {
        // A standalone pool is named after its first product's URL name. Any other pool uses its
        // constant name lowercased, so a non-standalone RebelSuite would be keyed rebelsuite.
        if (poolType.isStandalone()) {
            return poolType.getProducts().get(0).getUrlName();
        } else {
            return poolType.name().toLowerCase();
        }
    }

}
