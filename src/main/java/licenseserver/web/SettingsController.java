/*
 * Serves the admin settings screens for mail delivery, IP restrictions, miscellaneous options and
 * database backup and export as a Spring MVC controller. Reads and writes go through the
 * SettingsManager field. Validation errors re-render the same view with status 400, and successful
 * posts redirect back to the page with a flash message. Mail settings switch between SMTP and the
 * ZT mail service: saving SMTP clears the ZT flag, selecting ZT sets it, and both mark mail
 * settings as saved. Every IP restriction edit passes through one private save step that checks
 * the caller's own address before storing the list.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import ls.entity.DatabaseBackupResultDto;
import ls.entity.json.db.export.ExportEntities;
import ls.entity.reporting.DbExportEvent;
import ls.entity.reporting.DisabledReportingIdentifyEvent;
import ls.entity.reporting.DisabledReportingTrackEvent;
import ls.jobs.ReportDispatcher;
import ls.service.ActivationService;
import ls.service.DataExportService;
import ls.service.DatabaseBackupService;
import ls.service.ExportFileService;
import ls.service.StatsReportService;
import ls.support.ActivationManager;
import ls.util.NetworkInterfaces;
import ls.util.SubnetMatcher;
import ls.util.mail.MailService;
import ls.util.mail.SmtpMailService;
import ls.util.mail.ZtMailService;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.web.form.IpRestrictionsForm;
import ls.web.form.MiscSettingsForm;
import ls.web.form.SmtpSettingsForm;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import static org.springframework.http.HttpStatus.BAD_REQUEST;

@SecurityAnnotations.RequiresPermission(Permission.MANAGE_CONFIGURATION_V2)
@Controller
@Transactional
public class SettingsController extends BaseWebController {
    private static final Logger log = LoggerFactory.getLogger(SettingsController.class);
    @Resource private DataExportService dataExportService;
    /**
     * Used both to send reports at once (sendReport) and to queue them for later (scheduleReport).
     */
    @Resource private ReportDispatcher eventBus;
    @Resource private ExportFileService exportFileService;
    @Resource private StatsReportService statsReportService;
    @Resource private DatabaseBackupService backupService;
    @Resource private ZtMailService ztConnectionTester;
    @Resource private SmtpMailService smtpTester;
    @Resource private ActivationService activationService;
    @Resource private ActivationManager activationManager;
    @Resource private SettingsManager settingsRepository;
    @Resource private SystemSettingsRepository dataRepository;
    @Resource private MessageSource messageSource;

    @GetMapping("/settings/smtp")
    public ModelAndView smtpSettingsPage() {
        SmtpSettingsForm smtpSettingsForm = settingsRepository.getSmtpSettings();
        // The stored password is blanked before rendering so it is not put into the page;
        // testSmtpConnection relies on that blank to fall back to the stored value.
        smtpSettingsForm.setPassword("");

        return new ModelAndView("settings/smtpIndex")
                .addObject("smtpSettingsForm", smtpSettingsForm)
                .addObject("isUseZTMailService", settingsRepository.shouldUseZtMailService())
                .addObject("isMailServiceConfigured", settingsRepository.hasUseZtMailService());
    }

    @PostMapping("/settings/smtp")
    public ModelAndView saveSmtpSettings(@Valid SmtpSettingsForm form, BindingResult bindingResult, RedirectAttributes redirectAttributes) {
        // On success SMTP becomes the active mail service: the ZT flag is cleared, then the form
        // is stored, then mail settings are marked as saved.
        if (!bindingResult.hasErrors()) {
            settingsRepository.setUseZtMailService(false);
            settingsRepository.saveSmtpSettings(form);
            settingsRepository.markMailServerSettingsSaved();
            redirectAttributes.addFlashAttribute("success", "SMTP settings saved successfully.");
            return redirectToSmtpPage();
        }
        // The submitted form is shown again with status 400 and SMTP as the selected mode, since
        // the user was editing SMTP settings.
        return new ModelAndView("settings/smtpIndex", BAD_REQUEST)
                .addObject("smtpSettingsForm", form)
                .addObject("isUseZTMailService", false)
                .addObject("isMailServiceConfigured", settingsRepository.hasUseZtMailService());

    }

    @GetMapping("/settings/smtp-reset")
    public ModelAndView resetSmtpSettings(RedirectAttributes redirectAttributes) {
        log.info("Deleting SMTP configuration");
        settingsRepository.resetSmtpSettings();
        redirectAttributes.addFlashAttribute("success", "SMTP settings were reset.");
        return redirectToSmtpPage();
    }

    @PostMapping("/settings/smtp/test")
    @ResponseBody
    public JsonNode testSmtpConnection(@Valid SmtpSettingsForm form, BindingResult bindingResult, HttpServletResponse response) {
        // This endpoint returns JSON rather than a view, so validation errors also come back as
        // JSON, with status 400.
        if (bindingResult.hasErrors()) {
            response.setStatus(BAD_REQUEST.value());
            return errorsToJson(bindingResult, messageSource);
        }

        if (StringUtils.isEmpty(form.getPassword())) { // Don't send back the password, so keep it from backend
            form.setPassword(settingsRepository.getSmtpSettings().getPassword());
        }
        log.info("Testing SMTP connection for settings {}", form);
        // The tester returns a status string, and only an exact match with
        // MailService.STATUS_SUCCESS counts as success; any other value, null included, shows the
        // failure message.
        String result = smtpTester.testConnection(form);
        if (MailService.STATUS_SUCCESS.equals(result)) {
            return htmlResult("<span class='green bold'>Connection succeeded.</span>");
        } else {
            return htmlResult("<span class='red bold'>Connection failed.</span>");
        }
    }

    @PostMapping("/settings/smtp/testzt")
    @ResponseBody
    public JsonNode testZtConnection() {
        log.info("Testing ZT connection");
        String result = ztConnectionTester.testConnection();
        if (MailService.STATUS_SUCCESS.equals(result)) {
            return htmlResult("<span class='green bold'>Connection succeeded.</span>");
        } else {
            return htmlResult("<span class='red bold'>Connection failed.</span>");
        }
    }

    /**
     * Wraps a fragment in a JSON object whose single field is html, the shape both connection
     * tests return.
     */
    private JsonNode htmlResult(String html) {
        return jsonResponses.newObjectNode().put("html", html);
    }

    @GetMapping("/settings/smtp/usezt")
    public ModelAndView useZtMailService(RedirectAttributes redirectAttributes) {
        // Follows the SMTP save path with the flag set to true, and no form is stored.
        settingsRepository.setUseZtMailService(true);
        settingsRepository.markMailServerSettingsSaved();
        redirectAttributes.addFlashAttribute("success", "ZT Mail Service selected successfully.");
        return redirectToSmtpPage();
    }

    private ModelAndView redirectToSmtpPage() {
        return redirect("/settings/smtp");
    }

    @GetMapping("/settings/ip-restrictions")
    public ModelAndView ipRestrictionsPage() {
        return new ModelAndView("settings/ipRestrictionsIndex").addObject("subnetMasks", settingsRepository.getIpRestrictionSubnets());
    }

    @GetMapping("/settings/ip-restrictions-add")
    public ModelAndView addIpRestrictionPage() {
        return new ModelAndView("settings/ipRestrictionsEdit").addObject("ipRestrictionsForm", new IpRestrictionsForm());
    }

    @GetMapping("/settings/ip-restrictions-edit")
    public ModelAndView editIpRestrictionPage(@RequestParam("subnet") String subnet) {
        return new ModelAndView("settings/ipRestrictionsEdit").addObject("ipRestrictionsForm", new IpRestrictionsForm(subnet));
    }

    @PostMapping("/settings/ip-restrictions-delete")
    public ModelAndView deleteIpRestriction(@RequestParam("subnet") String subnet, ServletRequest request, RedirectAttributes redirectAttributes) {
        // Only the first entry equal to the submitted subnet is removed. An unknown subnet leaves
        // the list unchanged, but the list still goes through the save check below.
        List<String> ips = settingsRepository.getIpRestrictionSubnets();
        ips.remove(subnet);
        return saveIpRestrictions(ips, request, redirectAttributes);
    }

    @PostMapping("/settings/ip-restrictions-update")
    public ModelAndView updateIpRestriction(@Valid IpRestrictionsForm form, BindingResult bindingResult, ServletRequest request, RedirectAttributes redirectAttributes) {
        if (bindingResult.hasErrors()) {
            return new ModelAndView("settings/ipRestrictionsEdit", BAD_REQUEST).addObject("ipRestrictionsForm", form);
        }

        String mask = form.getSubnetMask();
        String oldMask = form.getOldSubnetMask();

        List<String> masks = settingsRepository.getIpRestrictionSubnets();
        if (StringUtils.isEmpty(oldMask) || !masks.contains(oldMask)) {
            masks.add(mask);
        } else {
            masks.set(masks.indexOf(oldMask), mask);
        }

        return saveIpRestrictions(masks, request, redirectAttributes);
    }

    /**
     * Stores the list only if the caller's own address would still be admitted. If not, nothing is
     * stored and an error flash is set instead. Each branch redirects to the list page.
     */
    private ModelAndView saveIpRestrictions(List<String> masks, final ServletRequest request, RedirectAttributes redirectAttributes) {
        final String ip = SubnetMatcher.firstAddress(request.getRemoteAddr());
        // When NetworkInterfaces.anyAddressLocal accepts the caller's address, the list is stored
        // without any subnet check.
        if (NetworkInterfaces.anyAddressLocal(ip)) {
            settingsRepository.setIpRestrictionSubnets(masks);
            redirectAttributes.addFlashAttribute("success", "IP ranges updated");
        } else if (masks.isEmpty() || SubnetMatcher.isInAnySubnet(ip, masks)) {
            settingsRepository.setIpRestrictionSubnets(masks);
            redirectAttributes.addFlashAttribute("success", "IP ranges updated");
        } else {
            redirectAttributes.addFlashAttribute("error", "Your own IP address does not match any of the allowed IP ranges - cannot save!");
        }
        return redirect("/settings/ip-restrictions");
    }

    @SecurityAnnotations.RequiresPermission(Permission.MANAGE_CONFIGURATION_V2)
    @GetMapping("/settings/email-domain-whitelist")
    public ModelAndView emailDomainWhitelistPage() {
        return new ModelAndView("settings/emailDomainWhitelistIndex");
    }

    @GetMapping("/settings/misc-settings")
    public ModelAndView miscSettingsPage() {
        MiscSettingsForm miscSettingsForm = settingsRepository.getMiscSettings();
        return new ModelAndView("settings/miscSettingsIndex").addObject("miscSettingsForm", miscSettingsForm);
    }

    @PostMapping("/settings/misc-settings")
    public ModelAndView saveMiscSettings(@Valid MiscSettingsForm form, BindingResult bindingResult, LicenseServerUser user, RedirectAttributes redirectAttributes) {
        if (bindingResult.hasErrors()) {
            return new ModelAndView("settings/miscSettingsIndex", BAD_REQUEST).addObject("miscSettingsForm", form);
        } else {
            // The two opt-out reports go out whenever an activated server saves with reporting
            // disallowed. This happens on every such save, not only when the option changes, and
            // always before the new settings are stored.
            if (activationManager.isActivated() && !form.isAllowUsageReporting()) {
                eventBus.sendReport(new DisabledReportingTrackEvent(user));
                eventBus.sendReport(new DisabledReportingIdentifyEvent());
            }
            settingsRepository.saveMiscSettings(form);
            redirectAttributes.addFlashAttribute("success", "Settings saved");
            return redirect("/settings/misc-settings");
        }
    }

    @GetMapping("/settings/database")
    public ModelAndView databasePage() {
        return new ModelAndView("settings/databaseBackup");
    }

    @PostMapping("/settings/database-backup")
    public ModelAndView createDatabaseBackup() {
        // The backup runs inside the request, and the same page is rendered with the result object
        // rather than a redirect.
        DatabaseBackupResultDto result = backupService.performBackup();
        return new ModelAndView("settings/databaseBackup").addObject("backupResult", result);
    }

    @GetMapping("/settings/database/file/{name}")
    public ModelAndView serveBackupFile(@PathVariable("name") String name) {
        log.debug("Serving backup file: '{}'", name);
        // Only the last path segment of the requested name is kept, so the lookup stays directly
        // inside the backup directory; for example, a/b/c.zip becomes c.zip.
        File backup = new File(activationService.getBackupDir(), new File(name).getName());
        return serveFile(backup, backup.getName(), zipContentType);
    }

    @PostMapping("/settings/database-export")
    public ModelAndView exportDatabase() {
        // The same entities feed both the archive and the report. The report is queued rather than
        // sent, and the archive is returned at the end as a download under a fixed file name.
        ExportEntities entities = dataExportService.buildExport();
        File archive = new ExportFileService(jsonResponses).createExportFile(entities);
        dataRepository.markDatabaseExport();

        eventBus.scheduleReport(new DbExportEvent(statsReportService.collectStats(), entities, exportFileService));

        return serveFile(archive, "zt-ls-export.zip", zipContentType);
    }

}
