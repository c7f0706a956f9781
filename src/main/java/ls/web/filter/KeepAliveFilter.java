/*
 * Adds a Keep-Alive header to responses after the handler runs, with timeout and max taken from
 * configuration.
 */
package ls.web.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component(KeepAliveFilter.FILTER_NAME)
public class KeepAliveFilter extends HandlerInterceptorAdapter {

    public static final String FILTER_NAME = "filter.KeepAliveFilter";

    private static final String KEEP_ALIVE_HEADER = "Keep-Alive";

    @Value("${rebel.ls.keepalive.timeout:5}")
    private int timeoutSeconds;

    @Value("${rebel.ls.keepalive.max:50}")
    private int maxConnections;

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
        // With the defaults the header reads timeout=5, max=50. Spring skips postHandle when the
        // handler throws, so such responses go out without this header.
        response.setHeader(KEEP_ALIVE_HEADER,
                String.format("timeout=%d, max=%d", timeoutSeconds, maxConnections));
    }
}
