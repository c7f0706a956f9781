/*
 * Outcome of checking a license: the two factories build either an accepted license with no
 * message or an error message with no license.
 */
package ls.entity;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.ParametersAreNullableByDefault;

import ls.repository.model.License;

@ParametersAreNonnullByDefault
public class LicenseValidationResult {

    private final License license;
    private final String errorMessage;

    @ParametersAreNullableByDefault
    private LicenseValidationResult(License license, String errorMessage) {
        this.license = license;
        this.errorMessage = errorMessage;
    }

    public static LicenseValidationResult valid(License license) {
        return new LicenseValidationResult(license, null);
    }

    public static LicenseValidationResult invalid(String errorMessage) {
        return new LicenseValidationResult(null, errorMessage);
    }

    /**
     * Validity is derived only from whether a license is held, so a result from valid(null) would
     * count as invalid and carry no message.
     */
    public boolean isValid() {
        return license != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public License getLicense() {
        return license;
    }
}
