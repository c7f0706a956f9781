/*
 * Pairs each CSV export kind with the storage key that holds its download count and with a metrics
 * key; SystemSettingsRepository reads and increments the count through the storage key.
 */
package licenseserver.repository;

import ls.repository.model.InternalStorage;

public enum CsvDownloadCounter {
    TEAMS(InternalStorage.Key.CSV_DOWNLOAD_COUNT_TEAMS, "Teams"),
    USERS(InternalStorage.Key.CSV_DOWNLOAD_COUNT_USERS, "Users"),
    SEATS_IN_USE(InternalStorage.Key.CSV_DOWNLOAD_COUNT_SEATS_IN_USE, "Seats-In-Use"),
    TIME_SAVED(InternalStorage.Key.CSV_DOWNLOAD_COUNT_TIME_SAVED, "Time-Saved"),
    TIME_SAVED_PER_DEV(InternalStorage.Key.CSV_DOWNLOAD_COUNT_TIME_SAVED_PER_DEV, "Time-Saved-Per-Dev");

    /**
     * Package-private so SystemSettingsRepository, in the same package, can read it directly.
     */
    final InternalStorage.Key databaseKey;
    private final String metricsKey;

    CsvDownloadCounter(InternalStorage.Key databaseKey, String metricsCode) {
        this.databaseKey = databaseKey;
        // For example "Time-Saved" becomes "CSV.Time-Saved.Count".
        this.metricsKey = String.format("CSV.%s.Count", metricsCode);
    }

    public String getMetricsKey() {
        return metricsKey;
    }
}
