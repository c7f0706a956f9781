/*
 * Admin page for migration. Start and cancel toggle a migration flag in system settings, record
 * who did it as an event and redirect back to /migrate with a flash message. checkStatus answers
 * with JSON saying whether migration may proceed. It bases this on whether a database export
 * exists and on status checks made with the most used access token of each of two products.
 * seatsCount returns the report service's seat report for a product and a migration type code.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Resource;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Product;
import ls.service.InvalidCredentialsException;
import ls.service.LicenseManagerStatusChecker;
import ls.service.lmmigration.LmMigrateStartedType;
import ls.service.lmmigration.LmMigrationReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Page where specific License Manager migration scenarios are triggered.
 */
@SecurityAnnotations.RequiresPermission(Permission.MANAGE_CONFIGURATION_V2)
@Controller
public class MigrationController extends BaseWebController {
    private static final Logger log = LoggerFactory.getLogger(MigrationController.class);

    @Resource
    private LicenseManagerStatusChecker statusChecker;

    @Resource
    private LmMigrationReportService reportService;

    @Resource
    private EventRepository eventRepository;

    @Resource
    private SystemSettingsRepository settingsRepository;

    @Resource
    private AccessTokenRepository tokenRepository;

    /**
     * Boolean.getBoolean reads the JVM system property once, at class load, and is true only when
     * it equals "true" in any case; it changes only the outcome for rejected credentials.
     */
    private static final boolean FORCE_ALLOW_MIGRATION =
            Boolean.getBoolean("rebel.ls.test.forceAllowMigration");

    @GetMapping("/migrate")
    public ModelAndView migrationPage() {
        // The view receives the current migration flag from settings.
        return new ModelAndView("lm_migration/index").addObject("isLmMigration", settingsRepository.isLmMigrating());
    }

    @PostMapping("/migrate/start")
    public ModelAndView startMigration(LicenseServerUser user, RedirectAttributes attributes) {
        settingsRepository.startLmMigration();
        eventRepository.recordEvent(EventType.LM_MIGRATE_START, user);
        attributes.addFlashAttribute("success", "Migration started.");

        return redirectToMigration();
    }

    @PostMapping("/migrate/cancel")
    public ModelAndView cancelMigration(LicenseServerUser user, RedirectAttributes attributes) {
        settingsRepository.stopLmMigration();
        eventRepository.recordEvent(EventType.LM_MIGRATE_STOP, user);
        attributes.addFlashAttribute("success", "Migration canceled.");

        return redirectToMigration();
    }

    private ModelAndView redirectToMigration() {
        return redirect("/migrate");
    }

    @GetMapping("/migrate/check-status")
    @ResponseBody
    public JsonNode checkStatus() {
        // When an export exists there are three outcomes: both checks pass and ok is true;
        // rejected credentials set ok from the forced flag and add a title; any other failure
        // leaves ok null and reports the exception message as error.
        Boolean ok = null;
        String error = null;
        String title = null;

        if (settingsRepository.hasDatabaseExport()) {
            try {
                // The first product is checked first; if that check throws, the second is never
                // checked.
                statusChecker.checkStatus(tokenRepository.findMostUsedToken(Product.JRebel));
                statusChecker.checkStatus(tokenRepository.findMostUsedToken(Product.XRebel));
                ok = true;
            } catch (InvalidCredentialsException ex) {
                // Without the system property this yields ok false together with the explanatory
                // title.
                ok = FORCE_ALLOW_MIGRATION;
                title = "Your License Server data is not available on Acme Licensing Portal. Please complete the steps listed above.";
            } catch (Exception ex) {
                log.debug("LM check error: {}", ex.getMessage(), ex);
                error = ex.getMessage();
            }
        } else {
            // No export means ok false and a title, without contacting the status checker.
            ok = false;
            title = "Database not exported. Please follow instructions above for export.";
        }

        // Null values are still written, as JSON null, so the client always receives all three
        // keys.
        return jsonResponses.newObjectNode()
                .put("ok", ok)
                .put("error", error)
                .put("title", title);
    }

    @GetMapping("/migrate/seats-count/{product}/{typeCode}")
    @ResponseBody
    public JsonNode seatsCount(@PathVariable("product") Product product, @PathVariable("typeCode") String typeCode) {
        // valueOf needs the exact constant name; an unknown code throws IllegalArgumentException
        // before any report is built.
        LmMigrateStartedType type = LmMigrateStartedType.valueOf(typeCode);
        log.debug("find seatsCount for: {}, type: {}", product, type);
        return reportService.buildReport(product, type);
    }
}
