package ls;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;

import ls.support.VersionInfo;

import org.junit.Test;

public class ServerStartTest extends ApplicationTest
{
  @Test
  public void startsOnEmptyDataDirAndAnswers() throws Exception
  {
    assertThat(new File(dataDir, "db/ls-db.h2.db")).exists();
    mvc.perform(get("/version")).andExpect(status().isOk()).andExpect(content().string(VersionInfo.getVersion()));
    mvc.perform(get("/")).andExpect(redirectedUrl("/activation/"));
  }
}
