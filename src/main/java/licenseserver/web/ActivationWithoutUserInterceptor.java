/*
 * Blocks requests once ActivationManager reports the server activated, redirecting them to
 * /activation/user under the context path. Returning false stops the handler after the redirect;
 * before activation every request passes through.
 */
package licenseserver.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.support.ActivationManager;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service(ActivationWithoutUserInterceptor.BEAN_NAME)
public class ActivationWithoutUserInterceptor extends HandlerInterceptorAdapter {

  /**
   * Public bean name, so the interceptor can be looked up by this name.
   */
  public static final String BEAN_NAME = "filter.ActivationWithoutUserAction";
  private final ActivationManager activation;

  public ActivationWithoutUserInterceptor(ActivationManager activation) {
    this.activation = activation;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    if (activation.isActivated()) {
      response.sendRedirect(request.getContextPath() + "/activation/user");
      return false;
    }
    return true;
  }
}
