package ls.repository.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ls.service.license2.License2;
import ls.service.license2.LicenseConstants;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.time.DateUtils;

/**
 * An uploaded license: the attributes read from the signed license file, and the file itself.
 */
@Entity
public class License extends BaseEntity {

    private String uid;

    @Enumerated(EnumType.STRING)
    private SeatPoolType seatPoolType;

    private String type;
    private boolean evaluation;
    private int seats;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validUntil;

    private boolean rebelSuiteOptimized;
    private String licensee;
    private String licenseeEmail;
    private String organization;
    private String orderId;
    private String zeroId;
    private String accountId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadedAt = new Date();

    @JsonIgnore
    @Lob
    private byte[] rawLicense;

    public License() {
    }

    /**
     * Reads the attributes of a verified license file.
     */
    public License(License2 license2) {
        this.uid = string(license2.getAttribute(LicenseConstants.UID_KEY));
        this.seatPoolType = SeatPoolType.getSeatPoolTypeForLicenseName(license2.getProduct());
        this.type = string(license2.getAttribute(LicenseConstants.TYPE_KEY));
        this.evaluation = license2.isEvaluation();
        this.seats = number(license2.getAttribute(LicenseConstants.SEATS_KEY));
        this.validFrom = license2.getAttribute(LicenseConstants.VALID_FROM_KEY);
        this.validUntil = license2.getAttribute(LicenseConstants.VALID_UNTIL_KEY);
        Object validDays = license2.getAttribute(LicenseConstants.VALID_DAYS_KEY);
        if (this.validUntil == null && validDays != null) {
            // licenses given for a number of days are valid from the day they are read
            this.validUntil = DateUtils.addDays(new Date(), number(validDays));
        }
        this.licensee = string(license2.getAttribute(LicenseConstants.NAME_KEY));
        this.licenseeEmail = string(license2.getAttribute(LicenseConstants.EMAIL_KEY));
        this.organization = string(license2.getAttribute(LicenseConstants.ORGANIZATION_KEY));
        this.orderId = string(license2.getAttribute(LicenseConstants.ORDER_ID_KEY));
        this.zeroId = string(license2.getAttribute(LicenseConstants.ZERO_ID_KEY));
        this.accountId = string(license2.getAttribute(LicenseConstants.ACCOUNT_ID_KEY));
        this.rawLicense = license2.serialize();
    }

    private static String string(Object value) {
        return value != null ? value.toString() : null;
    }

    private static int number(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public SeatPoolType getSeatPoolType() {
        return seatPoolType;
    }

    public void setSeatPoolType(SeatPoolType seatPoolType) {
        this.seatPoolType = seatPoolType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    /**
     * @return whether the license is valid now.
     */
    public boolean isActive() {
        Date now = new Date();
        return (getValidFrom() == null || !now.before(getValidFrom()))
            && (getValidUntil() == null || now.before(getValidUntil()));
    }

    public boolean isRebelSuiteOptimized() {
        return rebelSuiteOptimized;
    }

    public void setRebelSuiteOptimized(boolean rebelSuiteOptimized) {
        this.rebelSuiteOptimized = rebelSuiteOptimized;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getLicenseeEmail() {
        return licenseeEmail;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getZeroId() {
        return zeroId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Date getUploadedAt() {
        return uploadedAt;
    }

    public byte[] getRawLicense() {
        return rawLicense;
    }

    /**
     * Compares the stored fields with those read again from the license file. The valid-until date of an
     * evaluation license is not compared, as it is kept from the upload.
     *
     * @param mirror the license read again from {@link #getRawLicense()}
     * @return whether the fields match
     */
    public boolean checkIntegrityAgainst(License mirror) {
        return Objects.equals(getUid(), mirror.getUid())
            && getSeats() == mirror.getSeats()
            && getSeatPoolType() == mirror.getSeatPoolType()
            && Objects.equals(getType(), mirror.getType())
            && isEvaluation() == mirror.isEvaluation()
            && sameTime(getValidFrom(), mirror.getValidFrom())
            && (isEvaluation() || sameTime(getValidUntil(), mirror.getValidUntil()));
    }

    // compares by time, as a Timestamp read from the database never equals a Date
    private static boolean sameTime(Date a, Date b) {
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("uid", uid)
            .append("seatPoolType", seatPoolType)
            .append("type", type)
            .append("evaluation", evaluation)
            .append("seats", seats)
            .append("validFrom", validFrom)
            .append("validUntil", validUntil)
            .append("rebelSuiteOptimized", rebelSuiteOptimized)
            .append("orderId", orderId)
            .append("uploadedAt", uploadedAt)
            .toString();
    }
}
