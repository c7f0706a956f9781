package ls.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.service.BaseUrlProvider;
import ls.util.JsonUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The activation state of this License Server: who activated it, and whether its first administrator exists.
 * The activation is kept as JSON in internal storage, so it survives a restart.
 */
@Service
public class ActivationManager {

  private static final ObjectMapper mapper = new ObjectMapper();

  private final SystemSettingsRepository settings;
  private final LicenseServerUserRepository users;
  private final BaseUrlProvider urlProvider;

  // this bean through its proxy, so that calls from within it use the caches too
  @Lazy
  @Autowired
  private ActivationManager self;

  public ActivationManager(SystemSettingsRepository settings, LicenseServerUserRepository users, BaseUrlProvider urlProvider) {
    this.settings = settings;
    this.users = users;
    this.urlProvider = urlProvider;
  }

  /**
   * Stores who activated the server. Called while serving the activation request, whose address becomes the base URL.
   */
  @CacheEvict(cacheNames = "activationStore", allEntries = true)
  public void activate(String firstName, String lastName, String email, String company) throws IOException {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("firstName", firstName);
    data.put("lastName", lastName);
    data.put("email", email);
    data.put("company", company);
    data.put("activationId", UUID.randomUUID().toString());
    data.put("baseUrl", urlProvider.getBaseUrl());
    settings.putValue(InternalStorage.Key.ACTIVATION_DATA, mapper.writeValueAsString(data));
  }

  public boolean isActivated() {
    // activate() always assigns an activation id
    return cached().getActivationData().getActivationId() != null;
  }

  /**
   * Only a positive answer is cached: once the first administrator exists, the server stays ready.
   */
  @Cacheable(cacheNames = "activationHasAdmin", unless = "!#result")
  public boolean hasAdmin() {
    return users.countAdministrators() > 0;
  }

  public boolean isReady() {
    return isActivated() && cached().hasAdmin();
  }

  private ActivationManager cached() {
    // self is missing only when this object was made outside Spring
    return self != null ? self : this;
  }

  @Cacheable("activationStore")
  public ActivationData getActivationData() {
    String serverGuid = settings.getOrCreateGuid();
    String json = settings.getString(InternalStorage.Key.ACTIVATION_DATA);
    if (json == null) {
      return new ActivationData(null, null, null, null, null, null, serverGuid);
    }
    JsonNode data;
    try {
      data = JsonUtils.parse(json);
    } catch (IOException e) {
      throw new IllegalStateException("Stored activation data is unreadable", e);
    }
    return new ActivationData(
        data.path("firstName").textValue(),
        data.path("lastName").textValue(),
        data.path("email").textValue(),
        data.path("company").textValue(),
        data.path("activationId").textValue(),
        data.path("baseUrl").textValue(),
        serverGuid);
  }
}
