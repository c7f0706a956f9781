/*
 * Reply for a newly created lease. On top of the base lease fields it carries the offline flag,
 * the lease's validity window and the license's validity window as epoch milliseconds, plus
 * company, order id and two id lists.
 */
package ls.entity.json;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import licenseserver.repository.SystemSettingsRepository;
import ls.util.CalendarUtils;
import ls.util.DateFormats;

public class LeaseCreateDto extends LeaseBaseDto {

    public final boolean offline;
    public final Long validFrom;
    public final Long validUntil;
    public final String company;
    public final String orderId;
    public final List<String> zeroIds;
    public final List<String> accountIds;
    public final Long licenseValidFrom;
    public final Long licenseValidUntil;

    /**
     * id and evaluationLicense are boxed here but unboxed when passed to the base constructor, so
     * a null for either throws NullPointerException.
     */
    public LeaseCreateDto(boolean migrate,
                          final Long id,
                          final String serverRandomness,
                          final byte[] signatureBytes,
                          final boolean offline,
                          final Calendar validFrom,
                          final Calendar validUntil,
                          final String company,
                          final Boolean evaluationLicense,
                          final String orderId,
                          final List<String> zeroIds,
                          final List<String> accountIds,
                          final String seatPoolType,
                          final Date licenseValidFrom,
                          final Date licenseValidUntil,
                          SystemSettingsRepository systemSettingsRepository) {
        super(migrate, id, evaluationLicense, signatureBytes, serverRandomness, seatPoolType, systemSettingsRepository);
        this.offline = offline;
        // The lease window comes from Calendar values and the license window from Date values,
        // each turned into a millisecond Long field by its own helper.
        this.validFrom = CalendarUtils.toMillis(validFrom);
        this.validUntil = CalendarUtils.toMillis(validUntil);
        this.company = company;
        this.orderId = orderId;
        // Both lists are stored as passed, so later changes by the caller show up in this object.
        this.zeroIds = zeroIds;
        this.accountIds = accountIds;
        this.licenseValidFrom = DateFormats.toEpochMillis(licenseValidFrom);
        this.licenseValidUntil = DateFormats.toEpochMillis(licenseValidUntil);
    }

}
