/*
 * Lists end users in one of four views, as an HTML page or as a CSV download, narrowed by optional
 * group, product and seat-pool filters. Both endpoints share one pipeline: parse the view and
 * filters, fetch matching users from the repository, then drop users the caller may not see. The
 * page also flags which rows the caller may manage and adds visible groups and license state for
 * the template. The CSV path queues a download event and increments a stored download counter
 * before building the file.
 */
package licenseserver.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import ls.entity.RebelUserDto;
import ls.entity.RebelUserDto.LeaseInfo;
import ls.entity.UserView;
import ls.entity.reporting.csv.UsersCsvDownloadedEvent;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.jobs.ReportDispatcher;
import ls.service.UserCsvExporter;
import ls.support.SupportConstants;
import licenseserver.web.AuthRequired;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@AuthRequired
@Controller
public class RebelUsersController extends BaseWebController {

    private static final Logger logger = LoggerFactory.getLogger(RebelUsersController.class);

    @Resource
    private RebelUserRepository rebelUserDtoRepository;

    @Resource
    private UserCsvExporter csvExporter;

    @Resource
    private ReportDispatcher eventPublisher;

    @Resource
    private LicenseRepository seatPoolRepository;

    @Resource
    private SystemSettingsRepository internalStorage;

    @Resource
    private AccessGroupRepository groupRepository;

    @GetMapping({"/users/", "/users/{view}"})
    public ModelAndView listUsers(@PathVariable(name = "view", required = false) String viewParam,
                                  @RequestParam(name = "groupId", required = false) Long groupId,
                                  @RequestParam(name = "product", required = false) String productParam,
                                  @RequestParam(name = "seatPool", required = false) String seatPoolParam,
                                  LicenseServerUser me, HttpServletRequest request) {
        UserView view = UserView.fromUrlPart(viewParam);
        Product product = parseProduct(productParam);
        // The seat pool is parsed from both parameters because the product filter may also carry
        // one.
        SeatPoolType poolType = parseSeatPoolType(seatPoolParam, productParam);
        List<RebelUserDto> users = fetchRebelUsers(view, poolType, product, groupId);
        // Visibility filtering must run before markManageable, which sets flags in place on the
        // DTOs that remain.
        users = filterVisibleUsers(users, me);
        markManageable(users, me);
        List<?> groups = groupRepository.findVisibleGroups(me);
        // getQueryString gives null when the URL has no query, and that null is what reaches the
        // template as requestParams.
        String queryString = request.getQueryString();
        boolean hasRebelSuite = seatPoolRepository.hasLicense(SeatPoolType.RebelSuite);
        return new ModelAndView("rebel_users/users")
                .addObject("rebelUsers", users)
                .addObject("view", view)
                .addObject("groups", groups)
                .addObject("selectedGroup", groupId)
                .addObject("selectedProduct", product)
                .addObject("selectedPoolType", poolType)
                .addObject("hasRebelSuiteLicense", hasRebelSuite)
                .addObject("requestParams", queryString);
    }

    /**
     * Applies the same fetch and visibility filter as listUsers, so the file holds the rows the
     * caller could see on the matching page. The manageable flags are not set here.
     */
    @GetMapping({"/users/{view}/users.csv"})
    public ResponseEntity<String> exportUsersCsv(@PathVariable("view") String viewParam,
                                                 @RequestParam(name = "groupId", required = false) Long groupId,
                                                 @RequestParam(name = "product", required = false) String productParam,
                                                 @RequestParam(name = "seatPool", required = false) String seatPoolParam,
                                                 LicenseServerUser me) {
        UserView viewName = UserView.fromUrlPart(viewParam);
        Product product = parseProduct(productParam);
        SeatPoolType poolType = parseSeatPoolType(seatPoolParam, productParam);
        List<RebelUserDto> rebelUsers = fetchRebelUsers(viewName, poolType, product, groupId);
        rebelUsers = filterVisibleUsers(rebelUsers, me);
        boolean hasJRebel = seatPoolRepository.hasActiveSeats(Product.JRebel);
        boolean hasXRebel = seatPoolRepository.hasActiveSeats(Product.XRebel);
        boolean hasJRebelForAndroid = seatPoolRepository.hasActiveSeats(Product.JRebelForAndroid);
        // The event and counter are recorded before exportCsv runs in the return expression, so an
        // export that throws has still been counted.
        eventPublisher.scheduleReport(new UsersCsvDownloadedEvent(me, viewName));
        internalStorage.incrementCsvDownloadCount(CsvDownloadCounter.USERS);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", "attachment; filename=" + csvExporter.fileName())
                .contentType(SupportConstants.CSV_MEDIA_TYPE)
                .body(csvExporter.exportCsv(rebelUsers, hasJRebel, hasXRebel, hasJRebelForAndroid));
    }

