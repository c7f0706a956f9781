/*
 * Loads and saves InternalStorage rows keyed by the enum name, caching lookups so repeated reads
 * of a setting skip the database.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import javax.annotation.Nonnull;

import ls.repository.model.InternalStorage;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class InternalStorageRepository {

    private final EbeanServer ebeanServer;

    InternalStorageRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    /**
     * Spring's cache returns earlier results per key without entering the method, so the debug
     * line fires only on a miss. A missing row yields a fresh, unsaved entity with the key set, so
     * callers never get null.
     */
    @Nonnull
    @Cacheable("internalStorage")
    public InternalStorage getInternalStorage(@Nonnull InternalStorage.Key k) {
        SystemSettingsRepository.logger.debug("Cache miss k:{}!", k.name());

        InternalStorage internalStorage = ebeanServer
                .find(InternalStorage.class)
                .where()
                .idEq(k.name())
                .findUnique();

        if (internalStorage == null) {
            internalStorage = new InternalStorage();
            internalStorage.setKey(k);
        }
        return internalStorage;
    }

    public void saveInternalStorage(InternalStorage storage) {
        ebeanServer.save(storage);
    }

}
