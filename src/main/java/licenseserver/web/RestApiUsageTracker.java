/*
 * Stores the time and path of the latest REST call as two settings, for use by controllers that
 * extend this class.
 */
package licenseserver.web;

import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage.Key;

abstract class RestApiUsageTracker {

    static void recordUsage(String path, SystemSettingsRepository settings) {
        settings.putLong(Key.REST_API_LAST_USED_TIME, System.currentTimeMillis());
        settings.putValue(Key.REST_API_LAST_USED_CMD, path);
    }

}
