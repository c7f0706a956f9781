package ls.support;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Who activated this License Server, as given at activation. All but the server GUID are null
 * while the server is not activated.
 */
public class ActivationData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String company;
  private final String activationId;
  private final String baseUrl;
  private final String serverGuid;

  public ActivationData(String firstName, String lastName, String email, String company,
                        String activationId, String baseUrl, String serverGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.company = company;
    this.activationId = activationId;
    this.baseUrl = baseUrl;
    this.serverGuid = serverGuid;
  }

  @Nullable
  public String getFirstName() {
    return firstName;
  }

  @Nullable
  public String getLastName() {
    return lastName;
  }

  @Nullable
  public String getFullName() {
    return StringUtils.trimToNull(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
  }

  @Nullable
  public String getEmail() {
    return email;
  }

  @Nullable
  public String getCompany() {
    return company;
  }

  /**
   * @return the id this server was given when it was activated.
   */
  @Nullable
  public String getActivationId() {
    return activationId;
  }

  /**
   * @return the address the server was activated at, without a trailing slash.
   */
  @Nullable
  public String getBaseUrl() {
    return baseUrl;
  }

  public String getServerGuid() {
    return serverGuid;
  }
}
