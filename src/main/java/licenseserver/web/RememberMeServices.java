package licenseserver.web;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;

import org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices;
import org.springframework.stereotype.Service;

/**
 * Remember-me cookie {@value LoginController#REMEMBER_ME}, signed with the installation GUID
 * (the same key that {@code LsWebSecurityConfig} gives to the remember-me configuration).
 */
@Service
public class RememberMeServices extends TokenBasedRememberMeServices {

  public RememberMeServices(SystemSettingsRepository keyProvider, LicenseServerUserRepository userRepository) {
    super(keyProvider.getOrCreateGuid(), userRepository);
    setCookieName(LoginController.REMEMBER_ME);
    // LoginController calls loginSuccess only when the user ticked "remember me"
    setAlwaysRemember(true);
  }
}
