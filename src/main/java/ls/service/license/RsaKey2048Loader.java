package ls.service.license;

import java.security.PublicKey;

/**
 * Loads the maker's public key that signs JRebel for Android licenses.
 * That key is not part of these sources, so no such license can be verified here.
 */
public final class RsaKey2048Loader {

    private RsaKey2048Loader() {
    }

    public static PublicKey loadPublicKey() {
        throw new KeyLoadException("The maker's public key for JRebel for Android licenses is not available in this build.");
    }
}
