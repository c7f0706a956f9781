/*
 * Reply for an updated lease that adds nothing to the base lease fields; it only forwards its
 * arguments, in a new order, to the base constructor.
 */
package ls.entity.json;

import licenseserver.repository.SystemSettingsRepository;

public class LeaseUpdateDto extends LeaseBaseDto {

    public LeaseUpdateDto(boolean migrate, long id, String serverRandomness, byte[] signatureBytes, boolean evaluationLicense, String seatPoolType, SystemSettingsRepository systemSettingsRepository) {
        super(migrate, id, evaluationLicense, signatureBytes, serverRandomness, seatPoolType, systemSettingsRepository);
    }

}
