/*
 * Lets a signed-in account block or unblock an end user through JSON POST endpoints;
 * @Transactional on the class puts each request in one transaction. Both paths look up the target
 * and check the caller may manage it. That means holding MANAGE_USERS_V2 or sharing a team with
 * one of the target's leases. They then change the user through the block service, queue a report
 * event and write an audit record. Blocking is also refused with 400 once recent removals reach
 * the seat-based limit.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import ls.entity.RebelUserDto;
import ls.entity.RebelUserDto.LeaseInfo;
import ls.entity.reporting.RebelUserRevokedEvent;
import ls.entity.reporting.UserUnblockedEvent;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LeaseRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RebelUserRepository;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.RebelUser;
import ls.repository.model.UserUnblockResult;
import ls.jobs.ReportDispatcher;
import ls.util.ErrorResponseHelper;
import ls.util.UserBlockService;
import licenseserver.web.AuthRequired;
import ls.web.filter.ClientErrorException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@AuthRequired
@Controller
@Transactional
public class RebelUserBlockController extends BaseWebController {


    @Resource
    private UserBlockService rebelUserBlocker;

    @Resource
    private ReportDispatcher eventPublisher;

    @Resource
    private EventRepository auditLog;

    @Resource
    private LicenseRepository seatPoolRepository;

    @Resource
    private RebelUserRepository rebelUserRepository;

    @Resource
    private LeaseRepository leaseRepository;

    @Resource
    private ErrorResponseHelper webResponseHelper;

    @PostMapping("/users/block/{id}")
    @ResponseBody
    public JsonNode blockUser(@PathVariable("id") long userId, LicenseServerUser licenseServerUser, HttpServletResponse response) {
        if (isRevocationLimitExceeded()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return webResponseHelper.jsonError("Unable to block user - monthly revocation limit is exceeded.");
        }
        RebelUser user = findAuthorizedUser(userId, licenseServerUser);
        // A user with an active offline lease is deactivated rather than deleted. The flag is also
        // passed to the event, so the report shows which action was taken.
        boolean canRevoke = canRevoke(user);
        if (canRevoke) {
            rebelUserBlocker.deactivateUser(user);
        } else {
            rebelUserBlocker.deleteUser(user);
        }

        eventPublisher.scheduleReport(new RebelUserRevokedEvent(licenseServerUser, user.getEmail(), canRevoke));
        // Both outcomes, deactivation and deletion, are logged as REBEL_USER_REMOVAL.
        auditLog.recordEvent(EventType.REBEL_USER_REMOVAL, licenseServerUser, user);
        return jsonResponses.newObjectNode();
    }

    private boolean canRevoke(RebelUser user) {
        return leaseRepository.hasActiveOfflineLease(user);
    }


    @PostMapping("/users/unblock/{id}")
    @ResponseBody
    public JsonNode unblockUser(@PathVariable("id") long userId, LicenseServerUser licenseServerUser, HttpServletResponse response) {
        RebelUser user = findAuthorizedUser(userId, licenseServerUser);
        // A failed unblock does not throw; the result carries the reason. That reason is returned
        // as a 400 JSON error, and the event and audit steps are skipped.
        UserUnblockResult unblockResult = rebelUserBlocker.unblockUser(user);
        if (unblockResult.isError()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return webResponseHelper.jsonError(String.format("Can not unblock user: %s.", unblockResult.getDescription()));
        }
        eventPublisher.scheduleReport(new UserUnblockedEvent(licenseServerUser, user.getEmail()));
        auditLog.recordEvent(EventType.REBEL_USER_UNBLOCK, licenseServerUser, user);
        return jsonResponses.newObjectNode();
    }

    @Nonnull
    private RebelUser findAuthorizedUser(long userId, LicenseServerUser licenseServerUser) {
        RebelUser user = rebelUserRepository.findById(userId);
        if (user == null) {
            throw new ClientErrorException("User not found.");
        }
        if (!isManagerOf(user, licenseServerUser)) {
            throw new ClientErrorException("Authentication failure, missing permission.");
        }
        return user;
    }

    /**
     * The global permission returns true without loading leases. Otherwise the full user record is
     * fetched, and any lease whose group is one of the caller's teams grants rights. A user with
     * no leases can be managed only with the permission.
     */
    private boolean isManagerOf(RebelUser user, LicenseServerUser licenseServerUser) {
        if (licenseServerUser.hasPermission(Permission.MANAGE_USERS_V2)) {
            return true;
        }
        RebelUserDto fullUser = rebelUserRepository.getUserById(user.getId());
        for (LeaseInfo lease : fullUser.leases) {
            if (licenseServerUser.getTeamIds().contains(lease.groupId)) {
                return true;
            }
        }
        return false;
    }

    // removals are capped at the seat count, with a minimum of one
    private boolean isRevocationLimitExceeded() {
        // Example: if the largest pool has 10 seats and 10 removals are counted, 10 >= 10 refuses
        // the next block. With no seats the bound becomes 1, so one counted removal already
        // refuses further blocks.
        long recentRemovals = auditLog.countRecentRemovals();
        long buySeatCount = Math.round(seatPoolRepository.maxSeatsAcrossPools() * 1.0);
        if (buySeatCount <= 0) {
            buySeatCount = 1;
        }
        return recentRemovals >= buySeatCount;
    }
}
