/*
 * Boots the license server as a Spring Boot web application on embedded Tomcat. run first loads
 * configuration into system properties, then builds a SpringApplication from this class, which
 * imports the shared Spring configuration, and registers four listeners. One writes the pid file,
 * one logs each connector's port once the container is up, one logs version, system properties and
 * JVM arguments when the context is prepared, and one logs a shutdown notice when the context
 * closes.
 */
package ls;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ls.support.AdminOnly;
import ls.support.VersionInfo;
import ls.support.configuration.SpringConfiguration;
import ls.util.ConfigLoader;

import org.apache.catalina.connector.Connector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.system.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextClosedEvent;

@AdminOnly
@Import(SpringConfiguration.class)
public class Startup
{
  private static final Logger LOG = LoggerFactory.getLogger(Startup.class);

  /**
   * Loads the configuration into system properties.
   */
  public static void prepareWorkspace()
  {
    ConfigLoader.loadIntoSystemProperties();
  }

  public static void start(String[] args)
  {
    new Startup().run(args);
  }

  ConfigurableApplicationContext run(String[] args)
  {
    // Runs before SpringApplication is created so the loaded values are already system properties
    // when Spring builds its environment from them.
    prepareWorkspace();
    SpringApplication app = new SpringApplication(Startup.class);
    app.setBannerMode(Banner.Mode.LOG);
    // Forces a web application context, so the Tomcat factory bean below is used to start an
    // embedded server.
    app.setWebEnvironment(true);
    app.addListeners(pidFileWriter(), containerListener(), preparedListener(), closedListener());
    return app.run(args);
  }

  final void logStartupInfo()
  {
    LOG.info("Starting License Server {} (commit: {})", VersionInfo.getVersion(), VersionInfo.getRevision());
    LOG.info("System properties: \n{}", systemProperties());
    LOG.info("Current command: {}", commandLine());
  }

  /**
   * @return all system properties except for some known big ones
   */
  private String systemProperties()
  {
    // These keys hold long path lists, or a line break in the case of line.separator, which would
    // spoil the one-property-per-line output.
    Set<String> bigProps = new HashSet<>(Arrays.asList("java.class.path", "java.library.path", "line.separator", "sun.boot.class.path", "surefire.real.class.path"));
    StringBuilder sb = new StringBuilder();
    // The TreeSet sorts keys alphabetically; stringPropertyNames includes only entries whose key
    // and value are both strings.
    for (String key : new TreeSet<>(System.getProperties().stringPropertyNames()))
    {
      if (bigProps.contains(key))
      {
        continue;
      }
      sb.append(key).append("=").append(System.getProperty(key)).append("\n");
    }
    return sb.toString();
  }

  private List<String> commandLine()
  {
    // These are the JVM's own arguments, such as -D and -X options, not the arguments passed to
    // main.
    return ManagementFactory.getRuntimeMXBean().getInputArguments();
  }

  private ApplicationPidFileWriter pidFileWriter()
  {
    // The pid file path comes from ConfigLoader, the same file Shutdown waits on to disappear
    // after a stop request.
    return new ApplicationPidFileWriter(ConfigLoader.getPidFile());
  }

  private ApplicationListener<EmbeddedServletContainerInitializedEvent> containerListener()
  {
    return this::logConnectors;
  }

  private void logConnectors(EmbeddedServletContainerInitializedEvent containerEvent)
  {
    EmbeddedServletContainer container = containerEvent.getEmbeddedServletContainer();

    // Only a Tomcat container is inspected; any other container type logs no connector lines.
    if (TomcatEmbeddedServletContainer.class.isInstance(container))
    {
      TomcatEmbeddedServletContainer tomcatContainer = TomcatEmbeddedServletContainer.class.cast(container);
      for (Connector connector : tomcatContainer.getTomcat().getService().findConnectors())
      {
        final String address = String.format("/0.0.0.0:%d", connector.getLocalPort());
        if (connector.getSecure())
        {
          LOG.info("Listening for HTTPS on port {}", address);
        }
        else
        {
          LOG.info("Listening for HTTP on {}", address);
        }
      }
    }
  }

  private ApplicationListener<ApplicationPreparedEvent> preparedListener()
  {
    // ApplicationPreparedEvent fires before the context is refreshed, so the startup info is
    // logged before the connector lines.
    return event -> logStartupInfo();
  }

  private ApplicationListener<ContextClosedEvent> closedListener()
  {
    return event -> logShutdown();
  }

  final void logShutdown()
  {
    LOG.info("License Server application is shutting down ..");
    LOG.warn("Shutdown actions are complete. HOLD ON FOR A COUPLE OF SECONDS WHILE THE DATABASE IS BEING COMPACTED!");
  }

  /**
   * Supplies the container factory the web context uses, which is why logConnectors receives a
   * TomcatEmbeddedServletContainer.
   */
  @Bean(name = "embeddedServletContainerFactory")
  public TomcatEmbeddedServletContainerFactory tomcatContainerFactory()
  {
    return new TomcatEmbeddedServletContainerFactory();
  }

}
