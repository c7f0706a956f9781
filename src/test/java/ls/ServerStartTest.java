package ls;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import ls.support.VersionInfo;

import org.junit.Test;
import org.springframework.boot.context.embedded.LocalServerPort;

public class ServerStartTest extends ApplicationTest
{
  @LocalServerPort
  private int port;

  @Test
  public void startsOnEmptyDataDirAndAnswers() throws Exception
  {
    // The server creates its H2 file as soon as it starts on an empty data directory.
    assertThat(new File(dataDir, "db/ls-db.h2.db")).exists();
    mvc.perform(get("/version")).andExpect(status().isOk()).andExpect(content().string(VersionInfo.getVersion()));
    // An unactivated server sends every page to the activation page.
    mvc.perform(get("/")).andExpect(redirectedUrl("/activation/"));
    assertThat(statusLauncherOutput()).contains("License Server is up and running.");
  }

  /** What the status launcher prints, asking the port this server listens on. */
  private String statusLauncherOutput()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    // The real random port, as the status launcher otherwise reads 0. It is put back to "0"
    // afterwards, as TestServer set it.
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
