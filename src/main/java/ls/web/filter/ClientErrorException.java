/*
 * Unchecked exception carrying only a message; GlobalExceptionHandler renders it as an error
 * response.
 */
package ls.web.filter;

public class ClientErrorException extends RuntimeException {
    public ClientErrorException(String message) {
        super(message);
    }
}
