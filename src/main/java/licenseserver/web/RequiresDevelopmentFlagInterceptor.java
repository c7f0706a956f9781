/*
 * Rejects every request with 401 and the message "Unauthorized." unless rebel.ls.enableDevApi is
 * true; it defaults to false when unset. The bean name constant lets configuration refer to this
 * interceptor.
 */
package licenseserver.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service(RequiresDevelopmentFlagInterceptor.BEAN_NAME)
public class RequiresDevelopmentFlagInterceptor extends HandlerInterceptorAdapter {
    public static final String BEAN_NAME = "filter.RequiresDevelopmentFlag";

    @Value("${rebel.ls.enableDevApi:false}")
    private boolean enableDevApi;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // Returning false after sendError stops the handler from running.
        if (!enableDevApi) {
            response.sendError(HttpStatus.UNAUTHORIZED.value(), "Unauthorized.");
            return false;
        }
        return true;
    }

}
