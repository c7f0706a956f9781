/*
 * Resets a user's password from an interactive console session against the embedded license
 * database. run refuses any arguments, then execute builds an instance, calls initialize before
 * promptAndReset, and closes the database in a finally block. promptAndReset keeps asking for an
 * email until one matches a user whose domain_id is null, then reads a password of at least ten
 * characters, hashes it and updates that user's row. End of input at either prompt returns without
 * any change. Each message printed through printLine also goes to the debug log.
 */
package ls;

import java.io.Closeable;
import java.io.Console;
import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import ls.service.EmbeddedLicenseDb;
import ls.support.AdminOnly;
import ls.util.PasswordHasher;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@AdminOnly
@SuppressWarnings({"unused", "ConstantConditions"})
public class PasswordResetter implements Closeable
{
  private final static Logger LOG = LoggerFactory.getLogger(PasswordResetter.class);

  // System.console() is null when the JVM has no interactive console, for example when input is
  // redirected; initialize checks this before any prompt dereferences it.
  private final Console console = System.console();
  private final EmbeddedLicenseDb database = new EmbeddedLicenseDb();

  /**
   * Asks for a user's email and a new password on the console and stores the hashed password.
   * Any argument only prints the usage.
   */
  @SneakyThrows
  public static void run(String[] args)
  {
    // Any non-empty argument array only prints the usage text and returns before the database is
    // opened.
    if (args.length != 0)
    {
      printBlankLine();
      printLine("Usage: reset-password.[sh|cmd]");
      printLine("Without any arguments - all info will be asked interactively.");
      printBlankLine();
      return;
    }

    printLine("Running password resetter in " + new File(".").getAbsoluteFile().getCanonicalPath());
    try
    {
      PasswordResetter.execute();
    }
    catch (Exception e)
    {
      // Logs the message with its stack trace, then rethrows; SneakyThrows lets the checked
      // exception leave without a throws clause.
      LOG.warn("{}", e.getMessage(), e);
      throw e;
    }
  }

  private static void execute()
  {
    PasswordResetter resetter = new PasswordResetter();
    try
    {
      resetter.initialize();
      resetter.promptAndReset();
    }
    finally
    {
      // Runs when initialize or the prompts throw, so the database is released; it does not run
      // after the System.exit in initialize, which stops the JVM.
      resetter.close();
    }
  }

  private PasswordResetter()
  {
  }

  private void initialize()
  {
    if (console == null)
    {
      printLine("Console not found available via call to System.console(). Are you executing in real console environment?");
      System.exit(1);
    }

    database.verifyDatabaseExists();
  }

  private void promptAndReset()
  {
    printBlankLine();
    printLine("Using database URL '" + getDatabaseUrl() + "'");
    printBlankLine();

    String email = askEmail();
    if (email == null)
    {
      return;
    }

    printBlankLine();
    printLine("Email found, insert new password:");

    String password = readPassword();
    if (password == null)
    {
      return;
    }

    updatePassword(email, password);
  }

  private String getDatabaseUrl()
  {
    return database.getDatabasePath();
  }

  @Nullable
  private String askEmail()
  {
    return readEmail();
  }

  @Nullable
  private String readEmail()
  {
    String email;
    while (true)
    {
      printBlankLine();
      printLine("Insert user email address or \"list\" for a list of users");

      email = console.readLine();

      // readLine returns null at end of input, which ends the loop and makes promptAndReset return
      // with nothing updated.
      if (email == null)
      {
        return null;
      }

      // Only the exact lower-case word "list" shows the users; the loop then asks again instead of
      // checking an email.
      if ("list".equals(email))
      {
        listUsers();
        continue;
      }

      if (emailExists(email))
      {
        break;
      }

      printBlankLine();
      printLine("No user with email '" + email + "' found from database!");
      printBlankLine();
    }
    return email;
  }

  @Nullable
  private String readPassword()
  {
    while (true)
    {
      char[] chars = console.readPassword();

      if (chars == null)
      {
        return null;
      }

      // Example: a 9-character entry prints the hint and reads again, while a 10-character entry
      // is returned.
      if (chars.length >= 10)
      {
        return new String(chars);
      }

      printLine("Please choose a password with at least 10 characters:");
    }
  }

  private void listUsers()
  {
    // The role name is aliased to "role" because EmailRoleRowMapper reads that label; like the
    // lookup and the update, only users with a null domain_id are included.
    List<Pair<String, String>> users = database.createJdbcTemplate().query(
      " SELECT u.email, r.name role"
        + "   FROM license_server_user u"
        + "   JOIN role r ON r.id = u.role_id"
        + " WHERE u.domain_id IS NULL ORDER BY u.email ",
      EmptySqlParameterSource.INSTANCE,
      new EmailRoleRowMapper(this));

    printBlankLine();
    printLine("List of users in the system:");
    for (Pair<String, String> userWithRole : users)
    {
      printLine(String.format("email: %s, role: %s", userWithRole.getLeft(), userWithRole.getRight()));
    }
  }

  private boolean emailExists(String email)
  {
    Integer count = database.createJdbcTemplate().queryForObject(
      "SELECT count(*) FROM license_server_user WHERE email=:email AND domain_id IS NULL",
      new MapSqlParameterSource("email", email),
      Integer.class);

    // count(*) always yields one row, so count is never null here, and any value above zero counts
    // as found.
    return count != 0;
  }

  private void updatePassword(String email, String password)
  {
    printLine("Going to reset password ..");

    // Only the hash is written to the database, never the plain password.
    String hashedPassword = PasswordHasher.hashPassword(password);

    int updateCount = database.createJdbcTemplate().update(
      "UPDATE license_server_user SET password = :password WHERE email = :email AND domain_id IS NULL ",
      new MapSqlParameterSource()
        .addValue("password", hashedPassword)
        .addValue("email", email));

    // One row is the expected result; zero means no matching row remained at update time, and more
    // than one means several domain-less users share the email.
    if (updateCount == 1)
    {
      printBlankLine();
      printLine("Password was successfully updated!");
    }
    else
    {
      printLine("Seems like there was something wrong.. number of rows updated = " + updateCount);
    }
  }

  @Override
  public void close()
  {
    database.close();
  }

  private static void printBlankLine()
  {
    System.out.println();
  }

  private static void printLine(String s)
  {
    System.out.println(s);
    LOG.debug(s);
  }

}
