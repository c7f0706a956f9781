package licenseserver.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ls.repository.model.Permission;

/**
 * Same as {@link SecurityAnnotations.RequiresPermission}, written as {@code @RequiresPermission(permission = ...)}.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresPermission {
  Permission permission();
}
