package ls.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import ls.util.VersionComparator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Version and revision of this build, read from {@code version.properties} beside this class,
 * which the build fills in.
 */
public final class VersionInfo {

  private static final String UNKNOWN = "unknown";

  /** Version of the agent protocol this server speaks. */
  private static final String COMPATIBILITY_VERSION = "1.1";

  private static final Properties BUILD_INFO = loadBuildInfo();

  /** Latest stable version announced by the update site, if known. */
  private static volatile String overriddenVersion;

  private VersionInfo() {
  }

  public static String getVersion() {
    return buildValue("version");
  }

  public static String getRevision() {
    return buildValue("revision");
  }

  public static String getCompatibilityVersion() {
    return COMPATIBILITY_VERSION;
  }

  @Nullable
  public static String getOverriddenVersion() {
    return overriddenVersion;
  }

  public static void setOverriddenVersion(@Nullable String version) {
    overriddenVersion = StringUtils.trimToNull(version);
  }

  /**
   * @return true if the update site announced a version newer than this one.
   */
  public static boolean needsUpdate() {
    String latest = overriddenVersion;
    return latest != null && VersionComparator.getInstance().compareVersions(getVersion(), latest) < 0;
  }

  private static String buildValue(String key) {
    String value = BUILD_INFO.getProperty(key);
    // an unfiltered placeholder means the build did not supply the value
    if (StringUtils.isBlank(value) || value.startsWith("@")) {
      return UNKNOWN;
    }
    return value.trim();
  }

  private static Properties loadBuildInfo() {
    Properties properties = new Properties();
    InputStream in = VersionInfo.class.getResourceAsStream("version.properties");
    if (in == null) {
      return properties;
    }
    try {
      properties.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read version.properties", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return properties;
  }
}
