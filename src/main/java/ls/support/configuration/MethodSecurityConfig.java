/*
 * Turns on Spring method security with pre/post annotations and adds RoleMetadataSource, so the
 * application's own permission and access annotations also become method access rules.
 */
package ls.support.configuration;

import org.springframework.security.access.method.MethodSecurityMetadataSource;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

@EnableGlobalMethodSecurity(prePostEnabled = true)
public class MethodSecurityConfig extends GlobalMethodSecurityConfiguration {

  @Override
  protected MethodSecurityMetadataSource customMethodSecurityMetadataSource() {
    return new RoleMetadataSource();
  }
}
