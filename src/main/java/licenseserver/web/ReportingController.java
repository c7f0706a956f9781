/*
 * Serves the time-saved and usage-history chart pages, plus the JSON and CSV data behind them.
 * Each page resolves a product from the URL name, or a default when it is absent. It then puts the
 * product, its active tokens and its total token's id into the model. The data endpoints hand a
 * ChartParamsForm, bound from request parameters, to the chart services. The per-developer CSV
 * download requires VIEW_LICENSE_USERS and increments a download counter.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.annotation.Resource;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Product;
import ls.service.chart.SeatsInUseChartService;
import ls.service.chart.TimeSavedChartService;
import ls.service.chart.TimeSavedService;
import ls.support.SupportConstants;
import ls.web.form.ChartParamsForm;
import licenseserver.web.AuthRequired;
import licenseserver.web.RequiresPermission;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@AuthRequired
public class ReportingController extends BaseWebController {

	@Resource
	private TimeSavedChartService timeSeriesService;
	@Resource
	private TimeSavedService timeSavedService;
	@Resource
	private SeatsInUseChartService seatsService;
	@Resource
	private LicenseRepository licenseRepository;
	@Resource
	private SystemSettingsRepository internalStorage;
	@Resource
	private AccessTokenRepository tokenRepository;
	
	/**
	 * The trailing-slash mapping leaves productName null, which selects the default product.
	 */
	@GetMapping(value = {"/reporting/time-saved/{product}","/reporting/time-saved/"})
    public ModelAndView timeSavedPage(@PathVariable(name = "product", required = false) String productName) {
        Product product = findProduct(productName);
        List<?> tokens = tokenRepository.findActiveByProduct(product);
        // The model gets the resolved product, its active tokens and the id of the product's total
        // token.
        return new ModelAndView("charts/timeSaved")
                .addObject("product", product)
                .addObject("tokens", tokens)
                .addObject("totalTokenId", tokenRepository.findTotalToken(product).getId());
    }

    @GetMapping(value = {"/reporting/usage-history/{product}","/reporting/usage-history/"})
    public ModelAndView usageHistoryPage(@PathVariable(name = "product", required = false) String productName) {
        Product product = findProduct(productName);
        List<?> tokens = tokenRepository.findActiveByProduct(product);
        return new ModelAndView("charts/usageHistory")
                .addObject("product", product)
                .addObject("tokens", tokens)
                .addObject("totalTokenId", tokenRepository.findTotalToken(product).getId());
    }

    private Product findProduct(String urlName) {
        if (urlName == null) {
            return defaultProduct();
        }
        Product productForUrlName = Product.getProductForUrlName(urlName);
        // An unknown URL name fails the request with IllegalArgumentException instead of falling
        // back to the default product.
        if (productForUrlName == null) {
            throw new IllegalArgumentException("Could not find product for urlName " + urlName); 
        }
        return productForUrlName;
    }

    private Product defaultProduct() {
        List<Product> productsWithLicenses = licenseRepository.findProductsWithLicenses();
        // Takes the first product in the repository's order. If no product has licenses, it falls
        // back to a fixed product constant.
        if (productsWithLicenses.size() > 0) {
            return productsWithLicenses.get(0);
        } else {
            return Product.JRebel;
        }
    }
	
	@GetMapping(value = {"/reports/time-series/"})
	public  @ResponseBody JsonNode timeSeriesJson(ChartParamsForm params) {
        return timeSeriesService.getSeries(params);
    }

	@GetMapping(value = {"/reports/seats/"})
	public  @ResponseBody JsonNode seatsJson(ChartParamsForm params) {
        return seatsService.getSeries(params);
    }
	
	@GetMapping(value = "/reports/seats-series.csv")
	public ResponseEntity<String> seatsCsv(ChartParamsForm params, LicenseServerUser user) {
        return seatsService.getSeriesCsv(user, params);
    }
	
	@GetMapping(value = "/reports/time-series.csv")
    public ResponseEntity<String> timeSeriesCsv(ChartParamsForm params, LicenseServerUser user) {
        return timeSeriesService.getSeriesCsv(user, params);
    }

    @RequiresPermission(permission = Permission.VIEW_LICENSE_USERS)
    @GetMapping(value = "/reports/time-saved-per-dev.csv")
    public ResponseEntity<String> timeSavedPerDevCsv() {
        // The counter is incremented before the CSV is generated, so a download whose generation
        // fails is still counted.
        internalStorage.incrementCsvDownloadCount(CsvDownloadCounter.TIME_SAVED_PER_DEV);
        return ResponseEntity.ok().header("Content-Disposition", "attachment; filename=" + timeSavedService.getCsvFileName())
                .contentType(SupportConstants.CSV_MEDIA_TYPE).body(timeSavedService.getTimeSavedCsv());
    }
    
}
