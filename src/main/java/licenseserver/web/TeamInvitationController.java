/*
 * Exposes a JSON API endpoint that invites users to seats of a team identified by a UUID token,
 * with each call running in a transaction. The request body is validated, and its emails are
 * mapped through EmailStringMapper and handed to InvitationService together with the current user.
 * A LicenseServiceException raised during the call is turned into an error response by this
 * controller's own handler.
 */
package licenseserver.web;

import java.util.List;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.validation.Valid;

import ls.repository.model.LicenseServerUser;
import ls.service.InvitationService;
import ls.service.LicenseServiceException;
import ls.util.Lists;
import ls.web.request.InviteSeatUsersRequest;
import ls.web.response.ErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Transactional
@RestController
@RequestMapping("api")
@ParametersAreNonnullByDefault
public class TeamInvitationController {

    private static final Logger logger = LoggerFactory.getLogger(TeamInvitationController.class);

    @Autowired private InvitationService inviteService;

    @PostMapping("teams/{token}/seat-users/invited")
    public void inviteSeatUsers(
            LicenseServerUser currentUser,
            @PathVariable UUID token,
            @Valid @RequestBody InviteSeatUsersRequest body
    ) {
        List emails = Lists.map(body.getEmails(), EmailStringMapper.getInstance());

        inviteService.inviteUsers(emails, token, currentUser);

        // This line runs only when inviteUsers returns without throwing, so it logs the token and
        // the mapped emails of calls that did not fail with an exception.
        logger.info("Attempted to invite: {}, {}", token, emails);
    }

    @ExceptionHandler
    public Object handleEmailSendingFailed(LicenseServiceException exception) {
        // Only the exception message is logged. The client receives the fixed code
        // EMAIL_SENDING_FAILED rather than the message.
        logger.warn("Email sending failed: {}", exception.getMessage());
        return new ErrorResponse("EMAIL_SENDING_FAILED");
    }
}
