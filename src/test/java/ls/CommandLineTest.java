package ls;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import ls.repository.model.LicenseServerUser;
import ls.util.PasswordHasher;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The stop command and the reset-password console. Each works with a JVM of its own: the server that the
 * stop command ends exits its JVM, and the console reads from a terminal.
 */
public class CommandLineTest
{
  /** What TestServer sets for the application, handed on to each JVM started here. */
  private static final String[] PASSED_ON = { "rebel.ls.ignoreDuplicate", "update-site-host", "configurable-host",
    "api-host", "headless-host", "ztlm-host", "support-bucket", "octopush-url", "support-client-id",
    "support-client-secret", "rebel.ls.dataDir", "rebel.ls.logDir" };

  /**
   * Runs in a JVM of its own because the stop command makes the server exit its JVM.
   */
  @Test
  public void stopCommandEndsTheServerJvmAndItsPidFile() throws Exception
  {
    // Also loads TestServer, so its properties are set before jvm() reads them for PASSED_ON.
    File dataDir = TestServer.newDataDir();
    File pidFile = new File(dataDir, "RUNNING_PID");
    int port = ApplicationTest.freePort();
    Process server = jvm(dataDir, false, "-Dhttp.port=" + port, "ls.SpringBootMain");
    try
    {
      // Waits until the server listens; a stop request sent earlier would find no server.
      awaitOutput(server, dataDir, "Listening for HTTP on");
      assertThat(pidFile).exists();

      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      // Shutdown runs in this JVM and finds the server through these two properties.
      System.setProperty("http.port", String.valueOf(port));
      System.setProperty("pidfile.path", pidFile.getPath());
      try
      {
        SpringBootMain.main(new String[] { "com.talnolio.ls.Shutdown" });
      }
      finally
      {
        System.setOut(out);
        // Put back to "0" as TestServer set it, not cleared, so later starts in this JVM still get
        // a random port.
        System.setProperty("http.port", "0");
        System.clearProperty("pidfile.path");
      }

      assertThat(printed.toString()).contains("Shutdown request completed", "Server shut down");
      // Checked first; exitValue() would throw on a process that has not exited.
      assertThat(server.waitFor(30, TimeUnit.SECONDS)).isTrue();
      assertThat(server.exitValue()).isZero();
      assertThat(pidFile).doesNotExist();
    }
    finally
    {
      // Does nothing if the server has already exited, but keeps a failed test from leaving it
      // running.
      server.destroyForcibly();
    }
  }

  @Test
  public void resetPasswordConsoleListsTheUsersAndStoresTheNewPassword() throws Exception
  {
    File dataDir = TestServer.newDataDir();
    // Closed before the resetter starts, so only one process has the database file open.
    try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Startup.class).run())
    {
      LicenseServerUserRepository users = context.getBean(LicenseServerUserRepository.class);
      LicenseServerUser admin = new LicenseServerUser("admin@example.com", users.generateToken());
      admin.setRole(context.getBean(RoleRepository.class).findAdministrator());
      admin.setPassword("old-secret-42");
      users.saveUser(admin);
    }

    // as its launcher does: the resetter takes any argument, the class name too, as a request for its usage
    Process resetter = jvm(dataDir, true, "-Drebel.ls.mainClass=com.talnolio.ls.service.PasswordResetter", "ls.SpringBootMain");
    try
    {
      PrintStream keyboard = new PrintStream(resetter.getOutputStream(), true);
      awaitOutput(resetter, dataDir, "Insert user email address");
      keyboard.println("list");
      // Output is searched from its start each time, so the bare prompt would match the first
      // prompt again. Tying the prompt to the listed user makes this wait for the prompt that
      // follows the list.
      awaitOutput(resetter, dataDir, "email: admin@example.com, role: Administrator\\s+Insert user email address");
      keyboard.println("admin@example.com");
      awaitOutput(resetter, dataDir, "Email found, insert new password:");
      keyboard.println("new-secret-42");
      awaitOutput(resetter, dataDir, "Password was successfully updated!");
      assertThat(resetter.waitFor(30, TimeUnit.SECONDS)).isTrue();
    }
    finally
    {
      resetter.destroyForcibly();
    }

    // MV_STORE=FALSE opens the ls-db.h2.db file the server writes. IFEXISTS=TRUE fails rather than
    // creating an empty database at a wrong path.
    String url = "jdbc:h2:file:" + dataDir + "/db/ls-db;MV_STORE=FALSE;IFEXISTS=TRUE";
    try (Connection db = DriverManager.getConnection(url, "sa", "");
      ResultSet user = db.createStatement()
        .executeQuery("SELECT password FROM license_server_user WHERE email = 'admin@example.com'"))
    {
      assertThat(user.next()).isTrue();
      // The password is stored hashed, so it is checked with verifyPassword rather than compared
      // as text.
      assertThat(PasswordHasher.verifyPassword("new-secret-42".toCharArray(), user.getString(1))).as("new password").isTrue();
    }
  }

  /**
   * Starts a JVM on the test classpath in dir, with the README's flags and TestServer's properties, its output
   * in dir/output.txt; on a pseudo-terminal of its own (util-linux {@code script}) if asked.
   */
  private static Process jvm(File dir, boolean onTerminal, String... args) throws IOException
  {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
      "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED"));
    for (String key : PASSED_ON)
    {
      // A property that is not set is passed as the literal text "null".
      command.add("-D" + key + "=" + System.getProperty(key));
    }
    command.addAll(Arrays.asList(args));
    if (onTerminal)
    {
      // Each argument is single-quoted and each ' inside it becomes '\'', so the shell that script
      // starts passes it on unchanged.
      String line = command.stream().map(arg -> "'" + arg.replace("'", "'\\''") + "'").collect(Collectors.joining(" "));
      // -q keeps script's own messages out of the output, -e returns the child's exit code, and
      // /dev/null takes the typescript.
      command = Arrays.asList("script", "-qec", line, "/dev/null");
    }
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
      .redirectOutput(new File(dir, "output.txt"));
    // The classpath goes in through the environment, not on the command line.
    builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    return builder.start();
  }

  /** Waits up to 90 seconds for the output of the JVM started in dir to match regex. */
  private static void awaitOutput(Process process, File dir, String regex) throws Exception
  {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
    while (true)
    {
      // Read before the output, so a match written just before the process exits is still found in
      // this pass.
      boolean alive = process.isAlive();
      String output = new String(Files.readAllBytes(new File(dir, "output.txt").toPath()), StandardCharsets.UTF_8);
      // Finds a match anywhere in the whole file, including text from earlier steps.
      if (Pattern.compile(regex).matcher(output).find())
      {
        return;
      }
      assertThat(alive && System.nanoTime() < deadline).as("waiting for %s in:%n%s", regex, output).isTrue();
      Thread.sleep(100);
    }
  }
}
