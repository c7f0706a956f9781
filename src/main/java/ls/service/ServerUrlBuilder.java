/*
 * Builds absolute server URLs. The host comes from the rebel.ls.host system property when it is
 * set, and otherwise from the current HTTP request. Methods that read the request get it from
 * Spring's RequestContextHolder, so they work only on a thread bound to a request.
 * getConfiguredBaseUrl needs no request: it uses the configured context path and the presence of
 * https.port instead.
 */
package ls.service;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import ls.repository.model.AccessGroup;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class ServerUrlBuilder implements BaseUrlProvider {
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    @Value("${application.context:}") private String contextPath;



    @Value("${https.port:#{null}}") private String httpsPort;

    public String buildTokenUrl(AccessGroup accessGroup) {
        return getBaseUrl() + '/' + accessGroup.getAuthToken();
    }

    public String getBaseUrl() {
        HttpServletRequest req = currentRequest();
        String baseUrl = buildRequestBaseUrl(req);
        return StringUtils.stripEnd(baseUrl, "/");
    }

    private HttpServletRequest currentRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    private String buildRequestBaseUrl(final HttpServletRequest req) {
        String host = getConfiguredHost();
        if (StringUtils.isBlank(host)) {
            // When a host is configured it replaces both server name and port, while the scheme
            // and context path still come from the request.
            host = req.getServerName() + portSuffix(req);
        }
        return formatUrl(
                req.getScheme(),
                host,
                req.getContextPath()
        );
    }

    private String formatUrl(final String scheme, final String host, final String contextPath) {
        return String.format("%s://%s/%s", scheme, host, contextPath.replaceFirst("^/", ""));
    }

    private String portSuffix(final HttpServletRequest req) {
        // Default ports are omitted: https on 443 or http on 80 gives an empty suffix, and http on
        // 8080 gives :8080. Any scheme other than https is compared against port 80.
        return SCHEME_HTTPS.equals(req.getScheme()) ?
                443 == req.getServerPort() ? "" : ":" + req.getServerPort() :
                80 == req.getServerPort() ? "" : ":" + req.getServerPort();
    }

    @Nullable
    public String getConfiguredBaseUrl() {
        String host = getConfiguredHost();
        if (StringUtils.isBlank(host)) {
            return null;
        }
        // Only whether https.port is set decides the scheme; its value is never put into the URL.
        // No port is appended to the configured host.
        String scheme = httpsPort == null ? SCHEME_HTTP : SCHEME_HTTPS;
        return formatUrl(
                scheme,
                host,
                contextPath
        );
    }

    private String getConfiguredHost() {
        return System.getProperty("rebel.ls.host");
    }

    public String withContextPath(String url) {
        String servletContext = currentRequest().getContextPath();
        // An empty context path means a root deployment, so the url is returned unchanged.
        if (!"".equals(servletContext)) {
            url = servletContext + url;
        }
        return url;
    }
}
