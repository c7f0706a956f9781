/*
 * Outcome of a database backup: success carries the backup file and failure carries null, so check
 * result before reading backupFilePath.
 */
package ls.entity;

import java.io.File;

public class DatabaseBackupResultDto {
    public final boolean result;
    public final File backupFilePath;

    private DatabaseBackupResultDto(boolean result, File backupFilePath) {
        this.result = result;
        this.backupFilePath = backupFilePath;
    }

    public static DatabaseBackupResultDto createForSuccess(File backupFilePath) {
        return new DatabaseBackupResultDto(true, backupFilePath);
    }

    public static DatabaseBackupResultDto createForFailure() {
        return new DatabaseBackupResultDto(false, null);
    }
}
