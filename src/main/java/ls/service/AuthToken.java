/*
 * Wraps a login token string, trimmed to empty if null, with the installation GUID read at
 * construction, which verification uses as salt.
 */
package ls.service;

import javax.validation.constraints.NotNull;

import licenseserver.repository.SystemSettingsRepository;

import org.apache.commons.lang3.StringUtils;

/**
 * Hold login information that are valid for the current installation
 */
public class AuthToken {
    final String salt;
    @NotNull
    private final String value;

    AuthToken(String value, SystemSettingsRepository settingsRepository) {
        this.salt = settingsRepository.getOrCreateGuid();
        this.value = StringUtils.trimToEmpty(value);
    }

    public String getEmail() {
        return getParts()[0];
    }

    public String getValue() {
        return value;
    }

    /**
     * Splits at the first pipe only, so a hash containing pipes stays whole in part 1. An empty
     * value gives an empty array, and getEmail then fails on index 0.
     */
    final String[] getParts() {
        return StringUtils.split(value, "|", 2);
    }
}
