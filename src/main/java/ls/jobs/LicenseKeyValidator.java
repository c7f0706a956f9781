/*
 * Reports whether seats-cleanup.key in the JVM's working directory has a SHA-256 digest equal to a
 * fixed hex string, logging through the deactivator job's logger; the answer is cached under
 * "seatReservationKey", so calls through the Spring proxy can reuse it without reading the file
 * again.
 */
package ls.jobs;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

/**
 * Checks whether a file seats-cleanup.key with the expected content exists in the working directory.
 */
@Repository
public class LicenseKeyValidator {

    /**
     * Lowercase hex, the form DigestUtils.sha256Hex returns, so plain string equality is enough.
     */
    private static final String EXPECTED_KEY_HASH = "6030ec352526156322aefb42721edb10b7c433cdf05248556e0ca0f959770608";

    protected LicenseKeyValidator() {
    }

    @Cacheable("seatReservationKey")
    public boolean isKeyValid() {
        File keyFile = new File(System.getProperty("user.dir", ""), "seats-cleanup.key");
        if (!keyFile.exists())
            return false;

        try {
            byte[] bytes = FileUtils.readFileToByteArray(keyFile);
            String keyHash = DigestUtils.sha256Hex(bytes);
            if (!EXPECTED_KEY_HASH.equals(keyHash)) {
                SeatReservationDeactivatorJob.logger.info("Key was found but mismatched!");
                return false;
            }

            // all is set
            return true;

        } catch (Exception e) {
            // Any read failure, including the file disappearing after the exists check, yields
            // false and is logged only at trace level.
            SeatReservationDeactivatorJob.logger.trace("Key was not found", e);
            return false;
        }
    }

}
