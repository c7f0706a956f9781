/*
 * Decides whether a request needs a CSRF token check. GET, HEAD, TRACE and OPTIONS never do, and
 * neither do requests carrying the expected CSRF header value or any X-Requested-With header; all
 * other requests do.
 */
package ls.support.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import ls.support.SupportConstants;

import org.springframework.security.web.util.matcher.RequestMatcher;

class CsrfRequiredMatcher implements RequestMatcher {

  private final Set<String> methods;

  final LsWebSecurityConfig config;

  CsrfRequiredMatcher(LsWebSecurityConfig config) {
    this.config = config;

    // Matching against this set is exact and case sensitive, so a lowercase "get" counts as a
    // writing method.
    this.methods = new HashSet<>(Arrays.asList("GET", "HEAD", "TRACE", "OPTIONS"));
  }

  @Override
  public boolean matches(HttpServletRequest request) {
    boolean isReadMethod = this.methods.contains(request.getMethod());
    if (isReadMethod) {
      return false;
    }
    String headerName = SupportConstants.CSRF_HEADER.getKey();
    String headerValue = SupportConstants.CSRF_HEADER.getValue();
    // A missing header makes getHeader return null, and equals then yields false, so the check
    // moves on.
    boolean isLegitimateRequest = headerValue.equals(request.getHeader(headerName));
    if (isLegitimateRequest) {
      return false;
    }
    // Any value of X-Requested-With, even an empty one, exempts the request.
    return request.getHeader("X-Requested-With") == null;
  }
}
