/*
 * Exposes JSON endpoints under api/cls. They read, store and clear an authentication token kept in
 * system settings, return statistics when the statistics service says they are due, and record a
 * statistics timestamp. The proxy endpoint forwards any request below /proxy to the host named by
 * the "ztlm-host" property and relays the reply. Upstream HTTP errors are passed back as they
 * arrive, while connection failures become a 500. The class requires authentication, and the token
 * endpoints also require MANAGE_LICENSES_V2.
 */
package licenseserver.web;

import static ls.util.TimeUtil.now;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.repository.model.Permission;
import ls.service.ClsStatisticsService;
import ls.support.VersionInfo;
import ls.web.request.SaveClsAuthenticationTokenRequest;
import ls.web.response.ClsStatisticsResponse;
import licenseserver.web.AuthRequired;
import licenseserver.web.RequiresPermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@AuthRequired
@RestController
@RequestMapping("api/cls")
public class ClsController {

    private static final Logger log = LoggerFactory.getLogger(ClsController.class);

    @Resource
    private ClsStatisticsService clsService;
    @Resource
    private PropertyResolver properties;
    @Resource
    private SystemSettingsRepository internalStorage;

    @GetMapping("/token")
    @RequiresPermission(permission = Permission.MANAGE_LICENSES_V2)
    public Object getToken() {
        // Returns a one-entry map {"token": value}; after deleteToken the value can be null, which
        // singletonMap accepts.
        return Collections.singletonMap("token", internalStorage.getString(InternalStorage.Key.CLS_AUTHENTICATION_TOKEN));
    }

    @PostMapping("/token")
    @RequiresPermission(permission = Permission.MANAGE_LICENSES_V2)
    public void saveToken(@Valid @RequestBody SaveClsAuthenticationTokenRequest request) {
        internalStorage.putValue(InternalStorage.Key.CLS_AUTHENTICATION_TOKEN, request.getToken());
    }

    @DeleteMapping("/token")
    @RequiresPermission(permission = Permission.MANAGE_LICENSES_V2)
    public void deleteToken() {
        // Clears the token by writing null under the same key that getToken reads.
        internalStorage.putValue(InternalStorage.Key.CLS_AUTHENTICATION_TOKEN, null);
    }

    @GetMapping("/statistics")
    public Object statistics() {
        if (clsService.isClsStatisticsDue()) {
            return new ClsStatisticsResponse(clsService.collectStatistics());
        } else {
            // The caller always gets a response object; a null payload tells it that nothing is
            // due.
            return new ClsStatisticsResponse(null); // not due yet
        }
    }

    // stores the current time as the statistics timestamp
    @PostMapping("/statistics")
    public void recordStatisticsTimestamp() {
        internalStorage.putLong(InternalStorage.Key.CLS_STATISTICS_TIMESTAMP, now().getTime());
    }

    @RequestMapping("/proxy/**")
    public ResponseEntity<String> proxy(
            @RequestBody(required=false) String content,
            HttpMethod method,
            HttpServletRequest request) {

        // The pattern includes the context path so that it can be matched against the full request
        // URI. With context "/ls" and URI "/ls/api/cls/proxy/v1/users", "v1/users" is extracted
        // and becomes "api/v1/users".
        String servletPath = request.getContextPath() + "/api/cls/proxy/**";
        String path = String.format("api/%s", new AntPathMatcher().extractPathWithinPattern(servletPath, request.getRequestURI()));
        // build(true) treats the path and the raw query string as already encoded, so they are not
        // encoded a second time.
        URI uri = UriComponentsBuilder.fromUri(clsHost()).path(path).query(request.getQueryString()).build(true).toUri();

        HttpHeaders headers = new HttpHeaders();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // Cookies and accept-encoding are not copied. Every other header keeps only its first
            // value, because getHeader returns a single value and set replaces any earlier one.
            if (!Arrays.asList("cookie", "accept-encoding").contains(headerName.toLowerCase(Locale.ROOT))) {
                headers.set(headerName, request.getHeader(headerName));
            }
        }
        // Overwrites any incoming User-Agent with "License-Server/<version>/<guid>", taking the
        // guid from system settings.
        headers.set("User-Agent", String.format("License-Server/%s/%s", VersionInfo.getVersion(), internalStorage.getOrCreateGuid()));

        // With RestTemplate's default error handling, a 4xx or 5xx reply throws
        // HttpStatusCodeException and a failure to connect throws ResourceAccessException; the
        // handlers below deal with both.
        ResponseEntity<String> response = new RestTemplate().exchange(uri, method, new HttpEntity<>(content, headers), String.class);
        return ResponseEntity.status(response.getStatusCode()).headers(filterHeaders(response.getHeaders())).body(response.getBody());
    }

    private HttpHeaders filterHeaders(HttpHeaders receivedHeaders) {
        // the body is passed on as a whole string, so the upstream transfer-encoding is dropped
        HttpHeaders resultHeaders = new HttpHeaders();
        for (Map.Entry<String, List<String>> header : receivedHeaders.entrySet()) {
            if (!"transfer-encoding".equalsIgnoreCase(header.getKey())) {
                resultHeaders.put(header.getKey(), header.getValue());
            }
        }
        return resultHeaders;
    }

    @ExceptionHandler
    public Object handleStatusError(HttpStatusCodeException e) {
        // Relays the upstream error status, filtered headers and body unchanged; getRawStatusCode
        // also keeps status codes that HttpStatus does not list.
        return ResponseEntity.status(e.getRawStatusCode()).headers(filterHeaders(e.getResponseHeaders())).body(e.getResponseBodyAsString());
    }

    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public void handleNoConnection(ResourceAccessException e) {
        // Only the message is logged, and the client receives a 500 with an empty body.
        log.warn("No connection: {}", e.getMessage());
    }

    private URI clsHost() {
        // The property is read on every proxy call; getRequiredProperty throws
        // IllegalStateException if it is not set.
        return URI.create(properties.getRequiredProperty("ztlm-host"));
    }

}
