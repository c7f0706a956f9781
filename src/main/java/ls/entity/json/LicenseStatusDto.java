/*
 * Reply to a license status query: always success status, plus the company name read from the
 * activation manager's current activation data at construction.
 */
package ls.entity.json;

import licenseserver.repository.SystemSettingsRepository;
import ls.support.ActivationManager;

public class LicenseStatusDto extends BaseJsonResponse {

    public final String statusCode;
    public final String company;

    public LicenseStatusDto(ActivationManager activationManager, SystemSettingsRepository systemSettingsRepository) {
        super(systemSettingsRepository);
        statusCode = STATUS_CODE_SUCCESS;
        company = activationManager.getActivationData().getCompany();
    }

}
