package ls.support.configuration;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import licenseserver.web.AccessDeniedHandler;
import licenseserver.web.RememberMeServices;
import licenseserver.web.SecurityContextRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@Configuration
@EnableWebSecurity
public class LsWebSecurityConfig extends WebSecurityConfigurerAdapter {

  private final LicenseServerUserRepository userRepository;
  private final AccessDeniedHandler accessDeniedHandler;
  private final RememberMeServices rememberMeServices;
  private final SecurityContextRepository securityContextRepository;
  private final SystemSettingsRepository rememberMeKeyProvider;

  /**
   * Must resolve from the properties, otherwise placeholder resolution fails when this bean is
   * created.
   */
  @Value("${contentSecurityPolicy}")
  private String contentSecurityPolicy;

  public LsWebSecurityConfig(LicenseServerUserRepository userRepository, RememberMeServices rememberMeServices,
                             AccessDeniedHandler accessDeniedHandler, SecurityContextRepository securityContextRepository,
                             SystemSettingsRepository rememberMeKeyProvider) {
    this.userRepository = userRepository;
    this.accessDeniedHandler = accessDeniedHandler;
    this.rememberMeServices = rememberMeServices;
    this.securityContextRepository = securityContextRepository;
    this.rememberMeKeyProvider = rememberMeKeyProvider;
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) throws Exception {
    // The repository itself serves as the UserDetailsService for username lookup.
    auth.userDetailsService(userRepository);
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // Requests matching the excluded prefixes skip this whole chain, including authentication,
    // CSRF and the headers below.
    http.requestMatcher(requestMatcher());
    http.exceptionHandling().accessDeniedHandler(accessDeniedHandler);
    http.csrf()
      .ignoringAntMatchers("/api/**")
      .csrfTokenRepository(new HttpSessionCsrfTokenRepository())
      .requireCsrfProtectionMatcher(csrfRequireMatcher());

    // Denies framing, sends the configured CSP, adds nosniff, sends no HSTS header and asks
    // browsers to block pages on detected XSS.
    http.headers()
      .frameOptions().deny()
      .contentSecurityPolicy(contentSecurityPolicy).and()
      .contentTypeOptions().and()
      .httpStrictTransportSecurity().disable()
      .xssProtection().block(true);

    http.securityContext().securityContextRepository(securityContextRepository);
    http.logout();
    // getOrCreateGuid is called once, when the chain is built, and its result signs remember-me
    // tokens.
    http.rememberMe().key(rememberMeKeyProvider.getOrCreateGuid()).rememberMeServices(rememberMeServices);
  }

  @Override
  public void configure(WebSecurity web) {
    web.httpFirewall(firewall());
  }

  /**
   * True for every path except those under the four prefixes, which is why it is negated.
   */
  private RequestMatcher requestMatcher() {
    return new NegatedRequestMatcher(new OrRequestMatcher(
      new AntPathRequestMatcher("/jrebel/**"),
      new AntPathRequestMatcher("/agent/**"),
      new AntPathRequestMatcher("/api/rebel-client/**"),
      new AntPathRequestMatcher("/assets/**")
    ));
  }

  private HttpFirewall firewall() {
    DefaultHttpFirewall firewall = new DefaultHttpFirewall();
    // Lets paths containing %2F through instead of having the firewall reject them.
    firewall.setAllowUrlEncodedSlash(true);
    return firewall;
  }

  private RequestMatcher csrfRequireMatcher() {
    // A new matcher is built each time, holding a reference back to this configuration.
    return new CsrfRequiredMatcher(this);
  }
}
