/*
 * Typed access to key-value settings kept as strings in InternalStorage rows: longs, booleans,
 * timestamps, a generated installation GUID, an encryption key, backup names and per-product
 * license markers. Reads and writes go through InternalStorageRepository, so a missing key reads
 * as a null value. Timestamps are written with the pattern yyyy-MM-dd HH:mm:ss.SSSSSSSSS and
 * parsed back with the same one. Values written as null, as in startLmMigration, count as absent
 * to every getter.
 */
package licenseserver.repository;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.entity.reporting.ReportMessage;
import ls.repository.model.InternalStorage;
import ls.repository.model.SeatPoolType;
import ls.service.license.AesCipher;
import ls.util.DateFormats;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Repository;

@Repository
public class SystemSettingsRepository {

    /**
     * Package-private so InternalStorageRepository logs through the same logger.
     */
    static final Logger logger = LoggerFactory.getLogger(SystemSettingsRepository.class);

    private final InternalStorageRepository internalStorageRepository;

    public SystemSettingsRepository(InternalStorageRepository internalStorageRepository) {
        this.internalStorageRepository = internalStorageRepository;
    }

    /**
     * Runs on each context refresh; getOrCreateGuid keeps the first stored value, so a repeat only
     * logs it.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void initializeGuid() {
        logger.info("GUID initialized with value {}", getOrCreateGuid());
    }

    @Nullable
    public String getString(@Nonnull InternalStorage.Key key) {
        return getStorage(key).getValue();
    }

    @Nullable
    public Long getLong(@Nonnull InternalStorage.Key key) {
        String stringValue = getString(key);
        // A stored value that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        return stringValue != null ? Long.parseLong(stringValue) : null;
    }

    /**
     * A missing value reads as 0.
     */
    public long getLongOrZero(@Nonnull InternalStorage.Key key) {
        Long longValue = getLong(key);
        return longValue == null ? 0 : longValue;
    }

    public boolean getBoolean(@Nonnull InternalStorage.Key key) {
        // Only the exact text TRUE counts; null, FALSE or any other spelling reads as false.
        return "TRUE".equals(getString(key));
    }

    public String getOlderBackup() {
        return getString(InternalStorage.Key.OLDER_BACKUP);
    }

    /**
     * The current newest backup must be read before it is overwritten; afterwards the previous
     * older backup is gone and only two names are kept.
     */
    public void rotateBackups(String newBackup) {
        putValue(InternalStorage.Key.OLDER_BACKUP, getString(InternalStorage.Key.NEWEST_BACKUP));
        putValue(InternalStorage.Key.NEWEST_BACKUP, newBackup);
    }

    @Nonnull
    private InternalStorage getStorage(@Nonnull InternalStorage.Key key) {
        return internalStorageRepository.getInternalStorage(key);
    }

    /**
     * A null value clears the setting while keeping its row.
     */
    public void putValue(@Nonnull InternalStorage.Key key, String value) {
        final InternalStorage internalStorage = getStorage(key);
        internalStorage.setValue(value);
        saveStorage(internalStorage);
        // the encryption key must not end up in the log
        logger.debug("Saved internalStorage, key: {}, value: {}", key,
                key == InternalStorage.Key.AES_ENCRYPTION_KEY ? "***" : value);
    }

    public void saveStorage(InternalStorage internalStorage) {
        internalStorageRepository.saveInternalStorage(internalStorage);
    }

    public void putLong(@Nonnull InternalStorage.Key key, long value) {
        putValue(key, String.valueOf(value));
    }

    public void putBoolean(@Nonnull InternalStorage.Key key, boolean value) {
        putValue(key, value ? "TRUE" : "FALSE");
    }

    /**
     * Serialises incrementLong within this instance, so two concurrent calls cannot read the same
     * value and both save the same increment.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Returns the value after incrementing, parsed from the stored string.
     */
    public long incrementLong(@Nonnull InternalStorage.Key key) {
        lock.lock();
        try {
            InternalStorage internalStorage = getStorage(key);
            internalStorage.incrementLongValue();
            saveStorage(internalStorage);
            return Long.parseLong(internalStorage.getValue());
        } finally {
            lock.unlock();
        }
    }

