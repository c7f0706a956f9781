/*
 * Interceptor that rejects requests from addresses outside the configured IP restriction subnets
 * with a 403 and stops the handler chain. Requests from local addresses always pass, and so do all
 * requests while no subnets are configured.
 */
package ls.web.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import licenseserver.repository.SettingsManager;
import ls.util.NetworkInterfaces;
import ls.util.SubnetMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component(ClientIpFilter.FILTER_NAME)
public class ClientIpFilter extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ClientIpFilter.class);

    public static final String FILTER_NAME = "filter.ClientIpFilterFilter";

    private final SettingsManager settingsManager;

    public ClientIpFilter(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        if (isClientIpBlocked(request)) {
            logger.info("Forbidden GUI request from remote address {} to path {}", request.getRemoteAddr(), request.getRequestURI());
            response.sendError(HttpStatus.FORBIDDEN.value(), "Unaccepted IP address");
            return false;
        }
        return true;
    }

    private boolean isClientIpBlocked(HttpServletRequest request) {
        // The remote address is normalized with SubnetMatcher.firstAddress before the local and
        // subnet checks, and the subnet list is read from SettingsManager on each request.
        String clientIp = SubnetMatcher.firstAddress(request.getRemoteAddr());
        if (NetworkInterfaces.anyAddressLocal(clientIp)) {
            return false;
        }
        List<String> subnets = this.settingsManager.getIpRestrictionSubnets();
        // An empty list turns the restriction off. Otherwise one matching subnet is enough; with
        // two subnets configured, a client inside either one is allowed.
        if (subnets.isEmpty()) {
            return false;
        }
        return !SubnetMatcher.isInAnySubnet(clientIp, subnets);
    }
}
