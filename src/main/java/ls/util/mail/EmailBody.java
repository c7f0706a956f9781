/*
 * Holds a message body and an optional footer and renders them as one plain-text string, with the
 * footer on its own line and a trailing blank line.
 */
package ls.util.mail;

class EmailBody {

  private final String body;
  private final String footer;

  EmailBody(String emailBody, String emailFooter) {
    this.body = emailBody;
    this.footer = emailFooter;
  }

  final String render() {
    StringBuilder builder = new StringBuilder(body);
    if (footer != null) {
      builder.append('\n').append(footer);
    }
    builder.append("\n\n");
    return builder.toString();
  }
}
