/*
 * Asks ActivationManager on every request it intercepts. While activation is not ready, it answers
 * with a redirect and stops the handler chain. The bean is registered under FILTER_NAME.
 */
package ls.web.filter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.support.ActivationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Makes sure that the application has been activated, otherwise redirects to the activation page.
 */
@Component(ActivationRequiredFilter.FILTER_NAME)
public class ActivationRequiredFilter extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ActivationRequiredFilter.class);

    public static final String FILTER_NAME = "filter.ActivationRequiredFilter";

    private final ActivationManager activationService;

    public ActivationRequiredFilter(ActivationManager activationService) {

        this.activationService = activationService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        boolean activationReady = this.activationService.isReady();
        if (!activationReady) {
            logger.info("Activation is missing, redirecting user");
            // The context path is prefixed so the redirect points inside the application when it
            // is deployed under a non-root path. Returning false keeps the controller from running
            // after the redirect is sent.
            response.sendRedirect(request.getContextPath() + "/activation/");
            return false;
        }
        return true;
    }
}
