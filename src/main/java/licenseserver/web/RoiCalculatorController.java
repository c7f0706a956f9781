/*
 * Serves the ROI calculator page and its endpoints. The data endpoint returns JSON combining the
 * user's saved inputs, or fresh defaults, with computed results. Other endpoints return template
 * fragments for the results panel, save or reset the inputs, and export a PDF. Saved inputs live
 * on the LicenseServerUser as a RoiCalculator, so save and reset both write through the user
 * repository. The data endpoint also queues a report event, throttled by a timestamp field held on
 * the controller instance and shared by every user.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import ls.entity.RoiCalculatorDto;
import ls.entity.RoiCalculatorDto.UIMode;
import ls.entity.reporting.OpenedJRebelROIEvent;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoiCalculatorRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.RoiCalculator;
import ls.jobs.ReportDispatcher;
import ls.service.RoiCalculatorService;
import ls.service.SeatPriceCalculator;
import ls.util.DateFormats;
import ls.util.PdfGenerator;
import ls.util.PriceConverter;
import licenseserver.web.AuthRequired;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@AuthRequired
@Controller
public class RoiCalculatorController extends BaseWebController {

    /**
     * Starting at zero means the first data request always reports. Each later check compares
     * against the last report made by any user, because one controller instance serves all
     * requests.
     */
    private long lastRoiEventMillis = 0L;

    @Resource
    private ReportDispatcher eventPublisher;

    @Resource
    private SeatPriceCalculator roiRateService;

    @Resource
    private PdfGenerator roiPdfRenderer;

    @Resource
    private RoiCalculatorService roiCalculatorService;

    @Resource
    private MessageSource messageSource;

    @Resource
    private LicenseServerUserRepository userRepository;

    @Resource
    private RoiCalculatorRepository roiCalculatorRepository;

    @GetMapping("/reporting/roi")
    public ModelAndView showRoiCalculator() {
        return new ModelAndView("reports/roiCalculator");
    }

    @GetMapping(value = "/reporting/roi/data")
    @ResponseBody
    public JsonNode roiData(LicenseServerUser user) {
        int usedByTeamsNumber = roiCalculatorService.totalSeatCount();
        RoiCalculator roi = user.getRoiCalculator();
        // A user who never saved gets a calculator built from the current total seat count. It is
        // returned in the JSON but not saved here.
        if (roi == null) {
            roi = roiCalculatorService.createCalculator(usedByTeamsNumber);
        }
        double usdPriceFromXRoi = roiRateService.currentPrice();
        // The stored salary is converted using the calculator's currency value before being passed
        // to calculateRoi along with the current seat price.
        double annualAverageSalary = PriceConverter.convertForPrice(roi.getCurrencyValue(), roi.getAnnualDevSalary());
        RoiCalculatorDto actualData = roiCalculatorService.calculateRoi(usedByTeamsNumber, usdPriceFromXRoi, annualAverageSalary);
        ObjectNode response = jsonResponses.newObjectNode();
        response.set("roi", jsonResponses.toJsonNode(roi));
        response.set("actualData", jsonResponses.toJsonNode(actualData));
        // Runs after the response is built, so the event carries both the inputs and the computed
        // results.
        recordRoiOpened(user, roi, actualData);
        return response;
    }

    @PostMapping("/reporting/roi/view")
    public ModelAndView roiView(@RequestParam("uiMode") UIMode uiMode,
                                @RequestParam("uptimeInDays") int uptimeInDays,
                                @RequestParam("jrebelSeatCount") int jrebelSeatCount,
                                @RequestParam(name = "type", required = false) Integer type) {
        // A type selects a fixed preset and ignores the other three parameters, which still have
        // to be present because they are required.
        if (type != null) {
            return viewForType(type);
        } else {
            return viewForMode(uiMode, uptimeInDays, jrebelSeatCount);
        }
    }

    private ModelAndView viewForType(int type) {
        // Presets: 1 is the full view with 365 days of uptime and 2 the limited view with 30 days.
        // 3 to 5 show the bad-data fragment with 7, 7 and 6 days and differing upload flags. Any
        // other number, including 0 or a negative one, gets the bad-data fragment with 5 days and
        // no licenses.
        switch (type) {
            case 1:
                return new ModelAndView("reports/right_side/roiGoodData::roiGoodData").addObject("uptime", 365L);
            case 2:
                return new ModelAndView("reports/right_side/roiMediocreData::roiMediocreData").addObject("uptime", 30L);
            case 3:
                return new ModelAndView("reports/right_side/roiBadData::roiBadData")
                        .addObject("uptime", 7L)
                        .addObject("hasLicensesUploaded", false);
            case 4:
                return new ModelAndView("reports/right_side/roiBadData::roiBadData")
                        .addObject("uptime", 7L)
                        .addObject("hasLicensesUploaded", true);
            case 5:
                return new ModelAndView("reports/right_side/roiBadData::roiBadData")
                        .addObject("uptime", 6L)
                        .addObject("hasLicensesUploaded", true);
            default:
                return new ModelAndView("reports/right_side/roiBadData::roiBadData")
                        .addObject("uptime", 5L)
                        .addObject("hasLicensesUploaded", false);
        }
    }

    private ModelAndView viewForMode(UIMode uiMode, int uptimeInDays, int jrebelSeatCount) {
        ModelAndView view = new ModelAndView().addObject("uptime", uptimeInDays);
        // FULL and LIMITED choose their fragments, and every other mode uses the bad-data
        // fragment. There hasLicensesUploaded is true only for a positive seat count, so 0 gives
        // false.
        switch (uiMode) {
            case FULL:
                view.setViewName("reports/right_side/roiGoodData::roiGoodData");
                break;
            case LIMITED:
                view.setViewName("reports/right_side/roiMediocreData::roiMediocreData");
                break;
            default:
                view.setViewName("reports/right_side/roiBadData::roiBadData");
                view.addObject("hasLicensesUploaded", jrebelSeatCount > 0);
                break;
        }
        return view;
    }

    @PostMapping("/reporting/roi")
    @ResponseBody
    public JsonNode saveRoiCalculator(@Valid RoiCalculator roiCalculator, BindingResult bindingResult, LicenseServerUser user,
                        HttpServletResponse response) {
        if (bindingResult.hasErrors()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return errorsToJson(bindingResult, messageSource);
        }
        // The submitted calculator takes the id of the one already linked to the user. A user with
        // a saved calculator updates that row, and a user without one gets a new insert.
        roiCalculator.setId(roiCalculatorId(user.getRoiCalculator()));
        if (roiCalculator.getId() == null) {
            roiCalculatorRepository.saveCalculator(roiCalculator);
        } else {
            roiCalculatorRepository.updateCalculator(roiCalculator);
        }
        user.setRoiCalculator(roiCalculator);
        // The user is saved afterwards so that the link to the calculator is persisted too.
        userRepository.saveUser(user);
        return jsonResponses.newObjectNode();
    }

    @PostMapping("/reporting/roi-reset")
    @ResponseBody
    public JsonNode resetRoiCalculator(LicenseServerUser user) {
        // With the link cleared, the next roiData call builds default inputs again.
        user.setRoiCalculator(null);
        userRepository.saveUser(user);
        return jsonResponses.newObjectNode();
    }

    @GetMapping(value = "/reporting/roi.pdf")
    public ResponseEntity<byte[]> downloadRoiPdf(@RequestParam Map<String, String> allParams) {
        // The file name carries today's ISO-formatted date. Every query parameter is passed to the
        // PDF generator as given.
        String filename = String.format("JRebel-ROI-%s.pdf", DateFormats.formatIsoDate(new Date()));
        byte[] pdf = roiPdfRenderer.generate(allParams);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", "attachment; filename=" + filename)
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf);
    }

    @Nullable
    private Long roiCalculatorId(RoiCalculator roiCalculator) {
        return roiCalculator != null ? roiCalculator.getId() : null;
    }

    // reports the ROI view at most once a minute
    private void recordRoiOpened(LicenseServerUser user, RoiCalculator roi, RoiCalculatorDto actualData) {
        // Example: after a report at t=0, a call at 59000 ms is skipped. One at 61000 ms reports
        // and restarts the one-minute window from the current time.
        if (System.currentTimeMillis() - lastRoiEventMillis > TimeUnit.MINUTES.toMillis(1)) {
            eventPublisher.scheduleReport(new OpenedJRebelROIEvent(user, roi, actualData));
            lastRoiEventMillis = System.currentTimeMillis();
        }
    }
}
