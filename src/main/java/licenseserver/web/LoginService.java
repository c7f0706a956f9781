package licenseserver.web;

import ls.repository.model.LicenseServerUser;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Logs console users in: the authentication goes into the security context, which the
 * {@link SecurityContextRepository} keeps in the HTTP session.
 */
@Service
public class LoginService implements SecurityAnnotations.LoginService {

  @Override
  public void login(LicenseServerUser user) {
    SecurityContext context = SecurityContextHolder.createEmptyContext();
    context.setAuthentication(authenticationOf(user));
    SecurityContextHolder.setContext(context);
  }

  /**
   * Replaces the session's authentication after the user was changed.
   */
  public void refreshSession(LicenseServerUser user) {
    SecurityContextHolder.getContext().setAuthentication(authenticationOf(user));
  }

  private static Authentication authenticationOf(LicenseServerUser user) {
    return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
  }
}
