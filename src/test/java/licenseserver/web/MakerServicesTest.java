package licenseserver.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.TestServer;
import ls.jobs.LatestVersionCheckerJob;
import ls.service.GlobalScheduler;

import org.apache.commons.io.IOUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The maker's web services as the server uses them, answered by the stand-in (TestServer): the support
 * ticket upload and the version check (online activation is in ActivationAndLoginTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MakerServicesTest extends ApplicationTest {

  /**
   * NAME_ASCENDING ordering runs the tests by the letter prefix of their names, b_ before c_.
   */
  @Autowired
  private GlobalScheduler scheduler;
  @Autowired
  private LatestVersionCheckerJob versionChecker;
  @Autowired
  private SystemSettingsRepository installation;

  @Test
  public void b_supportTicketBundleArrivesInTheStandInsBucket() throws Exception {
    // rebel.ls.logDir must be set for the test run. The ticket names attached logs relative to
    // that folder.
    File logDir = new File(System.getProperty("rebel.ls.logDir"));
    logDir.mkdirs();
    Files.write(new File(logDir, "attached.log").toPath(), "a log line".getBytes(UTF_8));
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    // Zips already in the temp folder before this test do not make the final check fail.
    List<String> zipsBefore = Arrays.asList(tmp.list((dir, name) -> name.startsWith("support-data-zip")));

    mvc.perform(post("/support").with(as(activateWithAdmin())).with(csrf()).param("email", "admin@example.com")
        .param("message", "Seats vanish").param("files", "attached.log"))
        .andExpect(redirectedUrl("/support")).andExpect(flash().attribute("success", "Ticket sent to Examplesoft."));

    String guid = installation.getOrCreateGuid();
    // Bundles are named after the installation guid, so hasSize(1) assumes this folder holds no
    // earlier bundle for that guid.
    File[] zips = new File(TestServer.VENDOR.folder(), "support").listFiles((dir, name) -> name.startsWith(guid) && name.endsWith(".zip"));
    assertThat(zips).hasSize(1);
    assertThat(unzip(zips[0])).containsEntry("comment.txt", "Seats vanish").containsEntry("attached.log", "a log line")
        .containsKey("metadata.properties");
    // A JSON file lies beside each zip. Its key is the zip's file name.
    assertThat(new String(Files.readAllBytes(new File(zips[0].getPath() + ".json").toPath()), UTF_8))
        .contains("\"key\":\"" + zips[0].getName() + "\"", "\"subject\":\"Seats vanish\"", "\"email\":\"admin@example.com\"");
    // The count is 1 only if nothing else sent a ticket in this context.
    assertThat(installation.getTotalSupportSendCount()).isEqualTo(1);
    // the bundle is zipped into a temporary file, which does not stay behind
    assertThat(tmp.list((dir, name) -> name.startsWith("support-data-zip"))).containsOnlyElementsOf(zipsBefore);
  }

  @Test
  public void c_versionCheckReadsTheStandInsStableVersionAndForgetsItWhenUnavailable() throws Exception {
    File versionFile = new File(TestServer.VENDOR.folder(), "license-server-stable-version.txt");
    // The leading space and trailing newline are there on purpose. The expected "99.1.0" shows the
    // checker trims them.
    Files.write(versionFile.toPath(), " 99.1.0\n".getBytes(UTF_8));
    try {
      // Runs the job at once and waits up to 30 s. get() rethrows any failure of the job. The file
      // is deleted in finally so a failed run does not leave it for the next step.
      scheduler.schedule(versionChecker, 0, TimeUnit.MILLISECONDS).get(30, TimeUnit.SECONDS);
    } finally {
      Files.delete(versionFile.toPath());
    }
    mvc.perform(get("/api/state/latest-version").with(as(activateWithAdmin())))
        .andExpect(jsonPath("$.version").value("99.1.0")).andExpect(jsonPath("$.updateAvailable").value(true));

    // The file is gone now, so the stored version is cleared to "" and no update is offered.
    scheduler.schedule(versionChecker, 0, TimeUnit.MILLISECONDS).get(30, TimeUnit.SECONDS);
    mvc.perform(get("/api/state/latest-version").with(as(activateWithAdmin())))
        .andExpect(jsonPath("$.version").value("")).andExpect(jsonPath("$.updateAvailable").value(false));
  }

  private static Map<String, String> unzip(File zip) throws Exception {
    Map<String, String> entries = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        // IOUtils.toString reads only up to the end of the current entry.
        entries.put(entry.getName(), IOUtils.toString(in, UTF_8));
      }
    }
    return entries;
  }
}
