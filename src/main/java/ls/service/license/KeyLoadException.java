package ls.service.license;

/**
 * A license or the key to check it could not be loaded.
 */
public class KeyLoadException extends RuntimeException {

    public KeyLoadException(String message) {
        super(message);
    }

    public KeyLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
