/*
 * Shared base for lease replies: picks the success or migrate status from one flag and adds the
 * lease id, evaluation flag, Base64 signature, server randomness and seat pool type.
 */
package ls.entity.json;

import licenseserver.repository.SystemSettingsRepository;
import ls.util.Base64Util;

public abstract class LeaseBaseDto extends SimpleJsonResponse {

    /**
     * Sent as statusMessage only when migrate is true; otherwise statusMessage is null.
     */
    private static final String migrateLmStatus = "License Server is being migrated over to Vendor License Management. Please reactivate your client, changing the hostname part to https://licenses.vendor.example/.";

    public final long id;
    public final int licenseType;
    public final boolean evaluationLicense;
    public final String signature;
    public final String serverRandomness;
    public final String seatPoolType;

    protected LeaseBaseDto(boolean migrate, final long id, final boolean evaluationLicense, final byte[] signatureBytes, final String serverRandomness, final String seatPoolType, SystemSettingsRepository systemSettingsRepository) {
        // status and statusMessage are static because they run before super returns, when no
        // instance fields exist yet.
        super(status(migrate), null, statusMessage(migrate), systemSettingsRepository);
        this.id = id;
        this.evaluationLicense = evaluationLicense;
        this.signature = Base64Util.encode(signatureBytes);
        this.serverRandomness = serverRandomness;
        this.seatPoolType = seatPoolType;
        // Fixed at 1 for every lease; no constructor argument changes it.
        this.licenseType = 1;
    }

    private static String status(boolean migrate) {
        return migrate ? STATUS_CODE_MIGRATE : STATUS_CODE_SUCCESS;
    }

    private static String statusMessage(boolean migrate) {
        return migrate ? migrateLmStatus : null;
    }

}
