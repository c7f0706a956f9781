/*
 * Checks GUI login credentials against either an LDAP domain or a local user's stored password,
 * and records one global error when they fail. A local user is found by email, and pending users
 * count as absent. A found user's domain replaces whatever domain the form carried. If a domain
 * with an id is then set, authentication goes to LDAP. Otherwise the local password is checked.
 */
package ls.support.validation;

import licenseserver.repository.LdapDomainRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LdapDomain;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Role;
import ls.service.LdapAuthService;
import ls.web.form.Login;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class LoginValidator implements Validator {

  private static final Logger log = LoggerFactory.getLogger(LoginValidator.class);
  private final LdapAuthService ldapAuthService;
  private final LicenseServerUserRepository userRepository;
  private final LdapDomainRepository ldapDomainRepository;

  public LoginValidator(LdapAuthService ldapAuthService, LicenseServerUserRepository userRepository,
                        LdapDomainRepository ldapDomainRepository) {
    this.ldapAuthService = ldapAuthService;
    this.userRepository = userRepository;
    this.ldapDomainRepository = ldapDomainRepository;
  }

  @Override
  public boolean supports(Class<?> type) {
    return Login.class.isAssignableFrom(type);
  }

  @Override
  public void validate(Object object, Errors errors) {
    // The cast is safe only for objects that passed supports, that is Login or a subclass.
    Login login = (Login) object;
    LicenseServerUser user = userRepository.findByEmail(login.getEmail());
    if (user != null && user.isPending()) {
      // Pending users should not be able to log in
      user = null;
    }
    if (user != null) {
      // The stored user's domain wins over the form's domain, even when it is null, so a local
      // user without a domain always takes the password branch.
      login.setDomain(user.getDomain());
    }
    // When no local user matched, a domain id sent with the form still sends the login to LDAP.
    if (login.getDomain() != null && login.getDomain().getId() != null) {
      LdapDomain domain = ldapDomainRepository.findById(login.getDomain().getId());
      LicenseServerUser ldapUser = ldapAuthService.login(domain, login.getEmail(), login.getPassword());
      if (ldapUser == null) {
        // A global error rather than a field error, so the form shows one message without saying
        // whether the email or the password was wrong.
        errors.reject("ls.login.error", "Authentication failed.");
        return;
      }
      log.info("User {} from LDAP domain {} successfully logged in into License Server GUI with role {}",
          login.getEmail(), domain.getName(), Role.toStringShort(ldapUser.getRole()));
    }
    else if (user != null && user.isValidPassword(login.getPassword())) {
      log.info("User {} successfully logged in into License Server GUI", login.getEmail());
    }
    else {
      // Only the masked password is logged, which reveals its length and nothing else.
      log.info("GUI login failed: wrong username/password! (username='{}', password='{}')", login.getEmail(), maskPassword(login.getPassword()));
      errors.reject("ls.login.error", "Invalid username or password.");
    }
  }

  /**
   * Replaces every character with an asterisk. For example "secret" becomes "******", and null
   * becomes an empty string.
   */
  private static String maskPassword(String password) {
    if (password == null) {
      return "";
    }
    return StringUtils.repeat("*", password.length());
  }
}
