/*
 * Base for JSON replies: every subclass carries the server version, protocol compatibility
 * version, server GUID and a fixed group type, all set at construction.
 */
package ls.entity.json;

import licenseserver.repository.SystemSettingsRepository;
import ls.support.VersionInfo;

public abstract class BaseJsonResponse implements JSONStatuses {

    public final String serverVersion;
    public final String serverProtocolVersion;
    public final String serverGuid;
    public final String groupType;

    public BaseJsonResponse(SystemSettingsRepository systemSettingsRepository) {
        this.serverVersion = VersionInfo.getVersion();
        this.serverProtocolVersion = VersionInfo.getCompatibilityVersion();
        // The repository is queried again on every construction of a response.
        this.serverGuid = systemSettingsRepository.getOrCreateGuid();
        this.groupType = "managed";
    }
}
