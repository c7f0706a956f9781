/*
 * Blocks requests once ActivationManager reports the server ready, redirecting them to the
 * application root under the context path. preHandle returns false in that case so the handler
 * never runs; otherwise the request continues unchanged.
 */
package licenseserver.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.support.ActivationManager;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service(ActivationInterceptor.BEAN_NAME)
public class ActivationInterceptor extends HandlerInterceptorAdapter {

  /**
   * Public bean name, so the interceptor can be looked up by this name.
   */
  public static final String BEAN_NAME = "filter.ActivationAction";
  private final ActivationManager activation;

  public ActivationInterceptor(ActivationManager activation) {
    this.activation = activation;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    if (activation.isReady()) {
      response.sendRedirect(request.getContextPath() + "/");
      return false;
    }
    return true;
  }
}
