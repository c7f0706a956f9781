/*
 * Success response that also lists which agent features this server supports, one of them read
 * from the settings manager.
 */
package ls.entity.json;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;

public class AgentApiFeaturesResponse extends SimpleJsonResponse {

    private final SettingsManager settingsManager;

    public AgentApiFeaturesResponse(SettingsManager settingsManager, SystemSettingsRepository systemSettingsRepository) {
        super(STATUS_CODE_SUCCESS, systemSettingsRepository);
        this.settingsManager = settingsManager;
    }

    /**
     * Built fresh on each call, so offline-lease follows the current forbid-offline-tokens
     * setting; the other two flags are always true.
     */
    public Map<String, Boolean> getFeatures() {
        return ImmutableMap.<String, Boolean>builder()
            .put("on-reactivate", Boolean.TRUE)
            .put("bulk-statistics", Boolean.TRUE)
            .put("offline-lease", !settingsManager.isForbidOfflineTokens())
            .build();
    }
}
