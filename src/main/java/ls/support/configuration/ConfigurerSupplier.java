/*
 * Adapts a configurer to a raw Guava Supplier: each get call asks the configurer for its HTTP port
 * at that moment, rather than caching it.
 */
package ls.support.configuration;

import com.google.common.base.Supplier;

final class ConfigurerSupplier implements Supplier {

  private final LsWebConfigurer configurer;

  private ConfigurerSupplier(LsWebConfigurer configurer) {
    this.configurer = configurer;
  }

  @Override
  public Object get() {
    return this.configurer.getHttpPort();
  }

  /**
   * Returns a new wrapper on each call.
   */
  public static Supplier of(LsWebConfigurer configurer) {
    return new ConfigurerSupplier(configurer);
  }
}
