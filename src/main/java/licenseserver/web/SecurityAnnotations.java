package licenseserver.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;

import org.springframework.security.core.Authentication;

/**
 * Access rules and login services of the web console.
 * <p/>
 * The top-level types of the same names in this package are the same things: the annotations are meta-annotated
 * with (or, for {@link RequiresPermission}, read alongside) these ones, and the services implement these interfaces.
 * {@code RoleMetadataSource} turns the annotations into method security attributes.
 */
public final class SecurityAnnotations {

  private SecurityAnnotations() {
  }

  /**
   * The handler needs a logged-in (or remembered) user.
   */
  @Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  public @interface AuthRequired {
  }

  /**
   * The handler is open to everyone, also inside a class that needs a login or a permission.
   */
  @Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  public @interface PublicAccess {
  }

  /**
   * The handler needs a user who has the permission (authority {@code ROLE_<permission>}).
   */
  @Target({ElementType.TYPE, ElementType.METHOD})
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  public @interface RequiresPermission {
    Permission value();
  }

  /**
   * Puts a user into the security context of the current session.
   */
  public interface LoginService {

    void login(LicenseServerUser user);
  }

  /**
   * Answers access errors of the security filter chain, and sets the remember-me cookie after a login.
   */
  public interface AccessDeniedHandler extends org.springframework.security.web.access.AccessDeniedHandler {

    void loginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication);
  }
}