    /**
     * The first call stores a random UUID; later calls return that same string.
     */
    @Nonnull
    public String getOrCreateGuid() {
        InternalStorage internalStorage = getStorage(InternalStorage.Key.LS_GUID);
        if (internalStorage.getValue() == null) {
            internalStorage.setValue(UUID.randomUUID().toString());
            saveStorage(internalStorage);
        }
        return internalStorage.getValue();
    }

    /**
     * Reformats the stored timestamp through ReportMessage's timestamp formatter; null when no
     * send was recorded.
     */
    public String getLastSupportSendTimestamp() {
        String timestamp = getString(InternalStorage.Key.LAST_SUPPORT_SEND_TIMESTAMP);
        if (timestamp != null) {
            Date date = DateFormats.parseWithPattern(timestamp, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
            return ReportMessage.toMixpanelTimestamp(date);
        } else {
            return null;
        }
    }

    /**
     * Stores the send time, then increments the total count under the lock.
     */
    public void recordSupportSend() {
        String timestamp = DateFormats.formatWithPattern(new Date(), "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
        logger.info("Setting last support send time to {}", timestamp);
        putValue(InternalStorage.Key.LAST_SUPPORT_SEND_TIMESTAMP, timestamp);
        incrementLong(InternalStorage.Key.TOTAL_SUPPORT_SEND_COUNT);
    }

    public long getTotalSupportSendCount() {
        return getLongOrZero(InternalStorage.Key.TOTAL_SUPPORT_SEND_COUNT);
    }

    @Nullable
    private String firstActivationTimeString() {
        return getString(InternalStorage.Key.FIRST_ACTIVATION_TIME);
    }

    private void setFirstActivationTime(Date time) {
        String timestamp = DateFormats.formatWithPattern(time, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
        logger.info("Setting first activation time to {}", timestamp);
        putValue(InternalStorage.Key.FIRST_ACTIVATION_TIME, timestamp);
    }

    @Nullable
    public String getFirstActivationTime() {
        String timestamp = firstActivationTimeString();
        if (timestamp != null) {
            Date date = DateFormats.parseWithPattern(timestamp, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
            return ReportMessage.toMixpanelTimestamp(date);
        } else {
            return null;
        }
    }

    /**
     * Set once: later calls keep the earliest recorded time.
     */
    public void initFirstActivationTime() {
        if (firstActivationTimeString() == null) {
            setFirstActivationTime(new Date());
        }
    }

    public void incrementCsvDownloadCount(CsvDownloadCounter key) {
        incrementLong(key.databaseKey);
    }

    public long getCsvDownloadCount(CsvDownloadCounter key) {
        // Zero until the first download of that kind.
        return getLongOrZero(key.databaseKey);
    }

    /**
     * Like initFirstActivationTime, this stamps only the first upload of each product type.
     */
    public void initFirstLicenseUploadTime(@Nonnull SeatPoolType type) {
        if (getFirstLicenseUploadTime(type) == null) {
            setFirstLicenseUploadTime(type, new Date());
        }
    }

    public void setFirstLicenseUploadTime(@Nonnull SeatPoolType product, Date date) {
        String value = DateFormats.formatWithPattern(date, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
        logger.info("Setting first {} license upload time to {}", product, value);
        putValue(firstLicenseUploadKey(product), value);
    }

    /**
     * Only JRebel and RebelSuite uploads take part; XRebel and JRebelForAndroid times are ignored.
     */
    @Nullable
    public Date getEarliestLicenseUploadTime() {
        return DateFormats.earlier(
                getFirstLicenseUploadTime(SeatPoolType.JRebel),
                getFirstLicenseUploadTime(SeatPoolType.RebelSuite)
        );
    }

    @Nullable
    public Date getFirstLicenseUploadTime(@Nonnull SeatPoolType product) {
        String timestamp = getString(firstLicenseUploadKey(product));
        if (timestamp == null) {
            return null;
        }
        return DateFormats.parseWithPattern(timestamp, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
    }

    /**
     * Each supported product has its own key; any other SeatPoolType throws
     * IllegalArgumentException.
     */
    private InternalStorage.Key firstLicenseUploadKey(@Nonnull SeatPoolType type) {
        switch (type) {
            case JRebel:
                return InternalStorage.Key.FIRST_JREBEL_LICENSE_UPLOAD_TIME;
            case XRebel:
                return InternalStorage.Key.FIRST_XREBEL_LICENSE_UPLOAD_TIME;
            case JRebelForAndroid:
                return InternalStorage.Key.FIRST_JREBEL_FOR_ANDROID_LICENSE_UPLOAD_TIME;
            case RebelSuite:
                return InternalStorage.Key.FIRST_REBELSUITE_LICENSE_UPLOAD_TIME;
            default:
                throw new IllegalArgumentException("Unexpected product " + type);
        }
    }

    public void markLicenseUploaded(@Nonnull SeatPoolType type) {
        putBoolean(licenseUploadedKey(type), true);
    }

    public boolean isLicenseUploaded(@Nonnull SeatPoolType type) {
        return getBoolean(licenseUploadedKey(type));
    }

    /**
     * Mirror of firstLicenseUploadKey for the uploaded flag, which putBoolean stores as TRUE.
     */
    private InternalStorage.Key licenseUploadedKey(@Nonnull SeatPoolType type) {
        switch (type) {
            case JRebel:
                return InternalStorage.Key.LICENSE_UPLOADED_JREBEL_MANAGED;
            case XRebel:
                return InternalStorage.Key.LICENSE_UPLOADED_XREBEL;
            case JRebelForAndroid:
                return InternalStorage.Key.LICENSE_UPLOADED_JREBEL_FOR_ANDROID;
            case RebelSuite:
                return InternalStorage.Key.LICENSE_UPLOADED_REBELSUITE;
            default:
                throw new IllegalArgumentException("Unexpected product " + type);
        }
    }

    /**
     * Stamps the start in epoch milliseconds and clears the stop, so isLmMigrating reports true
     * until stopLmMigration stamps a stop.
     */
    public void startLmMigration() {
        putLong(InternalStorage.Key.LM_MIGRATION_START, System.currentTimeMillis());
        putValue(InternalStorage.Key.LM_MIGRATION_STOP, null);
    }

    public void stopLmMigration() {
        putLong(InternalStorage.Key.LM_MIGRATION_STOP, System.currentTimeMillis());
    }

    /**
     * True only between a start and the matching stop; a migration never started counts as not
     * migrating.
     */
    public boolean isLmMigrating() {
        return getString(InternalStorage.Key.LM_MIGRATION_START) != null && getString(InternalStorage.Key.LM_MIGRATION_STOP) == null;
    }

    public void markDatabaseExport() {
        putLong(InternalStorage.Key.LAST_DATABASE_EXPORT_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * True once any export has been marked.
     */
    public boolean hasDatabaseExport() {
        return getString(InternalStorage.Key.LAST_DATABASE_EXPORT_TIMESTAMP) != null;
    }

    /**
     * On first use a new key is generated, stored as Base64 and read back through the same path,
     * so later calls decode the stored bytes into the cipher.
     */
    public AesCipher getAesKey() {
        String keyBase64 = getString(InternalStorage.Key.AES_ENCRYPTION_KEY);
        if (keyBase64 == null) {
            putValue(InternalStorage.Key.AES_ENCRYPTION_KEY, Base64.encodeBase64String(AesCipher.generateKey()));
            keyBase64 = getString(InternalStorage.Key.AES_ENCRYPTION_KEY);
        }
        return new AesCipher(Base64.decodeBase64(keyBase64));
    }

    public void setLastExpiringLicenseNotification(Date when) {
        String timestamp = DateFormats.formatWithPattern(when, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
        logger.debug("Setting LAST_NOTIFICATION_TIMESTAMP_EXPIRING_LICENSE to {}", timestamp);
        putValue(InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_EXPIRING_LICENSE, timestamp);
    }

    @Nonnull
    public Date getLastExpiringLicenseNotification() {
        String timestamp = getString(InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_EXPIRING_LICENSE);
        if (timestamp == null) {
            return new Date(0);
        }
        return DateFormats.parseWithPattern(timestamp, "yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
    }
}
