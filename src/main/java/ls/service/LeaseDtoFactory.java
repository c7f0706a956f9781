/*
 * Builds the signed responses the server sends for new and updated leases. Each call makes a
 * random 8-byte server challenge, joins selected fields with ';', signs the string's bytes with
 * LicenseSigner, and packs the signature with lease and seat-pool data and the settings into a
 * DTO. New leases also carry the product's order, zero and account ids, plus the validity of the
 * latest active license for the lease's product. Both paths call refreshRebel, which writes a
 * migration record while migration is on.
 */
package ls.service;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.MigrationStatusRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.Lease;
import ls.repository.model.License;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.SeatPoolType;
import ls.entity.json.LeaseCreateDto;
import ls.entity.json.LeaseUpdateDto;
import ls.service.license.LicenseSigner;
import ls.support.ActivationManager;
import ls.util.Base64Util;
import ls.util.CalendarUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LeaseDtoFactory {

    private static final Logger LOG = LoggerFactory.getLogger(LeaseDtoFactory.class);
    private static final char SEPARATOR = ';';

    private final MigrationStatusRepository migrationStatusRepository;
    private final ActivationManager activationManager;
    private final LicenseRepository seatRepository;
    private final SystemSettingsRepository settings;

    public LeaseDtoFactory(MigrationStatusRepository migrationStatusRepository, ActivationManager activationManager, LicenseRepository seatRepository, SystemSettingsRepository settings) {
        this.migrationStatusRepository = migrationStatusRepository;
        this.activationManager = activationManager;
        this.seatRepository = seatRepository;
        this.settings = settings;
    }

    public LeaseCreateDto createLease(Lease lease, String clientChallenge) {
        // A new random challenge is generated on every call, so two responses for the same lease
        // never share a signed string.
        String serverChallenge = Base64Util.encode(Base64Util.randomBytes(8));

        String rebelGuid = getRebelGuid(lease);
        String from = CalendarUtils.toMillisString(lease.getValidFrom());
        String until = CalendarUtils.toMillisString(lease.getValidUntil());
        // The string form of isOffline, "true" or "false", becomes the fourth signed field.
        String floatingString = String.valueOf(lease.isOffline());
        String serverGuid = activationManager.getActivationData().getServerGuid();

        Product product = lease.getToken().getProduct();
        String orderId = seatRepository.findOrderId(product);
        List<String> zeroIds = seatRepository.getZeroIdsForProduct(product);
        List<String> accountIds = seatRepository.getAccountIdsForProduct(product);

        String string2sign;
        // Offline leases also sign their validity bounds. For example, offline gives
        // "cc;sc;guid;true;from;until" and online gives "cc;sc;guid;false".
        if (lease.isOffline()) {
            string2sign = StringUtils.join(new String[]{clientChallenge, serverChallenge, rebelGuid, floatingString, from, until}, SEPARATOR);
        } else {
            string2sign = StringUtils.join(new String[]{clientChallenge, serverChallenge, rebelGuid, floatingString}, SEPARATOR);
        }
        LOG.debug("String signed by server: {}", string2sign);

        // String.getBytes() with no argument encodes using the platform default charset.
        byte[] signature = LicenseSigner.sign(string2sign.getBytes());
        // Both ends are null when the product has no active license.
        Pair<Date, Date> licenseValidity = getLicenseValidity(lease);
        SeatPoolType seatPoolType = lease.getRebel().findSeatPoolType();
        // refreshRebel is evaluated as a constructor argument, so its migration record is written
        // while the DTO is being built.
        return new LeaseCreateDto(
                refreshRebel(lease),
                lease.getId(),
                serverChallenge,
                signature,
                lease.isOffline(),
                lease.getValidFrom(),
                lease.getValidUntil(),
                serverGuid,
                seatRepository.isEvaluationOnly(seatPoolType),
                orderId,
                zeroIds,
                accountIds,
                seatPoolType.getSeatPoolTypeStringForProtocol(),
                licenseValidity.getLeft(),
                licenseValidity.getRight(),
                settings
        );
    }

    @Nonnull
    public LeaseUpdateDto createLeaseUpdate(Lease lease) {
        String serverChallenge = Base64Util.encode(Base64Util.randomBytes(8));
        String rebelGuid = getRebelGuid(lease);
        // The update signature covers only the guid and the challenge, in that order, for example
        // "guid;sc", unlike createLease.
        String string2sign = rebelGuid + SEPARATOR + serverChallenge;
        LOG.debug("String signed by server : {}", string2sign);

        byte[] signature = LicenseSigner.sign(string2sign.getBytes());

        SeatPoolType seatPoolType = lease.getRebel().findSeatPoolType();
        boolean evaluationOnly = seatRepository.isEvaluationOnly(seatPoolType);

        return new LeaseUpdateDto(refreshRebel(lease), lease.getId(), serverChallenge, signature, evaluationOnly, seatPoolType.getSeatPoolTypeStringForProtocol(), settings);
    }

    private Pair<Date, Date> getLicenseValidity(Lease lease) {
        License license = findLicense(lease);
        LOG.debug("Using license: {}", license);
        if (license == null) {
            return Pair.of(null, null);
        }
        return Pair.of(license.getValidFrom(), license.getValidUntil());
    }

    private boolean refreshRebel(Lease lease) {
        // Writes nothing and returns false when migration is off or the client is for
        // JRebelForAndroid. Otherwise it records a status of false with null for the client and
        // returns true.
        if (!settings.isLmMigrating()) {
            return false;
        }
        RebelClient rebel = lease.getRebel();
        if (rebel.getProduct() == Product.JRebelForAndroid) { //don't refresh android
            return false;
        }
        migrationStatusRepository.recordMigrationStatus(rebel, false, null);
        return true;
    }

    @Nullable
    private License findLicense(Lease lease) {
        // Uses the latest active license for the lease token's product, not a license linked to
        // the lease itself.
        return seatRepository.findLatestActiveLicense(lease.getToken().getProduct());
    }

    @Nonnull
    private String getRebelGuid(Lease lease) {
        return lease.getRebel().getGuid();
    }
}
