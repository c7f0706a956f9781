/*
 * Spring service that hands out SimpleJsonResponse objects for each status code the server
 * reports. Every public method funnels into the three-argument createResponse, which builds a new
 * response and so reads the server GUID through the settings repository each time. Most pass only
 * a status code, while a few attach a fixed human-readable statusMessage or a caller-supplied msg.
 */
package ls.entity.json;

import static ls.entity.json.JSONStatuses.*;

import licenseserver.repository.SystemSettingsRepository;

import org.springframework.stereotype.Service;

@Service
public class JsonResponseService {

    /**
     * Held only to pass into each response, whose base constructor needs it.
     */
    private final SystemSettingsRepository systemSettingsRepository;

    public JsonResponseService(SystemSettingsRepository systemSettingsRepository) {
        this.systemSettingsRepository = systemSettingsRepository;
    }

    public SimpleJsonResponse getSuccessResponse() {
        return createResponse(STATUS_CODE_SUCCESS);
    }

    public SimpleJsonResponse getSeatsExhaustedResponse() {
        return createResponse(STATUS_CODE_SEATS_EXHAUSTED);
    }

    public SimpleJsonResponse getTeamLimitExceededResponse() {
        // Unlike most getters, this one sets statusMessage to fixed text and leaves msg null.
        return createResponse(STATUS_CODE_TEAM_LIMIT_EXCEEDED, null, "Seat limit exceeded for your team. Please contact license server administrator to increase seat limit.");
    }

    public SimpleJsonResponse getOfflineLeaseForbiddenResponse() {
        return createResponse(STATUS_CODE_OFFLINE_LEASE_FORBIDDEN);
    }

    public SimpleJsonResponse getSignatureErrorResponse() {
        return createResponse(STATUS_CODE_SIGNATURE_ERROR);
    }

    public SimpleJsonResponse getInvalidCredentialsResponse() {
        return createResponse(STATUS_CODE_INVALID_CREDENTIALS);
    }

    public SimpleJsonResponse getMissingCredentialsResponse() {
        return createResponse(STATUS_CODE_MISSING_CREDENTIALS);
    }

    public SimpleJsonResponse getMissingProductResponse() {
        return createResponse(STATUS_CODE_MISSING_PRODUCT);
    }

    public SimpleJsonResponse getEmailRequiredResponse() {
        return createResponse(STATUS_CODE_EMAIL_REQUIRED);
    }

    public SimpleJsonResponse getInvalidSubnetResponse() {
        return createResponse(STATUS_CODE_INVALID_SUBNET);
    }

    public SimpleJsonResponse getInvalidEmailDomain() {
        // Same pattern as the team-limit response: null msg and a fixed statusMessage.
        return createResponse(STATUS_CODE_INVALID_EMAIL_DOMAIN, null, "Invalid email. Email addresses from this domain are not permitted.");
    }

    /**
     * Like most getters it carries neither msg nor statusMessage, so its toString gives just the
     * status code.
     */
    public SimpleJsonResponse getOptimisticLockingExceptionResponse() {
        return createResponse(STATUS_CODE_OPTIMISTIC_LOCKING_EXCEPTION);
    }

    public SimpleJsonResponse getLeaseExpiredResponse() {
        return createResponse(STATUS_CODE_LEASE_EXPIRED);
    }

    public SimpleJsonResponse getInvalidEmailResponse() {
        return createResponse(STATUS_CODE_INVALID_EMAIL);
    }

    public SimpleJsonResponse getSeatReservedLessThanHourAgoResponse() {
        return createResponse(STATUS_CODE_SEAT_RESERVED_LESS_THAN_HOUR_AGO);
    }

    public SimpleJsonResponse getSeatReservedOfflineLeaseExistsResponse() {
        return createResponse(STATUS_CODE_SEAT_RESERVED_OFFLINE_LEASE_EXISTS);
    }

    /**
     * The only getter that fills msg, passing the caller's text through unchanged while
     * statusMessage stays null; its toString then reads "code - msg".
     */
    public SimpleJsonResponse getRebelUserBlockedResponse(String msg) {
        return createResponse(STATUS_CODE_REBEL_USER_BLOCKED, msg);
    }

    public SimpleJsonResponse getRebelClientPending() {
        return createResponse(STATUS_CODE_REBEL_CLIENT_PENDING);
    }

    public SimpleJsonResponse getRebelClientTimedOut() {
        return createResponse(STATUS_CODE_REBEL_CLIENT_TIMED_OUT);
    }

    public SimpleJsonResponse getRebelClientConfirmedResponse() {
        return createResponse(STATUS_CODE_REBEL_CLIENT_CONFIRMED);
    }

    public SimpleJsonResponse getConfirmationEmailFailedResponse() {
        return createResponse(STATUS_CODE_CONFIRMATION_EMAIL_FAILED, null, "Validation email sending failed.");
    }

    public SimpleJsonResponse getJRebelReactivationBugResponse() {
        // Pairs the reactivation-not-supported code with fixed update advice in statusMessage.
        return createResponse(STATUS_CODE_REBEL_REACTIVATION_NOT_SUPPORTED, null, "Email verification with your current JRebel version is not supported. Please update and try again.");
    }

    /**
     * Convenience overloads: one argument leaves msg and statusMessage both null, two arguments
     * set only msg.
     */
    private SimpleJsonResponse createResponse(String statusCode) {
        return createResponse(statusCode, null);
    }

    private SimpleJsonResponse createResponse(String statusCode, String msg) {
        return createResponse(statusCode, msg, null);
    }

    /**
     * Every response here comes from this call, so a change to the response constructor needs
     * updating in just this one place.
     */
    private SimpleJsonResponse createResponse(String statusCode, String msg, String statusMessage) {
        return new SimpleJsonResponse(statusCode, msg, statusMessage, systemSettingsRepository);
    }

}
