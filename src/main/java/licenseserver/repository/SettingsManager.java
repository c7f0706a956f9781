/*
 * Exposes typed application settings, such as mail delivery, SMTP, IP restriction subnets,
 * miscellaneous options and saved flags, on top of one string value per Setting key. Reads go
 * through getStringSetting and getSetting to SettingRepository.findSetting, then are parsed as
 * integer, boolean or a JSON list of strings, with a default when the value is null. Each write
 * loads the Setting, replaces its value and saves it at once, so a form save issues one save per
 * key.
 */
package licenseserver.repository;

import static ls.repository.model.Setting.Key.*;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.Setting;
import ls.repository.model.Setting.Key;
import ls.util.JsonService;
import ls.web.form.MiscSettingsForm;
import ls.web.form.SmtpSettingsForm;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class SettingsManager {

  final static Logger log = LoggerFactory.getLogger(SettingsManager.class);

  private final JsonService jsonMapper;
  private final SettingRepository settingRepository;

  public SettingsManager(JsonService jsonMapper, SettingRepository settingRepository) {
    this.jsonMapper = jsonMapper;
    this.settingRepository = settingRepository;
  }

  // ---------- Email ----------

  public boolean hasUseZtMailService() {
    // True once any value is stored for the key, even false; shouldUseZtMailService reads the
    // value itself.
    return getStringSetting(USE_ZT_MAIL_SERVICE) != null;
  }

  public boolean isSmtpHostSet() {
    return StringUtils.isNotEmpty(getSmtpSettings().getHost());
  }

  public boolean shouldUseZtMailService() {
    // Defaults to true when unset, so the SMTP check only matters when false is stored: false with
    // an empty host still gives true.
    return getBooleanSetting(USE_ZT_MAIL_SERVICE, true) || !isSmtpHostSet();
  }

  public void setUseZtMailService(boolean useZTMailService) {
    log.debug("Setting.setUseZTMailService() {}", useZTMailService);
    setBooleanSetting(USE_ZT_MAIL_SERVICE, useZTMailService);
  }

  @Nonnull
  public SmtpSettingsForm getSmtpSettings() {
    final SmtpSettingsForm form = new SmtpSettingsForm();
    form.setHost(getStringSetting(SMTP_HOST));
    form.setUser(getStringSetting(SMTP_USER));
    form.setPassword(getStringSetting(SMTP_PASSWORD));
    form.setPort(getIntegerSetting(SMTP_PORT));
    form.setSsl(getBooleanSetting(SMTP_SSL, false));
    form.setTls(getBooleanSetting(SMTP_TLS, false));
    form.setFrom(getStringSetting(SMTP_FROM));
    return form;
  }

  public void saveSmtpSettings(@Nonnull SmtpSettingsForm form) {
    log.info("Saving smtp settings: {}", form);
    setSettingValue(SMTP_HOST, form.getHost());
    setSettingValue(SMTP_USER, form.getUser());
    // A null password leaves the stored one as it is; a given password is trimmed before saving.
    if (form.getPassword() != null) {
      setSettingValue(SMTP_PASSWORD, form.getPassword().trim());
    }
    // A null port clears the stored value, which getIntegerSetting then reads back as null.
    setSettingValue(SMTP_PORT, form.getPort() != null ? Integer.toString(form.getPort()) : null);
    setSettingValue(SMTP_SSL, String.valueOf(form.getSsl()));
    setSettingValue(SMTP_TLS, String.valueOf(form.getTls()));
    setSettingValue(SMTP_FROM, form.getFrom());
  }

  public void resetSmtpSettings() {
    // Switches back to the mail service and clears every SMTP value, storing an explicit false for
    // SSL and TLS.
    setUseZtMailService(true);
    setSettingValue(SMTP_HOST, null);
    setSettingValue(SMTP_USER, null);
    setSettingValue(SMTP_PASSWORD, null);
    setSettingValue(SMTP_PORT, null);
    setSettingValue(SMTP_SSL, String.valueOf(false));
    setSettingValue(SMTP_TLS, String.valueOf(false));
    setSettingValue(SMTP_FROM, null);
  }

  // ---------- IP restriction settings ----------

  @Nonnull
  public List<String> getIpRestrictionSubnets() {
    // Each entry is one subnet string as stored; an unset value comes back as an empty list.
    return getListSetting(IP_RESTRICTION_SUBNET);
  }

  public void setIpRestrictionSubnets(List<String> subnets) {
    setListSetting(IP_RESTRICTION_SUBNET, subnets);
  }

  // ---------- Misc settings ----------

  @Nonnull
  public MiscSettingsForm getMiscSettings() {
    final MiscSettingsForm form = new MiscSettingsForm();
    form.setForbidOfflineTokens(isForbidOfflineTokens());
    form.setAllowUsageReporting(isAllowUsageReporting());
    form.setSendEmailWhenSeatsRunningOut(isSendEmailWhenSeatsRunningOut());
    form.setOverrideAverageRedeployTime(isOverrideAverageRedeployTime());
    form.setAverageRedeployTime(getAverageRedeployTime());
    return form;
  }

  public void saveMiscSettings(@Nonnull MiscSettingsForm form) {
    log.info("Miscellaneous settings to be saved: {}", form);
    setBooleanSetting(MISC_FORBID_OFFLINE_TOKENS, form.isForbidOfflineTokens());
    setBooleanSetting(MISC_ALLOW_USAGE_REPORTING, form.isAllowUsageReporting());
    setBooleanSetting(MISC_SEND_EMAIL_WHEN_SEATS_RUNNING_OUT, form.isSendEmailWhenSeatsRunningOut());
    setBooleanSetting(MISC_OVERRIDE_AVERAGE_REDEPLOY_TIME, form.isOverrideAverageRedeployTime());
    // With the override off, the stored redeploy time is left as it was.
    if (form.isOverrideAverageRedeployTime()) {
      setIntegerSetting(MISC_AVERAGE_REDEPLOY_TIME, form.getAverageRedeployTime());
    }
    // Set after the field writes, so the flag is written only when none of them threw.
    markMiscSettingsSaved();
  }

  // ---------- Saved flags ----------

  public boolean isMailServerSettingsSaved() {
    return isConfigurationSaved(MAIL_SERVER_SETTINGS_SAVED);
  }

  public void markMailServerSettingsSaved() {
    setBooleanSetting(MAIL_SERVER_SETTINGS_SAVED, true);
  }

  public boolean isMiscSettingSaved() {
    return isConfigurationSaved(MISC_SETTING_SAVED);
  }

  private void markMiscSettingsSaved() {
    setBooleanSetting(MISC_SETTING_SAVED, true);
  }

  private boolean isConfigurationSaved(@Nonnull Key key) {
    Boolean saved = getBooleanSetting(key, false);
    log.debug("Setting.isConfigurationSaved(), {} = {}", key, saved);
    return Boolean.TRUE.equals(saved);
  }

  // ---------- Misc ----------

  public boolean isForbidOfflineTokens() {
    return getBooleanSetting(MISC_FORBID_OFFLINE_TOKENS, false);
  }

  public boolean isSendEmailWhenSeatsRunningOut() {
    // Defaults to true when unset, as does isAllowUsageReporting.
    return getBooleanSetting(MISC_SEND_EMAIL_WHEN_SEATS_RUNNING_OUT, true);
  }

  public boolean isOverrideAverageRedeployTime() {
    return getBooleanSetting(MISC_OVERRIDE_AVERAGE_REDEPLOY_TIME, false);
  }

  public int getAverageRedeployTime() {
    Integer time = getIntegerSetting(MISC_AVERAGE_REDEPLOY_TIME);
    if (time != null) {
      return time;
    }
    return 146;
  }

  public boolean isEmailDomainVerified() {
    return getBooleanSetting(EMAIL_DOMAIN_VERIFICATION, false);
  }

  public void setEmailDomainVerification(boolean status) {
    setBooleanSetting(EMAIL_DOMAIN_VERIFICATION, status);
  }

  public boolean isAllowUsageReporting() {
    return getBooleanSetting(MISC_ALLOW_USAGE_REPORTING, true);
  }

  // ---------- Primitives ----------

  @Nullable
  private Integer getIntegerSetting(@Nonnull Key key) {
    final String value = getStringSetting(key);
    if (value != null) {
      // Throws NumberFormatException when the stored text is not a valid int.
      return Integer.parseInt(value);
    }
    return null;
  }

  private boolean getBooleanSetting(@Nonnull Key key, boolean defaultValue) {
    final String value = getStringSetting(key);
    if (value != null) {
      // Any stored text other than true, ignoring case, reads as false; the default applies only
      // to a missing value.
      return Boolean.parseBoolean(value);
    }
    return defaultValue;
  }

  private void setSettingValue(@Nonnull Key key, @Nullable String value) {
    // findSetting returns a new Setting when the key has no row, so the save below inserts it on
    // the first write.
    final Setting setting = getSetting(key);
    setting.setValue(value);
    saveSetting(setting);
  }

  private void saveSetting(Setting setting) {
    settingRepository.save(setting);
  }

  private void setBooleanSetting(@Nonnull Key key, boolean value) {
    setSettingValue(key, Boolean.toString(value));
  }

  private void setIntegerSetting(@Nonnull Key key, int value) {
    setSettingValue(key, Integer.toString(value));
  }

  @Nullable
  private String getStringSetting(@Nonnull Key key) {
    return getSetting(key).getValue();
  }

  @Nonnull
  private List<String> getListSetting(@Nonnull Key key) {
    final String value = getStringSetting(key);
    // Null or blank text reads as a fresh empty list instead of going to the JSON parser.
    if (StringUtils.isBlank(value)) {
      return new ArrayList<>();
    }
    return jsonMapper.parseList(value, String.class);
  }

  private void setListSetting(@Nonnull Key key, List<String> value) {
    // A null or empty list is stored as null, which getListSetting reads back as an empty list.
    if (CollectionUtils.isEmpty(value)) {
      setSettingValue(key, null);
      return;
    }
    setSettingValue(key, jsonMapper.toJson(value));
  }

  @Nonnull
  private Setting getSetting(@Nonnull Key key) {
    return settingRepository.findSetting(key);
  }
}
