/*
 * Issues and checks login tokens of the form email|hash, where the hash covers the email, the
 * installation GUID and the user's stored password. findUser recomputes that input from the
 * current stored password and verifies it against the token's hash part. A token therefore stays
 * valid only while the email, GUID and password are unchanged. isValid and loadUserByToken share
 * findUser: the first returns a boolean and the second throws when nothing matches.
 */
package ls.service;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.util.PasswordHasher;

import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserTokenService {
    private final SystemSettingsRepository settingsRepository;
    private final LicenseServerUserRepository userRepository;

    public UserTokenService(SystemSettingsRepository settingsRepository, LicenseServerUserRepository userRepository) {
        this.settingsRepository = settingsRepository;
        this.userRepository = userRepository;
    }

    /**
     * Token format: {@code email|hash(email + installation guid + password)}.
     */
    @Nonnull
    public AuthToken createToken(@Nonnull LicenseServerUser user) {
        // Uses the password value stored on the entity, so any change to it invalidates tokens
        // issued earlier.
        String hashedPassword = hash(user.getEmail() + settingsRepository.getOrCreateGuid() + user.getPassword());
        return new AuthToken(user.getEmail() + "|" + hashedPassword, settingsRepository);
    }

    private String hash(String str) {
        return PasswordHasher.hashPassword(str);
    }

    public boolean isValid(@Nonnull AuthToken token) {
        return findUser(token) != null;
    }

    /**
     * Returns the matching user, or throws UsernameNotFoundException whose message is the raw
     * token.
     */
    @Nullable
    public LicenseServerUser loadUserByToken(String token) {
        LicenseServerUser user = findUser(parseToken(token));
        if (user == null) {
            throw new UsernameNotFoundException(token);
        }
        return user;
    }

    private LicenseServerUser findUser(AuthToken token) {
        // E.g. "a@b|h" splits into ["a@b", "h"]; a value without a pipe gives one part and is
        // rejected here.
        String[] parts = token.getParts();
        if (parts.length != 2) {
            return null;
        }

        LicenseServerUser user = userRepository.findByEmail(parts[0]);
        if (user == null) {
            return null;
        }

        // Rebuilds the hash input from the token's email, the GUID read when the AuthToken was
        // built and the current stored password. PasswordHasher checks it against the token's hash
        // rather than by string equality.
        if (!verifyHash(parts[0] + token.salt + user.getPassword(), parts[1])) {
            return null;
        }

        return user;
    }

    private boolean verifyHash(String str, String hash) {
        return PasswordHasher.verifyPassword(str.toCharArray(), hash);
    }

    /**
     * Wraps the raw string without checking it; only findUser decides whether it is valid.
     */
    public AuthToken parseToken(String token) {
        return new AuthToken(token, settingsRepository);
    }
}
