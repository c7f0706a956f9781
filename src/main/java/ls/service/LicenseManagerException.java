/*
 * Unchecked error that keeps the non-success license manager status code in its public field.
 */
package ls.service;

public class LicenseManagerException extends RuntimeException {
    public final String status;

    LicenseManagerException(String status) {
        super(String.format("Invalid LM status code: '%s'", status));
        this.status = status;
    }
}