    private List<RebelUserDto> fetchRebelUsers(UserView view, SeatPoolType seatPool, Product product, Long groupId) {
        logger.debug("getUsers view:{}, seatPool:{}, product:{}, group:{}", view, seatPool, product, groupId);
        // The online and offline views share one query, with the offline flag false or true.
        // SEATS_ALL and ALL each use their own query. Any other constant ends the request with
        // IllegalArgumentException.
        switch (view) {
            case SEATS_ALL:
                return rebelUserDtoRepository.findActiveUsers(groupId, seatPool, product);
            case SEATS_ONLINE:
                return rebelUserDtoRepository.findUsersWithLeases(groupId, seatPool, product, false);
            case SEATS_OFFLINE:
                return rebelUserDtoRepository.findUsersWithLeases(groupId, seatPool, product, true);
            case ALL:
                return rebelUserDtoRepository.findAllUsers(groupId, seatPool, product);
            default: throw new IllegalArgumentException("Unknown view type: " + view);
        }
    }

    /**
     * Either permission returns the input list unchanged. Otherwise a new list keeps only users
     * with at least one lease in one of the caller's teams, so users without leases are hidden.
     */
    private List<RebelUserDto> filterVisibleUsers(List<RebelUserDto> users, LicenseServerUser me) {
        if (me.hasPermission(Permission.MANAGE_USERS_V2) || me.hasPermission(Permission.VIEW_LICENSE_USERS)) {
            return users;
        }
        List<RebelUserDto> result = new ArrayList<>();
        Collection<Long> managedTeams = me.getTeamIds();
        for (RebelUserDto user : users) {
            if (hasTeamLease(user, managedTeams)) {
                result.add(user);
            }
        }
        return result;
    }

    private void markManageable(List<RebelUserDto> users, LicenseServerUser me) {
        // MANAGE_USERS_V2 marks every row manageable. A caller who sees all rows through
        // VIEW_LICENSE_USERS alone can manage only rows sharing a team, the same rule
        // RebelUserBlockController checks when blocking.
        if (me.hasPermission(Permission.MANAGE_USERS_V2)) {
            for (RebelUserDto user : users) {
                user.canBeManaged = true;
            }
        } else {
            Collection<Long> managedTeams = me.getTeamIds();
            for (RebelUserDto user : users) {
                user.canBeManaged = hasTeamLease(user, managedTeams);
            }
        }
    }

    /**
     * Returns false for a user with no leases.
     */
    private boolean hasTeamLease(RebelUserDto user, Collection<Long> teamIds) {
        for (LeaseInfo lease : user.leases) {
            if (teamIds.contains(lease.groupId)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private Product parseProduct(String productParam) {
        return Product.parse(productParam);
    }

    @Nullable
    private SeatPoolType parseSeatPoolType(String seatPoolParam, String productParam) {
        // An explicit seatPool wins. Otherwise a product value such as "seatPool:JRebel" yields
        // JRebel. Both names must match a constant exactly, since Enum.valueOf throws
        // IllegalArgumentException for anything else, including an empty suffix.
        if (StringUtils.isNotEmpty(seatPoolParam)) {
            return SeatPoolType.valueOf(seatPoolParam);
        } else if (StringUtils.startsWith(productParam, "seatPool:")) {
            // the product filter may also carry a seat pool as "seatPool:<type>"
            return SeatPoolType.valueOf(StringUtils.removeStart(productParam, "seatPool:"));
        }
        return null;
    }

}
