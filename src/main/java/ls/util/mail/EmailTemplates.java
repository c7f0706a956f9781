/*
 * Collects the plain-text mail bodies as String.format patterns, so each constant's placeholders
 * must be matched in order by the caller's arguments. A %s slot takes any value, while a %d slot
 * needs an integer argument or formatting throws. Passing too few arguments throws, and extra
 * arguments are ignored. Several constants are fragments rather than whole messages: the three
 * quickstart lines and the buy URL are inserted into other templates, and an empty string may
 * stand in for them.
 */
package ls.util.mail;

/**
 * Templates for emails
 */
public interface EmailTemplates {

  /**
   * Takes five values in order: three quickstart lines, each either its full text or an empty
   * string, then the team URL, then the administrator contact. The three quickstart slots share
   * one line, so disabled products leave only spaces behind.
   */
  String INVITE_TEMPLATE =
      "Hi! \n\n" +
      "You have been invited to use Examplesoft products. \n\n %s %s %s " +
      "Activate with your email address and this team URL:\n %s \n\n" +
      "Our support team is happy to help you in case of issues. Drop us a letter at support@examplesoft.example. \n\n" +
      "If you have any questions, please contact your License Server administrator at %s . \n\n" +
      "Kind regards, \n" +
      "ES License Server";

  /**
   * Each quickstart fragment ends with a newline, so every enabled product starts its own line
   * inside the invite.
   */
  String JREBEL_QUICKSTART_TEXT =
      "To get started with JRebel, check out https://examplesoft.example/software/jrebel/quickstart/. \n";

  String XREBEL_QUICKSTART_TEXT =
      "To get started with XRebel, check out https://examplesoft.example/software/xrebel/quick-start/. \n";

  String ANDROID_QUICKSTART_TEXT =
      "To get started with JRebel for Android, check out https://examplesoft.example/software/jrebel-for-android/quick-start/. \n";

  /**
   * Arguments are the product description, the seat pool name and the already formatted expiration
   * date.
   */
  String EXPIRATION_TEMPLATE =
      "Hi! \n\n" +
      "Please note that the %s for %s will expire on %s. \n\n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  /**
   * The surrounding spaces separate the URL from the preceding word and from the line break that
   * follows it. The single slot takes the product's URL name.
   */
  String BUY_URL_TEMPLATE = " https://examplesoft.example/software/%s/buy ";

  /**
   * Takes the pool description, then a buy URL that may be an empty string.
   */
  String SEATS_EXHAUSTED_TEMPLATE =
      "Dear License Server administrator! \n\n" +
      "Examplesoft License Server has run out of %s seats. " +
      "Any new users will not be able to acquire a seat. \n" +
      "Please review your user groups or purchase additional licenses %s\n\n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  /**
   * Takes the description, the remaining seat count as an integer, and a buy URL that may be
   * empty.
   */
  String SEATS_EXHAUSTED_SOON_TEMPLATE =
      "Dear License Server administrator! \n\n" +
      "Examplesoft License Server is about to run out of %s seats (%d left). \n" +
      "Please review your user groups or purchase additional licenses %s\n\n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  /**
   * The Android variants have no buy-URL slot, so they take one argument fewer than their general
   * counterparts.
   */
  String SEATS_EXHAUSTED_ANDROID_TEMPLATE =
      "Dear License Server administrator! \n\n" +
      "Examplesoft License Server has run out of %s seats. " +
      "Any new users will not be able to acquire a seat. \n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  String SEATS_EXHAUSTED_SOON_ANDROID_TEMPLATE =
      "Dear License Server administrator! \n\n" +
      "Examplesoft License Server is about to run out of %s seats (%d left). \n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  /**
   * The only slot takes the Java version text.
   */
  String OLD_JAVA_TEMPLATE =
      "Hello!\n\n" +
      "Your Examplesoft License Server is currently running on Java version %s. This generation of Java is declared end-of-life (EOL) by Oracle. " +
      "This means it is no longer actively supported and does not receive regular security updates. " +
      "Continued use of this Java version might leave the application open to security risks. " +
      "Future versions of the Examplesoft License Server are likely to discontinue supporting this generation of Java.\n" +
      "We recommend you upgrade the Java running Examplesoft License Server to a newer version when convenient.\n\n" +
      "With regards,\n" +
      "Your Examplesoft License Server";

  /**
   * Takes, in order, the product name, the verification link, the validity in hours as an integer,
   * and the administrator contact.
   */
  String VERIFICATION_TEMPLATE =
      "Hi! \n\n" +
      "Somebody (hopefully you) tried to activate %s with your email address using the Examplesoft License Server. " +
      "Click this link to verify it was you and proceed with the activation: %s. \n\n" +
      "This link is valid for %d hours. \n\n" +
      "This email has been delivered from a send-only address. Please do not reply to this message. " +
      "If you have any questions, please contact your License Server administrator at %s . \n\n\n" +
      "With regards, \n" +
      "Your Examplesoft License Server";

  /**
   * Takes the team name and then the account-creation link.
   */
  String TEAM_LEAD_INVITE_TEMPLATE =
      "Hello!\n\n" +
      "You have been invited to join Examplesoft License Server as a team lead for team %s.\n\n" +
      "Continue by creating your License Server account at %s. This is a unique link and should not be shared with others.\n\n" +
      "Your next step is to invite team members to use the licensed products.\n\n" +
      "Kind regards,\n" +
      "ES License Server";

  /**
   * Takes the team name and then the login link, in that order.
   */
  String TEAM_LEAD_ADDED_TEMPLATE =
      "Hello!\n\n" +
      "You have been assigned the team lead role for team %s in ES License Server. " +
      "Log in at %s to invite team members to use the licensed products.\n\n" +
      "Kind regards,\n" +
      "ES License Server";

  /**
   * The single slot takes the reset link.
   */
  String PASSWORD_RESET_TEMPLATE =
      "Hello!\n\n" +
      "Somebody (hopefully you) requested a password reset for your License Server account. " +
      "Click this link to set a new password: %s.\n\n" +
      "Kind regards,\n" +
      "ES License Server";

}
