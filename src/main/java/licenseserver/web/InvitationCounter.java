/*
 * Spring caches getCounter per id, so later calls return the same AtomicInteger and increments
 * persist while the cache entry lives.
 */
package licenseserver.web;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class InvitationCounter {

  protected InvitationCounter() {
  }

  @Cacheable(cacheNames = "userInvitationEmailCount")
  public AtomicInteger getCounter(long id) {
    return new AtomicInteger(0);
  }

}
