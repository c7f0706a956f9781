/*
 * Unchecked exception with a message, constructible only within this package.
 */
package ls.service;

public class LicenseServiceException extends RuntimeException {
    LicenseServiceException(String message) {
        super(message);
    }

}
