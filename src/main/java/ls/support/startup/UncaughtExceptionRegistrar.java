/*
 * Installs the logging handler as the JVM-wide default for uncaught thread exceptions when the
 * bean starts and removes it when the bean is destroyed.
 */
package ls.support.startup;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UncaughtExceptionRegistrar {

  /**
   * Package-private so LoggingExceptionHandler writes through this logger.
   */
  static final Logger log = LoggerFactory.getLogger(UncaughtExceptionRegistrar.class);

  @PostConstruct
  public void install() {
    Thread.setDefaultUncaughtExceptionHandler(LoggingExceptionHandler.getInstance());
  }

  @PreDestroy
  public void uninstall() {
    Thread.setDefaultUncaughtExceptionHandler(null);
  }
}
