/*
 * A resource VersionStrategy that never versions anything: it finds no version in any path, leaves
 * paths unchanged when adding or removing one, and reports an empty version.
 */
package ls.support.configuration;

import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.VersionStrategy;

class NoVersionStrategy implements VersionStrategy {

  final LsWebConfigurer configurer;

  NoVersionStrategy(LsWebConfigurer configurer) {
    this.configurer = configurer;
  }

  @Override
  public String extractVersion(String requestPath) {
    return "";
  }

  @Override
  public String removeVersion(String requestPath, String version) {
    return requestPath;
  }

  @Override
  public String addVersion(String requestPath, String version) {
    return requestPath;
  }

  @Override
  public String getResourceVersion(Resource resource) {
    return "";
  }
}
