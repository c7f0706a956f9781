package licenseserver.web;

import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * Keeps the security context of the web console in the HTTP session.
 */
@Component
public class SecurityContextRepository extends HttpSessionSecurityContextRepository {
}
