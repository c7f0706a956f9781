package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.TestServer;
import ls.entity.DatabaseBackupResultDto;
import ls.repository.model.InternalStorage;
import ls.repository.model.LicenseServerUser;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Database backup and signed export, the ZTLM connection, and the support ticket, against the vendor stand-in.
 */
public class BackupSupportZtlmTest extends ApplicationTest
{
  /**
   * Repository holding stored settings such as the last REST command, the export flag, the GUID
   * and the support send count.
   */
  @Autowired
  private SystemSettingsRepository internalStorage;

  private LicenseServerUser admin;

  @Before
  public void ready() throws Exception
  {
    // Each test gets an activated administrator and makes every console and API call as that user.
    admin = activateWithAdmin();
  }

  @Test
  public void backupIsWrittenToTheBackupFolderAndDownloads() throws Exception
  {
    mvc.perform(get("/settings/database").with(as(admin))).andExpect(view().name("settings/databaseBackup"));
    // The backup page answers with a view, so the result is read from the model under
    // "backupResult", not from the response body.
    DatabaseBackupResultDto result = (DatabaseBackupResultDto) mvc.perform(post("/settings/database-backup").with(as(admin)).with(csrf()))
        .andReturn().getModelAndView().getModel().get("backupResult");
    assertThat(result.result).isTrue();
    // The expected folder is made canonical, so the returned path must be canonical too, not just
    // point to the same folder.
    assertThat(result.backupFilePath.getParentFile()).isEqualTo(new File(dataDir, "backup").getCanonicalFile());
    // The backup zip must hold the H2 database under the entry name ls-db.h2.db.
    assertThat(ZipUtil.containsEntry(result.backupFilePath, "ls-db.h2.db")).isTrue();
    // Downloading by bare file name serves exactly the bytes that were written to disk.
    mvc.perform(get("/settings/database/file/" + result.backupFilePath.getName()).with(as(admin)))
        .andExpect(status().isOk()).andExpect(content().bytes(Files.readAllBytes(result.backupFilePath.toPath())));

    // The REST API authenticates by the user's token as a query parameter, with no session and no
    // CSRF token.
    mvc.perform(get("/api/admin/backup-database").param("token", admin.getToken()))
        .andExpect(jsonPath("$.result").value(true)).andExpect(jsonPath("$.backupFilePath").value(containsString(new File(dataDir, "backup").getName())));
    mvc.perform(get("/api/admin/backup-database").param("token", "no such key")).andExpect(status().isUnauthorized());
    // The last-used command is stored as the request path alone, without the query string that
    // carries the token.
    assertThat(internalStorage.getString(InternalStorage.Key.REST_API_LAST_USED_CMD)).isEqualTo("/api/admin/backup-database");
  }

  @Test
  public void exportDownloadsTheSignedJson() throws Exception
  {
    // Export is a POST with CSRF and comes back as an attachment named zt-ls-export.zip.
    byte[] zip = mvc.perform(post("/settings/database-export").with(as(admin)).with(csrf()))
        .andExpect(header().string("Content-Disposition", containsString("zt-ls-export.zip")))
        .andReturn().getResponse().getContentAsByteArray();

    // The zip holds the JSON export and, in a separate entry, its signature.
    String json = new String(ZipUtil.unpackEntry(new ByteArrayInputStream(zip), "ls-export.json"), StandardCharsets.UTF_8);
    assertThat(json).startsWith("{").contains("admin@example.com");
    assertThat(ZipUtil.unpackEntry(new ByteArrayInputStream(zip), "ls-export.sig")).isNotEmpty();
    // Exporting also records in settings that an export exists.
    assertThat(internalStorage.hasDatabaseExport()).isTrue();
  }

  @Test
  public void ztlmTokenStatisticsAndProxy() throws Exception
  {
    mvc.perform(get("/cls-connection").with(as(admin))).andExpect(view().name("cls_connection/clsConnectionIndex"));
    // The token is set, read back, deleted, then read as null; each step depends on the one
    // before.
    mvc.perform(post("/api/cls/token").contentType(MediaType.APPLICATION_JSON).content("{\"token\":\"ztlm-token\"}").with(as(admin)).with(csrf()))
        .andExpect(status().isOk());
    mvc.perform(get("/api/cls/token").with(as(admin))).andExpect(jsonPath("$.token").value("ztlm-token"));
    mvc.perform(delete("/api/cls/token").with(as(admin)).with(csrf())).andExpect(status().isOk());
    mvc.perform(get("/api/cls/token").with(as(admin))).andExpect(jsonPath("$.token").value(nullValue()));

    // Sending starts on, and its payload carries the same GUID the settings hold. A bodyless POST
    // turns it off.
    mvc.perform(get("/api/cls/statistics").with(as(admin))).andExpect(jsonPath("$.send").value(true))
        .andExpect(jsonPath("$.statistics.guid").value(internalStorage.getOrCreateGuid()));
    mvc.perform(post("/api/cls/statistics").with(as(admin)).with(csrf())).andExpect(status().isOk());
    mvc.perform(get("/api/cls/statistics").with(as(admin))).andExpect(jsonPath("$.send").value(false));

    // The proxy maps /api/cls/proxy/teams/list to /api/teams/list. With the token deleted above,
    // the call is refused with 401, and the query string is left out of the message.
    mvc.perform(get("/api/cls/proxy/teams/list").param("page", "1").with(as(admin)))
        .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value("Not authorized for GET /api/teams/list"));
  }

  @Test
  public void supportListsLogsAndSendsTheBundleToTheVendor() throws Exception
  {
    File logs = new File(dataDir, "logs");
    logs.mkdirs();
    // The file goes straight into dataDir/logs, the folder the support page lists.
    Files.write(new File(logs, "support-test.log").toPath(), "a line of the log".getBytes(StandardCharsets.UTF_8));

    // Listed entries are absolute File objects, so the expected one must be absolute as well.
    mvc.perform(get("/support").with(as(admin))).andExpect(model().attribute("files", hasItem(new File(logs, "support-test.log").getAbsoluteFile())));
    mvc.perform(get("/support/file/support-test.log").with(as(admin))).andExpect(content().string("a line of the log"));
    // With download=true the selected logs come back as a zip instead of a ticket being sent.
    // Files are chosen by bare name.
    byte[] zip = mvc.perform(post("/support").param("download", "true").param("files", "support-test.log").param("message", "Help").with(as(admin)).with(csrf()))
        .andExpect(header().string("Content-Disposition", containsString("examplesoft-ls-logs.zip"))).andReturn().getResponse().getContentAsByteArray();
    assertThat(ZipUtil.unpackEntry(new ByteArrayInputStream(zip), "support-test.log")).isNotNull();

    // Without download, an empty email fails validation with 400 and a field error on
    // ticket.email.
    mvc.perform(post("/support").param("email", "").param("message", "Help").with(as(admin)).with(csrf()))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("ticket", "email"));
    // Neither the download nor the rejected ticket counts as a support send.
    assertThat(internalStorage.getTotalSupportSendCount()).isZero();
  }
}
