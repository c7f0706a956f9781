/*
 * Root Spring configuration. It scans the ls and licenseserver packages, naming beans without
 * their "ls." prefix, loads application.properties, and turns on transactions, caching and AspectJ
 * proxies. After construction, init fixes the English locale and runs the H2 fixer and then the
 * database migrator. It defines the Hikari pool and an Ebean server over it, whose entity classes
 * come from a classpath scan. It also defines a JDBC template, the transaction manager used by
 * @Transactional, an HTTP client, validation and message bundles, two cache managers and the
 * Thymeleaf view chain.
 */
package ls.support.configuration;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.EbeanServerFactory;
import com.avaje.ebean.config.ServerConfig;
import com.avaje.ebean.springsupport.txn.SpringAwareJdbcTransactionManager;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.persistence.Entity;
import javax.sql.DataSource;

import ls.support.SupportConstants;
import ls.support.VersionInfo;
import ls.support.startup.DatabaseMigrator;
import ls.support.startup.H2DatabaseFixer;
import ls.util.HttpUtils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.thymeleaf.spring4.SpringTemplateEngine;
import org.thymeleaf.spring4.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.spring4.view.ThymeleafViewResolver;

@Configuration
@ComponentScan(basePackages = {"ls", "licenseserver"}, nameGenerator = StripPrefixBeanNameGenerator.class)
@PropertySource("classpath:/application.properties")
@EnableTransactionManagement(proxyTargetClass = true, order = 0)
@EnableCaching
@EnableAspectJAutoProxy
public class SpringConfiguration implements TransactionManagementConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(SpringConfiguration.class);

  private final Environment environment;

  public SpringConfiguration(Environment environment) {
    this.environment = environment;
    logger.info("Data directory = {}", environment.getProperty("rebel.ls.dataDir"));
    logger.info("Database full url = {}", environment.getProperty("db.default.url"));
  }

  @PostConstruct
  public void init() {
    // The true flag makes the locale inheritable, so threads started later from this one also
    // default to English.
    LocaleContextHolder.setLocale(Locale.ENGLISH, true);

    // The fixer runs before migration, on a database located through the same environment
    // properties.
    new H2DatabaseFixer(environment).run();
    new DatabaseMigrator(environment).migrate();
  }

  // shutdownManaged is called when the context closes.
  @Bean(destroyMethod = "shutdownManaged")
  public EbeanServer ebeanServer(DataSource dataSource) {
    ServerConfig serverConfig = new ServerConfig();
    serverConfig.setClasses(listEntityClasses());
    serverConfig.setDataSource(dataSource);
    // The Spring-aware manager lets Ebean take part in transactions that Spring opens on the same
    // DataSource.
    serverConfig.setExternalTransactionManager(new SpringAwareJdbcTransactionManager());
    serverConfig.setDefaultServer(false);
    // Neither default nor globally registered, so code must use this injected bean rather than
    // Ebean's static lookup.
    serverConfig.setRegister(false);

    return EbeanServerFactory.create(serverConfig);
  }

  private List<Class<?>> listEntityClasses() {
    // false disables the default component filters, so only @Entity classes match.
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));

    List<Class<?>> classes = new ArrayList<>();
    // Only ls.repository.model and its subpackages are scanned; entities elsewhere are not
    // registered with Ebean.
    for (BeanDefinition bd : scanner.findCandidateComponents("ls.repository.model")) {
      try {
        classes.add(Class.forName(bd.getBeanClassName()));
      } catch (ClassNotFoundException e) {
        // An unloadable entity class aborts bean creation, and with it startup.
        throw new IllegalStateException(e);
      }
    }
    logger.debug("Ebean models: {}", classes);
    return classes;
  }

  @Bean
  public HikariDataSource dataSource() {
    return createDataSource(environment);
  }

  // Static and taking a PropertyResolver, so a pool can be built from any property source outside
  // this context.
  public static HikariDataSource createDataSource(PropertyResolver environment) {
    HikariConfig config = new HikariConfig();
    config.setDriverClassName(environment.getProperty("db.default.driver"));
    config.setJdbcUrl(environment.getProperty("db.default.url"));
    config.setUsername(environment.getProperty("db.default.username"));
    config.setPassword(environment.getProperty("db.default.password"));
    config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(10));
    // Defaults to 10 connections and to auto-commit off when the properties are absent; the
    // connection timeout is 10000 ms and leak detection is 20000 ms.
    config.setMaximumPoolSize(environment.getProperty("db.default.maximum-pool-size", Integer.class, 10));
    config.setAutoCommit(environment.getProperty("db.default.autoCommit", Boolean.class, false));
    config.setLeakDetectionThreshold(TimeUnit.SECONDS.toMillis(20));
    return new HikariDataSource(config);
  }

  @Bean
  public NamedParameterJdbcTemplate jdbc(DataSource dataSource) {
    return new NamedParameterJdbcTemplate(dataSource);
  }

  @Bean
  public PlatformTransactionManager txManager() {
    // In a @Configuration class, calling dataSource() returns the singleton bean, so this manager
    // and the Ebean server share one pool.
    return new DataSourceTransactionManager(dataSource());
  }

  @Override
  public PlatformTransactionManager annotationDrivenTransactionManager() {
    // Again the txManager bean, so @Transactional uses this DataSource-based manager.
    return txManager();
  }

  @Bean
  public CloseableHttpClient httpClient() {
    // A 10-second request config applies to every request, and the User-Agent carries the running
    // version.
    return HttpClientBuilder.create()
      .setDefaultRequestConfig(HttpUtils.buildRequestConfig(10, TimeUnit.SECONDS))
      .setUserAgent("LicenseServer/" + VersionInfo.getVersion())
      .build();
  }

  @Bean
  public Validator mvcValidator(MessageSource messageSource) {
    LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
    // Bean Validation messages are resolved through the same message source as the rest of the
    // application.
    validator.setValidationMessageSource(messageSource);
    return validator;
  }

  @Bean
  public ResourceBundleMessageSource messageSource() {
    ResourceBundleMessageSource source = new ResourceBundleMessageSource();
    // Basenames are searched in order, so a key in ls_messages overrides the same key in the
    // Hibernate Validator bundle.
    source.setBasenames("ls_messages", "org/hibernate/validator/ValidationMessages");
    return source;
  }

  // Static so it is registered before other beans, letting ${...} placeholders such as
  // contentSecurityPolicy resolve.
  @Bean
  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }

  @Bean
  @Primary
  public CacheManager cacheManager() {
    // With names given up front, the set is fixed: asking for any other cache name returns null
    // instead of creating one.
    return new ConcurrentMapCacheManager(
      "internalStorage",
      "setting",
      "activationStore",
      "seatReservationKey",
      "activationHasAdmin",
      "userInvitationEmailCount");
  }

  @Bean
  public CacheManager timeoutCacheManager() {
    return new ExpiringCacheManager(this);
  }

  @Description("Thymeleaf Template Resolver")
  @Bean
  public SpringResourceTemplateResolver templateResolver() {
    SpringResourceTemplateResolver resolver = new SpringResourceTemplateResolver();
    // A view named "login" resolves to classpath:/WEB-INF/views/login.html.
    resolver.setPrefix("classpath:/WEB-INF/views/");
    resolver.setSuffix(".html");
    resolver.setTemplateMode("HTML");
    resolver.setCharacterEncoding(SupportConstants.UTF8_CHARSET.name());
    // Templates are re-read on every render, so edits show without a restart.
    resolver.setCacheable(false);
    return resolver;
  }

  @Description("Thymeleaf Template Engine")
  @Bean
  public SpringTemplateEngine templateEngine() {
    SpringTemplateEngine engine = new SpringTemplateEngine();
    engine.setTemplateResolver(templateResolver());
    // Message expressions in templates use the same bundles as validation.
    engine.setTemplateEngineMessageSource(messageSource());
    return engine;
  }

  @Description("Thymeleaf View Resolver")
  @Bean
  public ThymeleafViewResolver viewResolver() {
    ThymeleafViewResolver resolver = new ThymeleafViewResolver();
    resolver.setTemplateEngine(templateEngine());
    resolver.setCharacterEncoding(SupportConstants.UTF8_CHARSET.name());
    resolver.setOrder(1);
    return resolver;
  }
}
