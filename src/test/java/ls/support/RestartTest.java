package ls.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.Startup;
import ls.TestServer;
import ls.repository.model.LicenseServerUser;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Two starts of the application on one data directory: what the first stores, the second finds, and the
 * second start's migrator applies nothing; a database under the old file name is converted at the second start.
 */
public class RestartTest
{
  @Test
  public void secondStartKeepsTheActivationAndAppliesNoMigration() throws Exception
  {
    TestServer.newDataDir();
    ActivationData activated;
    List<Map<String, Object>> changeLog;
    try (ConfigurableApplicationContext first = start())
    {
      ActivationManager activation = first.getBean(ActivationManager.class);
      assertThat(activation.isActivated()).isFalse();
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
      try
      {
        activation.activate("Ada", "Admin", "admin@example.com", "Example Ltd");
      }
      finally
      {
        RequestContextHolder.resetRequestAttributes();
      }
      assertThat(activation.isActivated()).isTrue();
      assertThat(activation.isReady()).isFalse();

      LicenseServerUserRepository users = first.getBean(LicenseServerUserRepository.class);
      LicenseServerUser admin = new LicenseServerUser("admin@example.com", users.generateToken());
      admin.setRole(first.getBean(RoleRepository.class).findAdministrator());
      users.saveUser(admin);
      assertThat(activation.isReady()).isTrue();

      activated = activation.getActivationData();
      changeLog = changeLog(first);
      assertThat(changeLog).isNotEmpty();
    }

    try (ConfigurableApplicationContext second = start())
    {
      ActivationManager activation = second.getBean(ActivationManager.class);
      assertThat(activation.isReady()).isTrue();
      assertThat(activation.getActivationData()).isEqualToComparingFieldByField(activated);
      assertThat(activated.getActivationId()).isNotNull();
      assertThat(changeLog(second)).isEqualTo(changeLog);
    }
  }

  @Test
  public void oldDatabaseFileIsConvertedAtStart()
  {
    File db = new File(TestServer.newDataDir(), "db");
    String guid;
    try (ConfigurableApplicationContext first = start())
    {
      guid = first.getBean(SystemSettingsRepository.class).getOrCreateGuid();
    }
    // the file name that License Server versions before the current database used
    assertThat(new File(db, "ls-db.h2.db").renameTo(new File(db, "db.h2.db"))).isTrue();

    try (ConfigurableApplicationContext second = start())
    {
      assertThat(second.getBean(SystemSettingsRepository.class).getOrCreateGuid()).isEqualTo(guid);
    }
    assertThat(new File(db, "db.h2.db")).doesNotExist();
    assertThat(new File(db, "ls-db.h2.db")).isFile();
  }

  private static ConfigurableApplicationContext start()
  {
    return new SpringApplicationBuilder(Startup.class).run();
  }

  private static List<Map<String, Object>> changeLog(ConfigurableApplicationContext context)
  {
    return new JdbcTemplate(context.getBean(DataSource.class)).queryForList(
      "SELECT id, md5sum, dateexecuted, orderexecuted, exectype FROM databasechangelog ORDER BY orderexecuted, id");
  }
}
