/*
 * Configures Spring MVC and the embedded Tomcat server for the web application. Spring calls the
 * overridden callbacks to set up path matching, a chain of named interceptor beans, versioned
 * static assets under /assets and an extra argument resolver, and it calls customize for the
 * servlet container. The https.port, http.port, https.* keystore and session properties decide
 * whether the server listens over HTTPS, plain HTTP or both. When HTTPS is on, a missing keystore
 * file is first created by copying one bundled on the classpath.
 */
package ls.support.configuration;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.SessionTrackingMode;

import ls.support.SupportConstants;

import org.apache.catalina.connector.Connector;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.web.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.EmbeddedServletContainerAutoConfiguration.BeanPostProcessorsRegistrar;
import org.springframework.boot.autoconfigure.web.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.MultipartAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.MimeMappings;
import org.springframework.boot.context.embedded.Ssl;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.resource.ContentVersionStrategy;
import org.springframework.web.servlet.resource.ResourceUrlEncodingFilter;
import org.springframework.web.servlet.resource.VersionResourceResolver;
import org.springframework.web.servlet.resource.VersionStrategy;
import org.springframework.web.util.UrlPathHelper;

@Component
@Configuration
@EnableWebMvc
@Import({
    DispatcherServletAutoConfiguration.class,
    HttpMessageConvertersAutoConfiguration.class,
    WebMvcAutoConfiguration.class,
    MultipartAutoConfiguration.class,
    BeanPostProcessorsRegistrar.class
})
public class LsWebConfigurer extends WebMvcConfigurerAdapter implements EmbeddedServletContainerCustomizer {

  private static final Logger log = LoggerFactory.getLogger(LsWebConfigurer.class);
  // Tomcat parses form parameters from a request body only for the methods in this list, which by
  // default holds only POST, so PUT and DELETE handlers can also read form fields; the same list
  // is applied to the extra HTTP connector and in customizeConnector.
  private static final String parseBodyMethods = "POST,PUT,DELETE";

  private final BeanFactory beanFactory;
  private final PropertyResolver propertyResolver;

  // The bean factory is kept so that interceptors and the version strategy are looked up by bean
  // name only when Spring invokes the configuration callbacks.
  public LsWebConfigurer(BeanFactory beanFactory, PropertyResolver propertyResolver) {
    this.beanFactory = beanFactory;
    this.propertyResolver = propertyResolver;
  }

  @Override
  public void configurePathMatch(PathMatchConfigurer configurer) {
    // With suffix and trailing-slash matching off, /version.json and /version/ do not reach a
    // handler mapped to /version, so each interceptor pattern below matches exactly the paths it
    // names.
    configurer.setUseSuffixPatternMatch(false);
    configurer.setUseTrailingSlashMatch(false);
    configurer.setUrlPathHelper(createUrlPathHelper());
  }

  @Override
  public void addInterceptors(final InterceptorRegistry registry) {
    // Interceptors run in registration order, and each applies only to its included patterns minus
    // its excluded ones; every bean named here must exist, or getBean throws while MVC is being
    // configured.
    registry
        .addInterceptor(beanFactory.getBean("filter.ClientIpFilterFilter", HandlerInterceptor.class))
        .addPathPatterns("/**")
        .excludePathPatterns("/jrebel/**", "/agent/**", "/api/status/**", "/api/admin/**", "/api/rebel-client/**");
    registry
        .addInterceptor(beanFactory.getBean("filter.KeepAliveFilter", HandlerInterceptor.class))
        .addPathPatterns("/jrebel/**", "/agent/**");
    registry
        .addInterceptor(beanFactory.getBean("filter.ActivationRequiredFilter", HandlerInterceptor.class))
        .addPathPatterns("/**")
        .excludePathPatterns("/activation/**", "/assets/**", "/shutdown", "/version");
    registry
        .addInterceptor(beanFactory.getBean("filter.Authenticate", HandlerInterceptor.class))
        .addPathPatterns("/jrebel/**", "/agent/**")
        .excludePathPatterns("/agent/features");
    registry
        .addInterceptor(beanFactory.getBean("filter.ActivationAction", HandlerInterceptor.class))
        .addPathPatterns("/activation/**")
        .excludePathPatterns("/activation/state");
    registry
        .addInterceptor(beanFactory.getBean("filter.ActivationWithoutUserAction", HandlerInterceptor.class))
        .addPathPatterns("/activation/", "/activation/offline");
    registry
        .addInterceptor(beanFactory.getBean("filter.ApiAuthentication", HandlerInterceptor.class))
        .addPathPatterns("/api/status/**", "/api/admin/**");
    registry
        .addInterceptor(beanFactory.getBean("filter.RestrictActionWithMigrate", HandlerInterceptor.class))
        .addPathPatterns("/token/**", "/rest/token/**", "/license/**");
    registry
        .addInterceptor(beanFactory.getBean("filter.RequiresDevelopmentFlag", HandlerInterceptor.class))
        .addPathPatterns("/d3v3l0pment/**");
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    // Assets come first from classpath:/public/ and then from the web root and are cached by
    // clients for 2 hours (7200 seconds); resourceChain(false) turns off caching of resolved
    // resources, and the versionStrategy bean picked by the active profile decides how versions
    // appear in asset URLs.
    registry
        .addResourceHandler("/assets/**")
        .addResourceLocations("classpath:/public/", "/")
        .setCachePeriod((int) TimeUnit.HOURS.toSeconds(2))
        .resourceChain(false)
        .addResolver(
            new VersionResourceResolver().addVersionStrategy(beanFactory.getBean("versionStrategy", VersionStrategy.class), "/**"));
  }

