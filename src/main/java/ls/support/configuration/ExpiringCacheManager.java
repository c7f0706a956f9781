/*
 * Gives each Spring cache its own map that drops an entry one hour after it was written, instead
 * of keeping it forever.
 */
package ls.support.configuration;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

class ExpiringCacheManager extends ConcurrentMapCacheManager {

  final SpringConfiguration configuration;

  ExpiringCacheManager(SpringConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected Cache createConcurrentMapCache(String name) {
    ConcurrentMap<Object, Object> map = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .<Object, Object>build()
        .asMap();
    // The false flag stops the cache from storing null values.
    return new ConcurrentMapCache(name, map, false);
  }
}
