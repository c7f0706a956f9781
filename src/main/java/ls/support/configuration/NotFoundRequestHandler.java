/*
 * Handles requests that no other handler matched, and tells a mistyped page apart from a request
 * for an access group's token link. The request path, without the context path and the leading
 * slash, is looked up as an auth token. A match renders the token page. Otherwise the handler
 * answers 404 and shows the requested URI.
 */
package ls.support.configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import licenseserver.repository.AccessGroupRepository;
import ls.util.NetworkInterfaces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

@Component(NotFoundRequestHandler.BEAN_NAME)
public class NotFoundRequestHandler implements Controller {

  private static final Logger log = LoggerFactory.getLogger(NotFoundRequestHandler.class);

  public static final String BEAN_NAME = "handler.NotFoundRequestHandler";

  private final AccessGroupRepository groupRepository;

  public NotFoundRequestHandler(AccessGroupRepository groupRepository) {
    this.groupRepository = groupRepository;
  }

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
    log.debug("Handler for request not found: [{}] client IP {}", request, request.getRemoteAddr());
    // For a request to "/ctx/abc123" with context path "/ctx", this should yield "abc123",
    // assuming normalizePath strips the context path and leaves a leading slash.
    String authToken = NetworkInterfaces.normalizePath(request.getContextPath(), request.getRequestURI()).replaceFirst("^/", "");
    // A known token shows the token-not-found view without setting a status, so the response keeps
    // its default status.
    if (groupRepository.findByAuthToken(authToken) != null) {
      return new ModelAndView("tokens/tokenNotFound");
    }
    // The raw request URI is passed to the view so the page can show what was asked for.
    return new ModelAndView("actionNotFound", HttpStatus.NOT_FOUND)
        .addObject("requestAsString", request.getRequestURI());
  }
}
