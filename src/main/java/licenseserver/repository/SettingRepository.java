/*
 * Loads one Setting by key through Ebean, caching the result per key in the setting cache, and
 * saves settings back.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import javax.annotation.Nonnull;

import ls.repository.model.Setting;
import ls.repository.model.Setting.Key;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class SettingRepository {

  private final EbeanServer server;

  SettingRepository(EbeanServer server) {
    this.server = server;
  }

  @Nonnull
  @Cacheable("setting")
  public Setting findSetting(@Nonnull Key key) {
    // Runs only on a cache miss, since a cached key returns without entering this body.
    SettingsManager.log.debug("Cache miss k:{}!", key);
    Setting setting = server.find(Setting.class).where().idEq(key.name()).findUnique();
    // A missing row becomes a new, unsaved Setting with this key and a null value, so callers
    // never get null and the first save creates the row.
    if (setting == null) {
      setting = new Setting();
      setting.setKey(key);
      setting.setValue(null);
    }
    return setting;
  }

  public void save(Setting setting) {
    server.save(setting);
  }
}
