/*
 * Supplies one shared, stateless Tomcat connector customizer that passes each connector it is
 * given to the static customizeConnector method of LsWebConfigurer.
 */
package ls.support.configuration;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.context.embedded.tomcat.TomcatConnectorCustomizer;

final class ConnectorCustomizer implements TomcatConnectorCustomizer {

  private static final ConnectorCustomizer INSTANCE = new ConnectorCustomizer();

  /**
   * The private constructor keeps INSTANCE as the only object, handed out by instance().
   */
  private ConnectorCustomizer() {

  }

  @Override
  public void customize(Connector connector) {
    LsWebConfigurer.customizeConnector(connector);
  }

  public static TomcatConnectorCustomizer instance() {
    return INSTANCE;
  }
}
