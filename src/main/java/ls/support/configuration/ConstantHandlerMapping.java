/*
 * Spring MVC handler mapping that returns the same handler for every request, whatever its path or
 * method.
 */
package ls.support.configuration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.handler.AbstractHandlerMapping;

class ConstantHandlerMapping extends AbstractHandlerMapping {

  final Object handler;
  final LsWebConfigurer configurer;

  ConstantHandlerMapping(LsWebConfigurer configurer, Object handler) {
    this.configurer = configurer;
    this.handler = handler;
  }

  @Override
  protected Object getHandlerInternal(HttpServletRequest request) {
    return handler;
  }

  /**
   * Integer.MAX_VALUE is the lowest precedence in Spring's ordering, so every other mapping is
   * asked first and this one acts as the catch-all.
   */
  @Override
  public int getOrder() {
    return Integer.MAX_VALUE;
  }
}
