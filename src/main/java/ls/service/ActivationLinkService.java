/*
 * Builds activation and password-reset URLs and turns their tokens back into fields. The last path
 * segment of each URL is a pipe-delimited message encrypted with the AES key from system settings.
 * Each create method puts its fields in its own order, encrypts them and appends the result under
 * its own path on the server base URL. parseToken only decrypts and splits, so callers must know
 * which link type they hold to read the fields.
 */
package ls.service;

import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.RebelClient;
import ls.util.DateFormats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActivationLinkService {
    private static final Logger log = LoggerFactory.getLogger(ActivationLinkService.class);

    private final SystemSettingsRepository settingsRepository;
    private final ServerUrlBuilder urlProvider;

    public ActivationLinkService(SystemSettingsRepository settingsRepository, ServerUrlBuilder urlProvider) {
        this.settingsRepository = settingsRepository;
        this.urlProvider = urlProvider;
    }

    /**
     * Before encryption the fields are the current epoch millis, the client id and the owning
     * rebel user's id; e.g. time 123, client 42 and user 7 give "123|42|7".
     */
    public String createClientActivationLink(RebelClient client) {
        String msg = String.format("%s|%s|%s", currentTimeMillis(), client.getId(), client.getRebelUser().getId());
        String tokenValue = settingsRepository.getAesKey().encrypt(msg);

        return urlProvider.getBaseUrl() + "/rebel-client/activate/" + tokenValue;
    }

    public String createUserActivationLink(LicenseServerUser user) {
        // The field order differs from the client link: email comes first, then user id, then
        // time.
        String msg = String.format("%s|%s|%s", user.getEmail(), user.getId(), currentTimeMillis());
        String tokenValue = settingsRepository.getAesKey().encrypt(msg);

        return urlProvider.getBaseUrl() + "/user/activation/" + tokenValue;
    }

    public String createPasswordResetLink(LicenseServerUser user) {
        // The literal "reset" at index 0 gives this token four fields, followed by user id,
        // password link id and time.
        String msg = String.format("reset|%s|%s|%s", user.getId(), user.getPasswordLinkId(), currentTimeMillis());
        String tokenValue = settingsRepository.getAesKey().encrypt(msg);

        return urlProvider.getBaseUrl() + "/user/reset-password/" + tokenValue;
    }

    /**
     * All three links read the time through DateFormats.now(), so they share one clock source.
     */
    private long currentTimeMillis() {
        return DateFormats.now().getTime();
    }

    /**
     * A failure in decryption or splitting is logged with the token and yields an empty array, so
     * callers must check the length before indexing. split also drops trailing empty fields.
     */
    public String[] parseToken(String token) {
        try {
            String decrypted = settingsRepository.getAesKey().decrypt(token);
            return decrypted.split("\\|");
        } catch (Exception e) {
            log.info("Unable to process url token: '{}'", token, e);
            return new String[0];
        }
    }
}
