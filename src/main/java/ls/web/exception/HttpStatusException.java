package ls.web.exception;

import org.springframework.http.HttpStatus;

/**
 * Answers the request with the given status and the message as text ({@code GlobalExceptionHandler}).
 */
public class HttpStatusException extends RuntimeException {

    private final HttpStatus status;

    public HttpStatusException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
