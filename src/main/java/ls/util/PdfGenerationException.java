/*
 * Unchecked exception for errors while building the PDF report.
 */
package ls.util;

public class PdfGenerationException extends RuntimeException {

  PdfGenerationException(String message) {
    super(message);
  }

  PdfGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}
