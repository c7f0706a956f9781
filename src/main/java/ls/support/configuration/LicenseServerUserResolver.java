/*
 * Lets MVC controller methods declare a LicenseServerUser parameter and receive the current
 * principal. supportsParameter accepts any parameter of that type or a subtype. resolveArgument
 * reads the request principal as a Spring Security Authentication and returns its principal, or
 * null when nobody is authenticated.
 */
package ls.support.configuration;

import ls.repository.model.LicenseServerUser;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

class LicenseServerUserResolver implements HandlerMethodArgumentResolver {

  final LsWebConfigurer configurer;

  LicenseServerUserResolver(LsWebConfigurer configurer) {
    this.configurer = configurer;
  }

  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    return LicenseServerUser.class.isAssignableFrom(parameter.getParameterType());
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
    // The cast assumes the request principal is an Authentication; any other Principal type throws
    // ClassCastException here.
    Authentication authentication = (Authentication) webRequest.getUserPrincipal();
    if (authentication == null || !authentication.isAuthenticated()) {
      return null;
    }
    // The principal is returned without a type check, so binding works only if authentication
    // stored a LicenseServerUser there.
    return authentication.getPrincipal();
  }
}
