/*
 * Adds a property source named "staging", at the lowest precedence, to the Spring environment once
 * the bean is built. That source asks this bean, on every lookup, whether test storage is in use.
 * The answer then picks test or production hosts and buckets.
 */
package ls.support.configuration;

import java.util.Locale;

import javax.annotation.PostConstruct;

import ls.service.ServerEnvironment;
import ls.support.ActivationManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

@Component
public class StagingEnvironmentConfigurer {

  private final ConfigurableEnvironment environment;
  private final ActivationManager activationManager;
  private final ServerEnvironment serverEnvironment;

  public StagingEnvironmentConfigurer(ConfigurableEnvironment environment, ActivationManager activationManager,
                                      ServerEnvironment serverEnvironment) {
    this.environment = environment;
    this.activationManager = activationManager;
    this.serverEnvironment = serverEnvironment;
  }

  @PostConstruct
  public void registerStagingPropertySource() {
    // The source is added last, so any other property source that defines the same names overrides
    // it.
    environment.getPropertySources().addLast(createStagingPropertySource());
  }

  private PropertySource<?> createStagingPropertySource() {
    return new StagingPropertySource(this, "staging");
  }

  /**
   * Any one of these checks enables test storage, and they run in order: a non-production server,
   * the system property set to "true", the environment variable set to "true", or an activation
   * email in one of the listed domains. The environment variable is read again on every call, so a
   * change to it takes effect at the next property lookup.
   */
  boolean useTestStorage() {
    if (!serverEnvironment.isProd()) {
      return true;
    }
    if (Boolean.getBoolean("rebel.ls.metrics.use_test_storage")) {
      return true;
    }
    if (Boolean.parseBoolean(System.getenv("REBEL_LS_METRICS_USE_TEST_STORAGE"))) {
      return true;
    }
    return isInternalCompany();
  }

  /**
   * Returns false for an unactivated server or a blank email. The email is lowercased with a fixed
   * locale, so the domain comparison ignores case.
   */
  private boolean isInternalCompany() {
    if (!activationManager.isActivated()) {
      return false;
    }
    String activationEmail = activationManager.getActivationData().getEmail();
    if (StringUtils.isBlank(activationEmail)) {
      return false;
    }
    return StringUtils.endsWithAny(activationEmail.toLowerCase(Locale.US), "@vendor.example", "@vendor-alias.example", "@parent-company.example");
  }
}
