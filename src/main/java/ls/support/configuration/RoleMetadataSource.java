/*
 * Turns the application's access annotations into Spring Security attributes for method calls.
 * findAttributes reads the method's annotations, and the fallback base class moves on to the class
 * when that yields null. rolesFrom returns ROLE_ plus the permission for either RequiresPermission
 * annotation, an authenticated-or-remembered requirement for AuthRequired, an empty list for
 * PublicAccess, and null when none applies.
 */
package ls.support.configuration;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import licenseserver.web.RequiresPermission;
import licenseserver.web.SecurityAnnotations;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.method.AbstractFallbackMethodSecurityMetadataSource;
import org.springframework.security.access.vote.AuthenticatedVoter;

class RoleMetadataSource extends AbstractFallbackMethodSecurityMetadataSource {

  @Override
  public Collection<ConfigAttribute> getAllConfigAttributes() {
    return null;
  }

  @Override
  protected Collection<ConfigAttribute> findAttributes(Method method, Class<?> targetClass) {
    // AnnotationUtils.getAnnotations also resolves bridge methods, so generic overrides see the
    // annotations declared in source.
    return rolesFrom(AnnotationUtils.getAnnotations(method));
  }

  @Override
  protected Collection<ConfigAttribute> findAttributes(Class<?> clazz) {
    return rolesFrom(clazz.getAnnotations());
  }

  private List<ConfigAttribute> rolesFrom(Annotation[] annotations) {
    // No annotations yields null, which lets the base class fall back to class-level attributes.
    if (ArrayUtils.isEmpty(annotations)) {
      return null;
    }
    // The first permission annotation in array order wins: permission "ADMIN" becomes the single
    // attribute "ROLE_ADMIN".
    for (Annotation annotation : annotations) {
      if (annotation instanceof RequiresPermission) {
        RequiresPermission requiresPermission = (RequiresPermission) annotation;
        return Collections.<ConfigAttribute>singletonList(new SecurityConfig("ROLE_" + requiresPermission.permission()));
      }
      if (annotation instanceof SecurityAnnotations.RequiresPermission) {
        SecurityAnnotations.RequiresPermission requiresPermission = (SecurityAnnotations.RequiresPermission) annotation;
        return Collections.<ConfigAttribute>singletonList(new SecurityConfig("ROLE_" + requiresPermission.value()));
      }
    }
    // a permission wins over these; the top-level AuthRequired/PublicAccess are meta-annotated with the nested ones
    for (Annotation annotation : annotations) {
      if (isA(annotation, SecurityAnnotations.AuthRequired.class)) {
        return Collections.<ConfigAttribute>singletonList(new SecurityConfig(AuthenticatedVoter.IS_AUTHENTICATED_REMEMBERED));
      }
      if (isA(annotation, SecurityAnnotations.PublicAccess.class)) {
        // empty, not null: no check, and no fallback to the class annotations
        return Collections.emptyList();
      }
    }
    // Null, not empty, so class annotations still get a chance to apply.
    return null;
  }

  private static boolean isA(Annotation annotation, Class<? extends Annotation> type) {
    // True when the annotation is the type itself or is meta-annotated with it, so composed
    // annotations count.
    return type.isInstance(annotation) || AnnotationUtils.isAnnotationMetaPresent(annotation.annotationType(), type);
  }
}
