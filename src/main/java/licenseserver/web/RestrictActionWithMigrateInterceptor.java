package licenseserver.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import licenseserver.repository.SystemSettingsRepository;
import ls.web.filter.ClientErrorException;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Refuses changes to teams and licenses while a migration to License Management runs.
 */
@Service(RestrictActionWithMigrateInterceptor.BEAN_NAME)
public class RestrictActionWithMigrateInterceptor extends HandlerInterceptorAdapter {

  public static final String BEAN_NAME = "filter.RestrictActionWithMigrate";
  private final SystemSettingsRepository settings;

  public RestrictActionWithMigrateInterceptor(SystemSettingsRepository settings) {
    this.settings = settings;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    if (settings.isLmMigrating()) {
      // GlobalExceptionHandler answers with the referring page and this error (or JSON 400)
      throw new ClientErrorException("This action is not allowed while the migration to License Management is in progress.");
    }
    return true;
  }
}
