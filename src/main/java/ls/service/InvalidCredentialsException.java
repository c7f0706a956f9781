/*
 * Represents the license manager status INVALID_CREDENTIALS as its own exception type.
 */
package ls.service;

public class InvalidCredentialsException extends LicenseManagerException {
    private static final String INVALID_CREDENTIALS_STATUS = "INVALID_CREDENTIALS";

    public InvalidCredentialsException() {
        super(INVALID_CREDENTIALS_STATUS);
    }
}
