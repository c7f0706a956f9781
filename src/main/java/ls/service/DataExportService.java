/*
 * Assembles an in-memory snapshot for export: general installation data, web users, licenses,
 * access groups with their tokens, seat-holding users with their clients and seats, and redeploy
 * samples. Each section is read on its own from repositories or the Ebean server and mapped to
 * plain export objects. Clients and tokens are linked by string ids built from the shared
 * "#client%d" and "#token%d" formats, not by nesting. Users are derived from active seats only, so
 * a user with no qualifying seat is not exported.
 */
package ls.service;

import com.avaje.ebean.EbeanServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ls.entity.json.db.export.ExportClient;
import ls.entity.json.db.export.ExportEntities;
import ls.entity.json.db.export.ExportGeneralData;
import ls.entity.json.db.export.ExportGroup;
import ls.entity.json.db.export.ExportLicense;
import ls.entity.json.db.export.ExportRedeploys;
import ls.entity.json.db.export.ExportRef;
import ls.entity.json.db.export.ExportRoiConfiguration;
import ls.entity.json.db.export.ExportSeat;
import ls.entity.json.db.export.ExportToken;
import ls.entity.json.db.export.ExportUser;
import ls.entity.json.db.export.ExportWebUser;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.RedeploysSample;
import ls.repository.model.RoiCalculator;
import ls.repository.model.SeatReservation;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.support.VersionInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataExportService {
    /**
     * The same pattern is used both for the ids of exported clients and tokens and for the
     * ExportRef values that point at them, so a reference matches the id it names.
     */
    private static final String CLIENT_REF_FORMAT = "#client%d";
    private static final String TOKEN_REF_FORMAT = "#token%d";

    private final ActivationManager installation;
    private final EbeanServer ebeanServer;
    private final LicenseRepository licenseRepository;
    private final SystemSettingsRepository settingsRepository;
    private final SeatReservationRepository seatReservationRepository;
    private final LicenseServerUserRepository userRepository;
    private final AccessGroupRepository groupRepository;

    public DataExportService(ActivationManager installation, EbeanServer ebeanServer, LicenseRepository licenseRepository,
                             SystemSettingsRepository settingsRepository, SeatReservationRepository seatReservationRepository,
                             LicenseServerUserRepository userRepository, AccessGroupRepository groupRepository) {
        this.installation = installation;
        this.ebeanServer = ebeanServer;
        this.licenseRepository = licenseRepository;
        this.settingsRepository = settingsRepository;
        this.seatReservationRepository = seatReservationRepository;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
    }

    /**
     * Sections are filled in a fixed order, each with its own queries; no data is shared between
     * sections.
     */
    public ExportEntities buildExport() {
        ExportEntities exportEntities = new ExportEntities();
        exportEntities.generalData = exportGeneralData();
        exportEntities.webUsers = exportWebUsers();
        exportEntities.licenses = exportLicenses();
        exportEntities.groups = exportGroups();
        exportEntities.users = exportUsers();
        exportEntities.redeploys = exportRedeploys();

        return exportEntities;
    }

    /**
     * Loads the active seats once and passes that one list to every per-user lookup, so users,
     * clients and seats all come from the same list. Users arrive sorted by email.
     */
    private List<ExportUser> exportUsers() {
        List<SeatReservation> seats = findActiveSeats();

        List<ExportUser> exportUsers = new ArrayList<>();
        for (RebelUser user : findUsers(seats)) {
            ExportUser exportUser = new ExportUser();
            exportUser.email = user.getEmail();
            exportUser.createdAt = user.getCreatedAt();
            exportUser.rebelSuite = user.isUsingRebelSuite();
            exportUser.clients = exportClients(user, seats);
            exportUser.seats = exportSeats(user, seats);

            exportUsers.add(exportUser);
        }

        return exportUsers;
    }

    /**
     * Keyed by client id, so when a user has several seats on one client only the last of them in
     * the sorted list remains, while LinkedHashMap keeps the position where that client first
     * appeared.
     */
    private List<ExportSeat> exportSeats(RebelUser user, List<SeatReservation> seats) {
        Map<Long, ExportSeat> seatMap = new LinkedHashMap<>();

        for (SeatReservation seat : findUserSeats(user, seats)) {
            seatMap.put(seat.getRebelClient().getId(), toExportSeat(seat));
        }

        return new ArrayList<>(seatMap.values());
    }

    /**
     * Removes duplicate clients by id the same way; without this, a client with several seats
     * would be listed once per seat.
     */
    private List<ExportClient> exportClients(RebelUser user, List<SeatReservation> seats) {
        Map<Long, ExportClient> clientMap = new LinkedHashMap<>();

        for (SeatReservation seat : findUserSeats(user, seats)) {
            clientMap.put(seat.getRebelClient().getId(), toExportClient(seat.getRebelClient()));
        }

        return new ArrayList<>(clientMap.values());
    }

    /**
     * Scans all active seats for every user, so the cost grows with users times seats. Ids are
     * compared with equals because they are boxed Longs.
     */
    private List<SeatReservation> findUserSeats(RebelUser user, List<SeatReservation> seats) {
        List<SeatReservation> userSeats = new ArrayList<>();

        for (SeatReservation seat : seats) {
            if (!seat.getRebelUser().getId().equals(user.getId())) {
                continue;
            }
            userSeats.add(seat);
        }

        return sortSeats(userSeats);
    }

    /**
     * Sorts in place by client product and returns the same list. Collections.sort is stable, so
     * seats with equal products keep their earlier order.
     */
    private List<SeatReservation> sortSeats(List<SeatReservation> seats) {
        Collections.sort(seats, SeatReservationProductComparator.getInstance());
        return seats;
    }

    private ExportSeat toExportSeat(SeatReservation seat) {
        ExportSeat exportSeat = new ExportSeat();
        exportSeat.client = new ExportRef(CLIENT_REF_FORMAT, seat.getRebelClient().getId());
        exportSeat.token = new ExportRef(TOKEN_REF_FORMAT, seat.getAccessToken().getId());
        exportSeat.createdAt = seat.getReservedAt();
        exportSeat.updatedAt = seat.getUpdatedAt();
        // The product here comes from the access token, while toExportClient reads the client's
        // own product.
        exportSeat.product = seat.getAccessToken().getProduct().name();

        return exportSeat;
    }

    private ExportClient toExportClient(RebelClient client) {
        ExportClient exportClient = new ExportClient();
        exportClient.id = String.format(CLIENT_REF_FORMAT, client.getId());
        exportClient.username = client.getUsername();
        exportClient.ip = client.getIp();
        exportClient.product = client.getProduct().name();
        exportClient.version = client.getVersion();
        exportClient.guid = client.getGuid();
        exportClient.lastActiveAt = client.getLastActiveAt();
        exportClient.lastTokenId = new ExportRef(TOKEN_REF_FORMAT, client.getLastTokenId());

        return exportClient;
    }

    /**
     * The LinkedHashMap collapses seats that share a user id into one user and keeps the instance
     * from the last such seat. The result is then sorted by email.
     */
    private List<RebelUser> findUsers(List<SeatReservation> seats) {
        Map<Long, RebelUser> userMap = new LinkedHashMap<>();

        for (SeatReservation seat : seats) {
            RebelUser user = seat.getRebelUser();
            userMap.put(user.getId(), user);
        }

        return sortUsers(userMap.values());
    }

    private List<RebelUser> sortUsers(Collection<RebelUser> rebelUsers) {
        ArrayList<RebelUser> sortedUsers = new ArrayList<>(rebelUsers);
        Collections.sort(sortedUsers, RebelUserEmailComparator.getInstance());
        return sortedUsers;
    }

    /**
     * Filters the reservations from findAllActive further, dropping those whose rebel user is not
     * active.
     */
    private List<SeatReservation> findActiveSeats() {
        List<SeatReservation> activeSeats = new ArrayList<>();

        for (SeatReservation seatReservation : seatReservationRepository.findAllActive()) {
            if (!seatReservation.getRebelUser().isActive()) {
                continue;
            }

            activeSeats.add(seatReservation);
        }

        return activeSeats;
    }

    /**
     * Groups with no tokens at all are skipped. A group whose tokens are all inactive still
     * appears, with an empty token list.
     */
    private List<ExportGroup> exportGroups() {
        List<ExportGroup> exportGroups = new ArrayList<>();

        for (AccessGroup group : groupRepository.findActiveGroups()) {
            if (group.getTokens().isEmpty()) {
                continue;
            }

            ExportGroup exportGroup = new ExportGroup();
            exportGroup.name = group.getName();
            exportGroup.authToken = group.getAuthToken();
            exportGroup.subnetMask = group.getSubnetMask();
            exportGroup.tokens = exportTokens(group.getTokens());

            exportGroups.add(exportGroup);
        }

        return exportGroups;
    }

    /**
     * Only active tokens are exported. Their ids use the token format so that seat and redeploy
     * references point at them.
     */
    private List<ExportToken> exportTokens(List<AccessToken> tokens) {
        List<ExportToken> exportTokens = new ArrayList<>();

        for (AccessToken token : tokens) {
            if (!token.isActive()) {
                continue;
            }

            ExportToken exportToken = new ExportToken();
            exportToken.id = String.format(TOKEN_REF_FORMAT, token.getId());
            exportToken.maxUsers = token.getMaxUsers();
            exportToken.product = token.getProduct().name();

            exportTokens.add(exportToken);
        }

        return exportTokens;
    }

    /**
     * Inactive licenses are skipped, and every exported license is typed "managed". A blank uid
     * becomes null through trimToNull.
     */
    private List<ExportLicense> exportLicenses() {
        List<ExportLicense> exportLicenses = new ArrayList<>();

        for (License license : licenseRepository.findAllLicenses()) {
            if (!license.isActive()) {
                continue;
            }

            ExportLicense exportLicense = new ExportLicense();
            exportLicense.licensee = license.getLicensee();
            exportLicense.licenseeEmail = license.getLicenseeEmail();
            exportLicense.organization = license.getOrganization();
            exportLicense.uid = StringUtils.trimToNull(license.getUid());
            exportLicense.type = "managed";
            exportLicense.seatPoolType = license.getSeatPoolType().name();
            exportLicense.evaluation = license.isEvaluation();
            exportLicense.seats = license.getSeats();
            exportLicense.validFrom = license.getValidFrom();
            exportLicense.validUntil = license.getValidUntil();
            exportLicense.rawLicense = license.getRawLicense();

            exportLicenses.add(exportLicense);
        }

        return exportLicenses;
    }

    /**
     * Skips users with any domain set. The ROI entry is null for users without a calculator.
     */
    private List<ExportWebUser> exportWebUsers() {
        List<ExportWebUser> exportWebUsers = new ArrayList<>();

        for (LicenseServerUser user : userRepository.findAllUsers()) {
            if (user.getDomain() != null) {
                continue;
            }

            ExportWebUser webUser = new ExportWebUser();
            webUser.email = user.getEmail();
            webUser.administrator = user.getRole().isAdministrator();
            webUser.roi = toExportRoi(user.getRoiCalculator());

            exportWebUsers.add(webUser);
        }

        return exportWebUsers;
    }

    private ExportRoiConfiguration toExportRoi(RoiCalculator calculator) {
        if (calculator == null) {
            return null;
        }

        ExportRoiConfiguration jsonRoi = new ExportRoiConfiguration();
        jsonRoi.numberOfDevelopers = calculator.getDevCount();
        jsonRoi.hourlyWage = calculator.getHourlyDevSalary();
        jsonRoi.redeployTime = calculator.getRedeployTimeInSec();
        jsonRoi.redeploysPerHour = calculator.getRedeploysPerHour();
        jsonRoi.currency = calculator.getCurrency();

        return jsonRoi;
    }

    /**
     * Sample values are milliseconds converted to whole seconds with truncation; e.g. 2500 ms is
     * exported as 2.
     */
    private List<ExportRedeploys> exportRedeploys() {
        List<ExportRedeploys> exportRedeploysList = new ArrayList<>();

        for (RedeploysSample sample : findRedeploySamples()) {
            ExportRedeploys exportRedeploys = new ExportRedeploys();
            exportRedeploys.sampleTime = sample.getCreatedAt();
            exportRedeploys.timeSavedSeconds = TimeUnit.MILLISECONDS.toSeconds(sample.getValue());
            exportRedeploys.token = new ExportRef(TOKEN_REF_FORMAT, sample.getToken().getId());

            exportRedeploysList.add(exportRedeploys);
        }

        return exportRedeploysList;
    }

    /**
     * Unlike the other sections, this queries Ebean directly by property path. It keeps samples
     * with interval 5 whose token is active and whose group is active with totalToken false.
     */
    private List<RedeploysSample> findRedeploySamples() {
        return ebeanServer.find(RedeploysSample.class)
                .where()
                    .eq("interval", 5)
                    .eq("token.active", true)
                    .eq("token.group.active", true)
                    .eq("token.group.totalToken", false)
                .findList();
    }

    /**
     * The export id is a fresh random UUID and exportTime is the current time, so two exports of
     * unchanged data still differ in these fields.
     */
    private ExportGeneralData exportGeneralData() {
        ExportGeneralData generalData = new ExportGeneralData();

        ActivationData activationData = installation.getActivationData();

        generalData.lsInstallationGuid = settingsRepository.getOrCreateGuid();
        generalData.activationEmail = activationData.getEmail();
        generalData.company = activationData.getCompany();
        generalData.exportTime = new Date();
        generalData.licenseServerVersion = VersionInfo.getVersion();
        generalData.exportId = UUID.randomUUID().toString();

        return generalData;
    }
}
