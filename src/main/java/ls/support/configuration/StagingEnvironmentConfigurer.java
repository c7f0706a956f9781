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
  private final ActivationManager supportSettings;
  private final ServerEnvironment featureToggles;

  public StagingEnvironmentConfigurer(ConfigurableEnvironment environment, ActivationManager supportSettings,
                                      ServerEnvironment featureToggles) {
    this.environment = environment;
    this.supportSettings = supportSettings;
    this.featureToggles = featureToggles;
  }

  @PostConstruct
  public void registerStagingPropertySource() {
    environment.getPropertySources().addLast(createStagingPropertySource());
  }

  private PropertySource<?> createStagingPropertySource() {
    return new StagingPropertySource(this, "staging");
  }

  boolean useTestStorage() {
    if (!featureToggles.isProd()) {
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

  private boolean isInternalCompany() {
    if (!supportSettings.isActivated()) {
      return false;
    }
    String supportEmail = supportSettings.getActivationData().getEmail();
    if (StringUtils.isBlank(supportEmail)) {
      return false;
    }
    return StringUtils.endsWithAny(supportEmail.toLowerCase(Locale.US), "@vendor.example", "@vendor-alias.example", "@parent-company.example");
  }
}
