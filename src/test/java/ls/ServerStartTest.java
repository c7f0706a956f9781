package ls;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import ls.jobs.LeaseExpiratorJob;
import ls.jobs.LicenseInvalidatorJob;
import ls.service.GlobalScheduler;
import ls.support.VersionInfo;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.mock.mockito.SpyBean;

public class ServerStartTest extends ApplicationTest
{
  @SpyBean
  private GlobalScheduler scheduler;

  @Autowired
  private LicenseInvalidatorJob licenseInvalidatorJob;

  @Autowired
  private LeaseExpiratorJob leaseExpiratorJob;

  @LocalServerPort
  private int port;

  @Test
  public void startsOnEmptyDataDirAndAnswers() throws Exception
  {
    assertThat(new File(dataDir, "db/ls-db.h2.db")).exists();
    mvc.perform(get("/version")).andExpect(status().isOk()).andExpect(content().string(VersionInfo.getVersion()));
    mvc.perform(get("/")).andExpect(redirectedUrl("/activation/"));
    verify(scheduler, timeout(10000)).scheduleWithFixedDelay(same(licenseInvalidatorJob), anyLong(), anyLong(), any());
    verify(scheduler, timeout(10000)).scheduleWithFixedDelay(same(leaseExpiratorJob), anyLong(), anyLong(), any());
    assertThat(statusLauncherOutput()).contains("License Server is up and running.");
  }

  /** What the status launcher prints, asking the port this server listens on. */
  private String statusLauncherOutput()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    System.setProperty("http.port", String.valueOf(port));
    try
    {
      SpringBootMain.main(new String[] { "com.talnolio.ls.Status" });
    }
    finally
    {
      System.setOut(out);
      System.setProperty("http.port", "0");
    }
    return printed.toString();
  }
}
