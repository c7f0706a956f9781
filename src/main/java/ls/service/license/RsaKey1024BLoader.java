package ls.service.license;

import java.security.PublicKey;

/**
 * Loads the maker's public key that signs RebelSuite licenses.
 * That key is not part of these sources, so no such license can be verified here.
 */
public final class RsaKey1024BLoader {

    private RsaKey1024BLoader() {
    }

    public static PublicKey loadPublicKey() {
        throw new KeyLoadException("The maker's public key for RebelSuite licenses is not available in this build.");
    }
}
