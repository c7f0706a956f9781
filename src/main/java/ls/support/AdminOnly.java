package ls.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that is reached only from outside the application: the command-line entry points that an
 * administrator runs (start, stop, status, password reset) and the functions the database calls
 * (H2 aliases). Nothing in the application calls it, so its names must be kept as they are.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AdminOnly {
}
