/*
 * Stops a second copy of the application from starting on the same machine by binding loopback
 * port 15359 once the bean is constructed and holding the socket until close. A bind failure
 * aborts startup with an explanatory message. With rebel.ls.ignoreDuplicate true no socket is
 * opened, and close then has only a null to close.
 */
package ls.support.startup;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Highest precedence orders this bean ahead of other ordered components.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class SingleInstanceLock implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(SingleInstanceLock.class);

  @Value("${rebel.ls.ignoreDuplicate:false}")
  private boolean ignoreDuplicate;

  private ServerSocket lockSocket;

  @PostConstruct
  public void acquire() {
    lockSocket = createLockSocket();
  }

  @Nullable
  private ServerSocket createLockSocket() {
    if (ignoreDuplicate) {
      return null;
    }
    log.debug("Starting check.");
    try {
      return new ServerSocket(15359, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
    } catch (BindException e) {
      throw new IllegalStateException("Another instance of the application is already running.", e);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    IOUtils.closeQuietly(lockSocket);
    log.debug("Closed lock.");
  }
}
