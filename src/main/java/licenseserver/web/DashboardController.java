/*
 * Serves the signed-in dashboard page and a JSON time-saved chart for each product. The page
 * handler collects access groups, recent events, settings flags, product seat data and utilisation
 * circles from injected repositories and services into one view model. The chart endpoint first
 * checks that the product has licenses. It then combines the product's total token id, an all-time
 * rate from the redeploy repository and a time series from TimeSavedChartService into a
 * ChartAreaInfo, which the inherited jsonResponses helper turns into JSON.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Resource;

import ls.entity.TeamsPopupProductInformation;
import ls.entity.chart.ChartAreaInfo;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RedeployRepository;
import licenseserver.repository.SettingsManager;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.service.UtilisationService;
import ls.service.chart.TimeSavedChartService;
import licenseserver.web.AuthRequired;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@AuthRequired
public class DashboardController extends BaseWebController {

    @Resource
    private TimeSavedChartService timeSavedService;
    @Resource
    private EventRepository eventRepository;
    @Resource
    private RedeployRepository redeployRepository;
    @Resource
    private SettingsManager configurationRepository;
    @Resource
    private TeamsPopupProductInformation productInformation;
    @Resource
    private LicenseRepository licenseRepository;
    @Resource
    private UtilisationService utilisationService;
    @Resource
    private AccessGroupRepository accessGroupRepository;
    @Resource
    private AccessTokenRepository tokenRepository;

    @GetMapping("/")
    public ModelAndView dashboard(LicenseServerUser currentUser) {
        // Every model entry is computed fresh on each request. Only the access groups and events
        // are fetched with currentUser; the settings flags, seat data and utilisation circles are
        // fetched without the user.
        return new ModelAndView("dashboard/index")
                .addObject("accessGroups", accessGroupRepository.findVisibleGroups(currentUser))
                .addObject("eventsList", eventRepository.findRecentEvents(10, currentUser))
                .addObject("isMailServerConfigurationSaved", configurationRepository.isMailServerSettingsSaved())
                .addObject("isMiscConfigurationSaved", configurationRepository.isMiscSettingSaved())
                .addObject("productSeatsDtos", productInformation.getProductSeatsDtos())
                .addObject("chartsToShow", utilisationService.getUtilisationCircles());
    }

    @GetMapping("/rest/time-saved/{product}")
    @ResponseBody
    public JsonNode timeSavedChart(
            @PathVariable("product") Product product,
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date fromDate,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date toDate) {

        // A product without any license gets an empty JSON object instead of a chart, so the
        // total-token lookup below runs only for licensed products.
        if (!licenseRepository.findProductsWithLicenses().contains(product)) {
            return jsonResponses.newObjectNode();
        }
        return jsonResponses.toJsonNode(buildTimeSavedChart(product, fromDate, toDate));
    }

    private ChartAreaInfo buildTimeSavedChart(Product product, Date fromDate, Date toDate) {
        // Calendar.DATE is passed both to ChartAreaInfo and to the series query, so the two carry
        // the same interval value.
        int interval = Calendar.DATE;
        final long tokenId = tokenRepository.findTotalToken(product).getId();
        final long totalTimeSaved = calculateTimeSaved(product);
        // The chart id is the product's enum name followed by TimeSaved.
        return new ChartAreaInfo(
                product.name() + "TimeSaved", totalTimeSaved, interval,
                timeSavedService.getSeriesForToken(tokenId, interval, fromDate, toDate));
    }

    private long calculateTimeSaved(Product product) {
        // The rate is rounded up before it becomes a long: 12.2 becomes 13.0 through Math.ceil,
        // and Math.round then yields 13. The round only converts the already whole double into a
        // long.
        return Math.round(Math.ceil(redeployRepository.getRateAllTime(product)));
    }

}
