/*
 * Serves the support page, where an authenticated user picks log files and either uploads them as
 * a ticket or downloads them as a zip. It also serves single log files. All file names resolve
 * against the directory chosen by findLogDirectory from two optional properties and a fallback.
 * Upload outcomes, success or failure, are passed to SupportService with the user; downloads are
 * not recorded.
 */
package licenseserver.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.service.support.SupportDataRequest;
import ls.service.support.SupportDataUploader;
import ls.service.support.SupportService;
import ls.support.ActivationManager;
import ls.support.SupportConstants;
import ls.web.form.Ticket;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@SecurityAnnotations.AuthRequired
@Controller
public class SupportController extends BaseWebController {

  private static final Logger log = LoggerFactory.getLogger(SupportController.class);

  @Resource
  private SupportDataUploader ticketService;
  @Resource
  private ActivationManager activation;
  @Resource
  private SystemSettingsRepository serverRepository;
  @Resource
  private SupportService ticketLogger;
  /**
   * The #{null} default leaves the field null when the property is absent, and findLogDirectory
   * checks for that.
   */
  @Value("${rebel.ls.logfile:#{null}}")
  private String logFilePath;
  @Value("${rebel.ls.logDir:#{null}}")
  private String logDir;

  @GetMapping("/support")
  public ModelAndView showSupport(LicenseServerUser currentUser) {
    Ticket ticket = new Ticket();
    ticket.setEmail(currentUser.getEmail());
    List<File> files = listLogFiles();
    for (File file : files) {
      // Only the bare file name is added to the ticket, relative to no directory. getSelectedFiles
      // later receives the log directory to resolve names against.
      ticket.getFiles().add(new File(file.getName()));
    }
    return new ModelAndView("tickets/index")
        .addObject("files", files)
        .addObject("ticket", ticket);
  }

  @PostMapping("/support")
  public ModelAndView submitSupport(@Valid Ticket ticket, BindingResult result, @RequestParam(name = "download", required = false, defaultValue = "false") boolean download, LicenseServerUser currentUser, RedirectAttributes attributes) {
    // An email is required only for upload; downloading the zip works without one.
    if (!download && StringUtils.isBlank(ticket.getEmail())) {
      result.rejectValue("email", "org.hibernate.validator.constraints.NotBlank.message");
    }
    if (result.hasErrors()) {
      return new ModelAndView("tickets/index", HttpStatus.BAD_REQUEST)
          .addObject("files", listLogFiles())
          .addObject("ticket", ticket);
    }

    Long ticketId;
    List<File> selectedFiles = ticket.getSelectedFiles(findLogDirectory());
    SupportDataRequest supportRequest = new SupportDataRequest(ticket.getMessage(), ticket.getEmail(), selectedFiles, activation, serverRepository);
    try {
      if (download) {
        // A download returns the zip directly, skipping the flash message and recordTicket.
        return serveFile(ticketService.zip(supportRequest), "examplesoft-ls-logs.zip", zipContentType);
      }
      ticketId = ticketService.upload(supportRequest);
    } catch (Exception e) {
      log.error("Failed to send support ticket", e);
      if (download) {
        result.reject("supportError", "Failed to download support ticket");
      } else {
        result.reject("supportError", "Failed to send support ticket");
        // Only failed uploads are recorded, with the exception message and a null ticket id.
        recordTicket(currentUser, e.getMessage(), null);
      }
      return new ModelAndView("tickets/index", HttpStatus.BAD_REQUEST)
          .addObject("files", listLogFiles())
          .addObject("ticket", ticket);
    }
    log.info("Support ticket sent to Examplesoft.");
    // A flash attribute survives the redirect, so the success message appears on the next GET of
    // /support.
    attributes.addFlashAttribute("success", "Ticket sent to Examplesoft.");
    recordTicket(currentUser, null, ticketId);
    return redirect("/support");
  }

  private void recordTicket(LicenseServerUser currentUser, String errorMessage, Long ticketId) {
    ticketLogger.sendSupportData(currentUser, errorMessage, ticketId);
  }

  @GetMapping("/support/file/{name}")
  public ModelAndView downloadFile(@PathVariable("name") String name) {
    // Only the last path segment of name is kept, so "../x.log" resolves to x.log inside the log
    // directory.
    File logFile = new File(findLogDirectory(), new File(name).getName());
    return serveFile(logFile, logFile.getName(), ContentType.TEXT_PLAIN.withCharset(SupportConstants.UTF8_CHARSET));
  }

  private List<File> listLogFiles() {
    File[] logFiles = findLogDirectory().listFiles(LogFileFilter.getInstance());
    // listFiles returns null when the directory is missing or cannot be read, which becomes an
    // empty list.
    if (logFiles == null) {
      return Collections.emptyList();
    }
    List<File> files = new ArrayList<>(Arrays.asList(logFiles));
    // Files are sorted by their natural pathname order.
    Collections.sort(files);
    return files;
  }

  /**
   * The first match wins. For logfile=/var/ls/app.log, the result is /var/ls if that is a
   * directory. Otherwise logDir is used if it names a directory. Otherwise the result is "logs"
   * under the working directory, returned even when it does not exist.
   */
  private File findLogDirectory() {
    if (logFilePath != null) {
      log.debug("Custom log file path: {}", logFilePath);
      File file = new File(logFilePath).getAbsoluteFile();
      File dir = file.getParentFile();
      if (dir != null && dir.isDirectory()) {
        return dir;
      }
    }
    if (logDir != null) {
      log.debug("Custom log dir path: {}", logDir);
      File dir = new File(logDir).getAbsoluteFile();
      if (dir.isDirectory()) {
        return dir;
      }
    }
    return new File("logs").getAbsoluteFile();
  }

}
