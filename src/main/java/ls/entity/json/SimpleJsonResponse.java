/*
 * Plain status reply: a status code with an optional short msg and an optional longer
 * statusMessage, on top of the server info from the base class.
 */
package ls.entity.json;

import licenseserver.repository.SystemSettingsRepository;

public class SimpleJsonResponse extends BaseJsonResponse {

    public final String statusCode;
    public final String msg;
    public final String statusMessage;


    SimpleJsonResponse(String statusCode, SystemSettingsRepository systemSettingsRepository) {
        this(statusCode, null, null, systemSettingsRepository);
    }

    SimpleJsonResponse(String statusCode, String msg, String statusMessage, SystemSettingsRepository systemSettingsRepository) {
        super(systemSettingsRepository);
        this.statusCode = statusCode;
        this.msg = msg;
        this.statusMessage = statusMessage;
    }

    @Override
    public String toString() {
        // Joins the present parts with " - ", giving e.g. "code - msg - statusMessage"; a null
        // statusCode makes the StringBuilder constructor throw NullPointerException.
        StringBuilder builder = new StringBuilder(this.statusCode);
        if (this.msg != null) {
            builder.append(" - ").append(this.msg);
        }
        if (this.statusMessage != null) {
            builder.append(" - ").append(this.statusMessage);
        }
        return builder.toString();
    }
}