  // Only one of these two beans exists at a time: the default profile gets ContentVersionStrategy,
  // which derives each version from the file content, and the dev profile gets NoVersionStrategy.
  @Profile("default")
  @Bean(name = "versionStrategy")
  public VersionStrategy versionStrategy() {
    return new ContentVersionStrategy();
  }

  @Profile("dev")
  @Bean(name = "versionStrategy")
  public VersionStrategy devVersionStrategy() {
    return new NoVersionStrategy(this);
  }

  // @Order without a value means lowest precedence; the filter rewrites asset links in responses
  // into their versioned form.
  @Bean
  @Order
  public ResourceUrlEncodingFilter resourceUrlEncodingFilter() {
    return new ResourceUrlEncodingFilter();
  }

  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
    argumentResolvers.add(new LicenseServerUserResolver(this));
  }

  private UrlPathHelper createUrlPathHelper() {
    UrlPathHelper urlPathHelper = new UrlPathHelper();
    // Paths are matched in their still-encoded form, so an encoded slash such as %2F is not turned
    // into a path separator before matching.
    urlPathHelper.setUrlDecode(false);
    urlPathHelper.setDefaultEncoding(SupportConstants.UTF8_CHARSET.name());
    return urlPathHelper;
  }

  @Override
  public void customize(ConfigurableEmbeddedServletContainer container) {
    container.setMimeMappings(createMimeMappings());
    // Other container types get only the MIME mappings; the extra HTTP connector and the connector
    // customizer are Tomcat-specific.
    if (container instanceof TomcatEmbeddedServletContainerFactory) {
      TomcatEmbeddedServletContainerFactory factory = (TomcatEmbeddedServletContainerFactory) container;
      addHttpConnector(factory);
      factory.addConnectorCustomizers(ConnectorCustomizer.instance());
    }
  }

  private void addHttpConnector(TomcatEmbeddedServletContainerFactory factory) {
    // An extra plain-HTTP connector is added only when HTTPS runs on the main port and http.port
    // is not set to disabled; with no https.port the main port itself serves HTTP.
    if (getHttpsPort() == null || getHttpPort() == -1) {
      return;
    }
    factory.addAdditionalTomcatConnectors(createHttpConnector(getHttpPort()));
  }

  private Connector createHttpConnector(int port) {
    Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
    connector.setPort(port);
    connector.setParseBodyMethods(parseBodyMethods);
    return connector;
  }

  // Gives any connector passed in the same list of body-parsed methods as the extra HTTP
  // connector.
  static void customizeConnector(Connector connector) {
    connector.setParseBodyMethods(parseBodyMethods);
  }

  public static MimeMappings createMimeMappings() {
    // Starts from the container's default mappings, then adds or overrides ico, txt and csv, so
    // text and CSV responses declare UTF-8.
    MimeMappings mappings = new MimeMappings(MimeMappings.DEFAULT);
    mappings.add("ico", "image/x-icon");
    mappings.add("txt", "text/plain;charset=UTF-8");
    mappings.add("csv", "text/csv;charset=UTF-8");
    return mappings;
  }

  @Bean
  public HandlerMapping defaultNotFoundHandler(@Qualifier("handler.NotFoundRequestHandler") Object notFoundRequestHandler) {
    return new ConstantHandlerMapping(this, notFoundRequestHandler);
  }

  @Bean
  public ServerProperties serverProperties() {
    ServerProperties serverProperties = new ServerProperties();
    serverProperties.setContextPath(propertyResolver.getProperty("application.context", "/"));
    // The connection timeout is read from rebel.ls.http.read.timeout in milliseconds and defaults
    // to 5 minutes, that is 300000.
    serverProperties.setConnectionTimeout(propertyResolver.getProperty("rebel.ls.http.read.timeout", Integer.class, (int) TimeUnit.MINUTES.toMillis(5)));
    serverProperties.setUseForwardHeaders(true);
    // Cookie-only tracking keeps session ids out of URLs; forward headers make request scheme and
    // host follow the proxy headers.
    serverProperties.getSession().setTrackingModes(ImmutableSet.of(SessionTrackingMode.COOKIE));

    // Guava's Optional.or calls the supplier only when https.port is unset, so the main port is
    // the HTTPS port if one is configured and otherwise whatever the supplier built over this
    // configurer returns.
    serverProperties.setPort(Optional.fromNullable(getHttpsPort()).or(ConfigurerSupplier.of(this)));

    serverProperties.setSsl(createSsl());

    // Secure cookies are forced only when the property is set; they are not tied to whether HTTPS
    // is enabled.
    if (propertyResolver.getProperty("rebel.ls.forceSecureCookie", Boolean.class, false)) {
      serverProperties.getSession().getCookie().setSecure(true);
    }

    return serverProperties;
  }

  private Ssl createSsl() {
    // Returning null leaves SSL unconfigured; this is the only path that reaches getKeyStoreFile,
    // so the keystore is copied only when HTTPS is enabled.
    if (getHttpsPort() == null) {
      return null;
    }
    Ssl ssl = new Ssl();
    ssl.setKeyStore(getKeyStoreFile().getPath());
    ssl.setKeyStorePassword(propertyResolver.getProperty("https.keyStorePassword", ""));
    ssl.setKeyStoreType(propertyResolver.getProperty("https.keyStoreType", "JKS"));
    ssl.setKeyAlias(propertyResolver.getProperty("https.keyAlias"));
    return ssl;
  }

  private File getKeyStoreFile() {
    // A relative https.keyStore, and the default conf/generated.keystore, resolve against the
    // working directory. When the file is missing, its parent directories are created and the
    // bundled ls-generated.keystore is copied there once; later starts reuse the file, and an I/O
    // failure aborts startup with IllegalStateException.
    final File keyStoreFile = propertyResolver.getProperty("https.keyStore", File.class, new File("conf/generated.keystore")).getAbsoluteFile();
    if (!keyStoreFile.exists()) {
      log.warn("Copying pre-generated keystore.");
      try {
        FileUtils.forceMkdirParent(keyStoreFile);
        final InputStream in = LsWebConfigurer.class.getClassLoader().getResourceAsStream("ls-generated.keystore");
        final OutputStream out = new FileOutputStream(keyStoreFile);
        try {
          IOUtils.copy(in, out);
        } finally {
          in.close();
          out.close();
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return keyStoreFile;
  }

  /**
   * Port for secure (HTTPS) web traffic.
   * If {@link #getHttpPort()} returns different value than <code>-1</code> HTTP traffic will also be served on that port.
   */
  private Integer getHttpsPort() {
    // Null means HTTPS is off; createSsl and addHttpConnector both test for it.
    return propertyResolver.getProperty("https.port", Integer.class, null);
  }

  /**
   * Port for plain http web traffic. Could be disabled by using <code>disabled</code> value if {@link #getHttpsPort()} is provided.
   * If not provided it defaults to port <code>9000</code>.
   */
  final int getHttpPort() {
    // For example, "8443" gives 8443, an unset property gives 9000 and "disabled" gives -1, while
    // any other non-numeric value makes parseInt throw NumberFormatException.
    String httpPort = propertyResolver.getProperty("http.port", String.valueOf(9000));
    if ("disabled".equals(httpPort)) {
      return -1;
    }
    return Integer.parseInt(httpPort);
  }

}
