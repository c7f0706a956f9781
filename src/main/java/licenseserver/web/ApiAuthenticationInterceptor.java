package licenseserver.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Guards the scripted REST API: the {@code token} parameter must be the API key that My profile shows
 * ({@link LicenseServerUser#getToken()}) of a user who has {@link Permission#ACCESS_REST_V2}.
 */
@Service(ApiAuthenticationInterceptor.BEAN_NAME)
public class ApiAuthenticationInterceptor extends HandlerInterceptorAdapter {

  public static final String BEAN_NAME = "filter.ApiAuthentication";
  private static final Logger log = LoggerFactory.getLogger(ApiAuthenticationInterceptor.class);
  private final LicenseServerUserRepository users;

  public ApiAuthenticationInterceptor(LicenseServerUserRepository users) {
    this.users = users;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    LicenseServerUser user = findUser(request.getParameter("token"));
    if (user == null) {
      log.info("Unauthorized REST API request from {} to {}", request.getRemoteAddr(), request.getRequestURI());
      response.sendError(HttpStatus.UNAUTHORIZED.value(), "Invalid API token.");
      return false;
    }
    if (!user.hasPermission(Permission.ACCESS_REST_V2)) {
      log.info("REST API request from {} to {} without permission, user: {}", request.getRemoteAddr(), request.getRequestURI(), user.getEmail());
      response.sendError(HttpStatus.FORBIDDEN.value(), "Missing permission.");
      return false;
    }
    return true;
  }

  private LicenseServerUser findUser(String token) {
    return StringUtils.isBlank(token) ? null : users.findByToken(token);
  }
}
