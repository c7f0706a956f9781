package licenseserver.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.stereotype.Component;

/**
 * Answers access errors that reach the security filter chain (e.g. a missing CSRF token) with 403,
 * and hands successful "remember me" logins to the {@link RememberMeServices}.
 */
@Component
public class AccessDeniedHandler extends AccessDeniedHandlerImpl implements SecurityAnnotations.AccessDeniedHandler {

  private final RememberMeServices rememberMeServices;

  public AccessDeniedHandler(RememberMeServices rememberMeServices) {
    this.rememberMeServices = rememberMeServices;
  }

  @Override
  public void loginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    rememberMeServices.loginSuccess(request, response, authentication);
  }
}
