/*
 * Resolves a fixed set of property names to staging or production URLs and bucket names. For each
 * lookup it asks the configurer whether test storage is on. Any name not in that set resolves to
 * null, which Spring treats as "not defined here" and passes on to other sources.
 */
package ls.support.configuration;

import org.springframework.core.env.PropertySource;

class StagingPropertySource extends PropertySource<String> {

  final StagingEnvironmentConfigurer configurer;

  StagingPropertySource(StagingEnvironmentConfigurer configurer, String name) {
    super(name);
    this.configurer = configurer;
  }

  /**
   * For example, "api-host" resolves to the "api-staging" host when test storage is on and to the
   * "api" host when it is off. Every other name returns null.
   */
  public String resolveStagingValue(String property) {
    if ("update-site-host".equals(property)) {
      return String.format("https://%s.vendor.example", isStaging() ? "update-staging" : "update");
    }
    else if ("headless-host".equals(property)) {
      return String.format("https://%s.vendor.example", isStaging() ? "headless-staging" : "headless");
    }
    else if ("ztlm-host".equals(property)) {
      return String.format("https://%s.vendor.example", isStaging() ? "licenses-staging" : "licenses");
    }
    else if ("api-host".equals(property)) {
      return String.format("https://%s.vendor.example", isStaging() ? "api-staging" : "api");
    }
    else if ("support-bucket".equals(property)) {
      return isStaging() ? "ls-support-tickets-test" : "ls-support-tickets";
    }
    else if ("octopush-url".equals(property)) {
      return String.format("https://%s.vendor.example/v2/event", isStaging() ? "api-staging" : "api");
    }
    return null;
  }

  /**
   * The answer is never cached, so each property lookup runs the configurer's checks again.
   */
  private boolean isStaging() {
    return configurer.useTestStorage();
  }

  @Override
  public Object getProperty(String name) {
    return resolveStagingValue(name);
  }
}
