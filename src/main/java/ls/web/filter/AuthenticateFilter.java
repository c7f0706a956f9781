/*
 * Authenticates client requests before their handlers run. It checks the token, guid, product,
 * email, subnet and signature parameters in a fixed order, failing at the first problem, and then
 * resolves the access token, user and client records. It stores the AccessToken under the request
 * attribute token and the saved RebelClient under rebel. Every rejection is thrown as a
 * JsonResponseException built from a JsonResponseService response, so the request ends with that
 * JSON and never reaches the handler. Along the way it may release seats of an existing client
 * whose user changed, create users and clients, mark clients as pending verification when domain
 * verification is enabled, and refuse re-activation from certain older Product.JRebel clients.
 */
package ls.web.filter;

import com.avaje.ebean.EbeanServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.entity.json.JsonResponseService;
import ls.entity.json.SimpleJsonResponse;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.RebelClientRepository;
import licenseserver.repository.RebelUserRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.EventType;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.service.DomainVerificationService;
import ls.service.SeatService;
import ls.service.license.SignatureVerifier;
import ls.support.SeatLevels;
import ls.util.Base64Util;
import ls.util.JsonService;
import ls.util.SubnetMatcher;
import ls.util.VersionComparator;
import ls.web.support.JsonResponseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndViewDefiningException;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Checks the authorization of the client and populates the access token and client on the request as attributes.
 * <p/>
 * If the authorization fails a JSON response will be returned with the error details.
 */
@Service(AuthenticateFilter.FILTER_NAME)
public class AuthenticateFilter extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticateFilter.class);

    public static final String FILTER_NAME = "filter.Authenticate";

    private final SeatService clientService;
    private final EventRepository eventService;
    private final RebelClientRepository clientRepository;
    private final JsonService jsonFactory;

    private final JsonResponseService responseService;
    private final RebelUserRepository userRepository;
    private final EbeanServer database;

    private final AccessGroupRepository accessGroupRepository;
    private final AccessTokenRepository accessTokenRepository;
    private final DomainVerificationService domainService;

    public AuthenticateFilter(
            SeatService clientService, EventRepository eventService,
            RebelClientRepository clientRepository,
            JsonService jsonFactory, JsonResponseService responseService, RebelUserRepository userRepository,
            EbeanServer database, AccessGroupRepository accessGroupRepository,
            AccessTokenRepository accessTokenRepository, DomainVerificationService domainService) {

        this.clientService = clientService;
        this.eventService = eventService;
        this.clientRepository = clientRepository;
        this.jsonFactory = jsonFactory;
        this.responseService = responseService;
        this.userRepository = userRepository;
        this.database = database;
        this.accessGroupRepository = accessGroupRepository;
        this.accessTokenRepository = accessTokenRepository;
        this.domainService = domainService;
    }

    @Override
    @SuppressWarnings("CyclomaticComplexity")
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws ModelAndViewDefiningException {
        // DELETE requests are not authenticated here
        if (HttpMethod.DELETE.name().equals(request.getMethod())) {
            return true;
        }

        // The token parameter is checked before guid, so a request missing both gets the
        // invalid-credentials response, not the missing-credentials one.
        String accessToken = request.getParameter("token");

        if (accessToken == null) {
            logger.info("Unauthorized request from ip {} - access token is null!", request.getRemoteAddr());
            throw toException(responseService.getInvalidCredentialsResponse());
        }

        String installationGuid = request.getParameter("guid");

        if (installationGuid == null) {
            logger.info("Unauthorized request from ip {} - installationGuid is null!", request.getRemoteAddr());
            throw toException(responseService.getMissingCredentialsResponse());
        }
        
        String uri = request.getRequestURI();
        // The product defaults to Product.JRebel and is parsed only for agent URIs or when a
        // product parameter is given. valueOf needs the exact enum name. On an agent URI with no
        // product parameter it is called with null and throws, so both bad names and a missing
        // product end in the missing-product response.
        Product product = Product.JRebel;
        String p = request.getParameter("product");
        if (uri.contains("/agent/") || StringUtils.isNotBlank(p)) {
            try {
                product = Product.valueOf(p);
            } catch (Exception ignore) {
                throw toException(responseService.getMissingProductResponse());
            }
        }        

        // A missing active token leads to one of two answers. An auth token that matches no access
        // group means invalid credentials. A group that exists but has no active token for this
        // product means the seats are exhausted.
        AccessToken token = accessTokenRepository.findActiveByAuthToken(accessToken, product);
        if (token == null) {
            if (accessGroupRepository.findByAuthToken(accessToken) == null) {
                logger.info("Unauthorized request from ip {} for {} - access group {} not found!", request.getRemoteAddr(), product, accessToken);
                throw toException(responseService.getInvalidCredentialsResponse());
            }
            logger.info("Unauthorized request from ip {} for {} - access token {} not found!", request.getRemoteAddr(), product, accessToken);
            throw toException(responseService.getSeatsExhaustedResponse());
        }
        // Set before the remaining checks, so the attribute is present even on requests that are
        // rejected afterwards.
        request.setAttribute("token", token);

        String userEmail = getDefinedUserEmail(request);
        logger.debug("userEmail {}", userEmail);
        
        // The client is looked up by guid before the email is checked, but the result is only used
        // after the email, subnet and signature checks pass.
        RebelClient client = clientRepository.findByInstallationGuid(installationGuid);

        if (userEmail == null) {
            logger.info("Unauthorized request from ip {} for {} with token {} - Email required", request.getRemoteAddr(), product, token);
            throw toException(responseService.getEmailRequiredResponse());
        }
        if (!EmailValidator.getInstance().isValid(userEmail)) {
            logger.info("Unauthorized request from ip {} for {} - Email {} invalid", request.getRemoteAddr(), product, userEmail);
            throw toException(responseService.getInvalidEmailResponse());
        }

        // Subnet and signature checks run before any user lookup or write, so a request failing
        // them causes no writes here.
        checkSubnet(request, token);
        validateSignature(request);

        // The user found by this email and the user already linked to the client must both be
        // active; otherwise the request gets the blocked response naming that user's email.
        RebelUser user = userRepository.findByEmailAndActive(userEmail, false);

        checkUserNotBlocked(request, user, token);
        if (client != null) {
            checkUserNotBlocked(request, client.getRebelUser(), token);
        }

        // Only a guid with no client yet goes through the re-activation check.
        if (client == null) {
            checkReactivation(request, product, user);
        }
        if (client != null) {
            // An existing client may not switch product. It keeps its guid but has its seats
            // released when the email now resolves to no user, or to a different user than the one
            // linked to it.
            if (client.getProduct() != product) {
                logger.info("Client product has changed to:{}, {}", product, client);
                throw toException(responseService.getInvalidCredentialsResponse());
            }
            if (user == null) {
                logger.info("Rebel client activated with new email '{}', [{}]", userEmail, client);
                clientService.releaseClientSeats(client);
            } else if (!client.getRebelUser().getId().equals(user.getId())) {
                logger.warn("Rebel user [{}] found by email is not equal to the rebel client [{}]", user, client);
                clientService.releaseClientSeats(client);
            }
        }

        boolean newUser = user == null;
        // A new email is first checked against the domain rules and then saved as an active user.
        // An existing user without an email gets this one stored.
        if (newUser) {
            checkEmailDomain(request, userEmail);
            user = createEmailUser(userEmail);
        } else if (user.getEmail() == null) {
            user.setEmail(userEmail);
            userRepository.saveUser(user);
        }

        // A client created here has no id yet, which later sends it down the create branch of
        // saveOrUpdateClient.
        if (client == null) {
            client = new RebelClient();
            client.setGuid(installationGuid);
            client.setState(getDefaultClientState());
            client.setProduct(product);
            client.setLastActiveAt(new Date());
        }

        // The update copies the id, guid and product from the loaded or new client and takes
        // everything else from this request. blockedUntil and lastUsed are written as the epoch
        // date, and the IP goes through SubnetMatcher.firstAddress as in the subnet check.
        RebelClient update = new RebelClient();

        update.setId(client.getId());
        update.setGuid(client.getGuid());
        update.setProduct(client.getProduct());
        update.setRebelUser(user);
        update.setBlockedUntil(new Date(0));
        update.setLastUsed(new Date(0));
        update.setIp(SubnetMatcher.firstAddress(request.getRemoteAddr()));
        update.setUsername(request.getParameter("username"));
        update.setVersion(request.getParameter("rebelVersion"));
        update.setState(resolveClientState(client, newUser));
        update.setLastTokenId(token.getId());
        update.setLastActiveAt(new Date());

        // The request attribute gets whatever saveOrUpdateClient returns. For an existing client
        // that is the instance loaded before the update, not the update object.
        client = saveOrUpdateClient(update, client);

        request.setAttribute("rebel", client);
        return true;
    }

    /**
     * Builds an active user stamped with the current time. The caller uses the instance returned
     * by saveUserOrFind instead of the one built here.
     */
    private RebelUser createEmailUser(String userEmail) {
        RebelUser newUser = new RebelUser();
        newUser.setCreatedAt(new Date());
        newUser.setActive(true);
        newUser.setEmail(userEmail);

        return saveUser(newUser);
    }

    /**
     * A new client starts as pending verification while domain verification is enabled, and as
     * verified otherwise.
     */
    private int getDefaultClientState() {
        return this.isFeatureEnabled()
                ? SeatLevels.PENDING_VERIFICATION
                : SeatLevels.VERIFIED;
    }

    /**
     * A new user forces pending verification when domain verification is enabled. In every other
     * case the client's state is kept; for example, an existing verified client of a known user
     * stays verified.
     */
    private int resolveClientState(RebelClient client, boolean newUser) {
        if (newUser && this.isFeatureEnabled()) {
            return SeatLevels.PENDING_VERIFICATION;
        }
        return client.getState();
    }

    private boolean isFeatureEnabled() {
        return this.domainService.isEnabled();
    }

    /**
     * JsonResponseException is a ModelAndViewDefiningException, so throwing it from preHandle
     * makes Spring render the carried response instead of calling the handler.
     */
    private ModelAndViewDefiningException toException(SimpleJsonResponse response) {
        return new JsonResponseException(response, jsonFactory);
    }

    private RebelClient saveOrUpdateClient(RebelClient client, RebelClient existingClient) {
        // A null id marks a client that is not stored yet. Existing clients are passed to
        // updateIfChanged together with their loaded copy, so the repository gets both the new
        // values and the stored record.
        if (client.getId() == null) {
            logger.info("Trying to create and save new RebelClient client {}", client);
            return this.createClient(client);
        }

        this.clientRepository.updateIfChanged(client, existingClient);

        return existingClient;
    }

    private RebelUser saveUser(RebelUser user) {
        return this.userRepository.saveUserOrFind(user);
    }

    private RebelClient createClient(RebelClient client) {
        return this.clientRepository.saveClientOrFind(client);
    }

    private void validateSignature(HttpServletRequest request) throws ModelAndViewDefiningException {
        boolean signatureOk = verifySignature(
                request.getParameter("guid"),
                request.getParameter("clientTime"),
                request.getParameter("signature"));
        if (!signatureOk) {
            logger.warn("Unauthorized request from ip {} with: '{}' - Client signature validation failed!", request.getRemoteAddr(), request.getParameterMap());
            throw toException(responseService.getSignatureErrorResponse());
        }
    }

    private static boolean verifySignature(String guid, String clientTime, String signature) {
        // The checked text is guid and clientTime joined by a semicolon; for example, guid abc and
        // time 42 give abc;42. The signature parameter is Base64 and is decoded to raw bytes
        // before SignatureVerifier checks it.
        String signedString = guid + ";" + clientTime;

        byte[] signatureBytes = Base64Util.decode(signature);

        logger.trace("String probably signed by the client : {}", signedString);

        return SignatureVerifier.verify(signedString, signatureBytes);
    }

    private void checkUserNotBlocked(HttpServletRequest request, RebelUser user, AccessToken token) throws ModelAndViewDefiningException {
        // A null user passes, so only existing inactive users are rejected.
        if (user != null && !user.isActive()) {
            logger.info("Blocked user request from ip {} for '{}' - '{}'", request.getRemoteAddr(), user, token);
            throw toException(responseService.getRebelUserBlockedResponse(user.getEmail()));
        }
    }

    private void checkReactivation(HttpServletRequest request, Product product, RebelUser user) throws ModelAndViewDefiningException {
        // Applies only to Product.JRebel, and only when domain verification is enabled and the
        // email belongs to a known user.
        if (product != Product.JRebel) return;
        
        if (!this.isFeatureEnabled() || user == null) return;

        String clientVersion = request.getParameter("rebelVersion");
        // Clients reporting a version above 7.1.2, as ordered by VersionComparator, skip the
        // check. 7.1.2 itself and lower versions go on to the query.
        if (VersionComparator.getInstance().compareVersions(clientVersion, "7.1.2") > 0) {
            // only versions up to 7.1.2 are checked
            return;
        }

        // Looks for other installations with the same username, IP, product and version that were
        // active in the last ten seconds. It only matches if the user also has a verified client
        // active within the last day with an activation email on record. The three raw-SQL
        // placeholders are bound in order to the user id, the verified level and that one-day
        // cutoff.
        List<RebelClient> misbehavedClients = database.find(RebelClient.class)
                .where()
                .ne("installationGuid", request.getParameter("guid"))
                .eq("username", request.getParameter("username"))
                .eq("ip", request.getRemoteAddr())
                .eq("product", product.name())
                .eq("version", request.getParameter("rebelVersion"))
                .gt("lastActiveAt", DateUtils.addSeconds(new Date(), -10))
                .raw("EXISTS (" +
                        "SELECT 1 FROM rebel_client rc2 " +
                        "WHERE rc2.rebel_user_id = ? AND rc2.state = ? " +
                        "AND rc2.last_active_at > ? " +
                        "AND rc2.last_activation_email IS NOT NULL) ", user.getId(), SeatLevels.VERIFIED, DateUtils.addDays(new Date(), -1))
                .findList();

        if (misbehavedClients.isEmpty()) return;

        logger.info("Re-Activation not allowed with misbehaving JRebel version: {}", misbehavedClients);
        throw toException(responseService.getJRebelReactivationBugResponse());
    }

    private void checkEmailDomain(HttpServletRequest request, String email) throws ModelAndViewDefiningException {
        if (this.domainService.isEnabled()) {
            // if enabled - check
            if (this.domainService.getDomains().isRejected(email)) {
                logger.info("User with invalid email domain from ip {} with: '{}'!", request.getRemoteAddr(), email);
                this.eventService.recordEvent(EventType.REBEL_USER_INVALID_EMAIL_DOMAIN, null, buildEventPayload(request));
                throw toException(this.responseService.getInvalidEmailDomain());
            }
        }
    }

    private JsonNode buildEventPayload(HttpServletRequest request) {
        // The payload carries raw request parameters plus the id and name of the access group
        // matched by the token parameter.
        AccessGroup group = this.accessGroupRepository.findByAuthToken(request.getParameter("token"));
        assert group != null;
        return this.jsonFactory.newObjectNode()
                .put("email", request.getParameter("definedUserId"))
                .put("ip", request.getRemoteAddr())
                .put("guid", request.getParameter("guid"))
                .put("token", request.getParameter("token"))
                .put("product", request.getParameter("product"))
                .put("rebelVersion", request.getParameter("rebelVersion"))
                .put("groupId", group.getId())
                .put("groupName", group.getName());
    }

    private void checkSubnet(HttpServletRequest request, AccessToken token) throws ModelAndViewDefiningException {
        String clientIp = SubnetMatcher.firstAddress(request.getRemoteAddr());
        String acceptableSubnetMask = token.getGroup().getSubnetMask();

        // A blank subnet mask on the token's group means no restriction. Otherwise the normalized
        // client IP must fall inside that mask.
        if (StringUtils.isNotBlank(acceptableSubnetMask)
                && !SubnetMatcher.isInSubnet(clientIp, acceptableSubnetMask)) {

            logger.info("Unauthorized request from ip: {}, mask: {}, invalid subnet for token {}", request.getRemoteAddr(), acceptableSubnetMask, token);
            throw toException(responseService.getInvalidSubnetResponse());
        }
    }

    @Nullable
    private String getDefinedUserEmail(@Nonnull HttpServletRequest request) {
        String definedUserId = request.getParameter("definedUserId");
        String email = StringUtils.trimToNull(definedUserId);
        if (email != null) {
            return email.toLowerCase(Locale.US);
        }
        return null;
    }
}
