package ls.service.license;

import java.security.PublicKey;

/**
 * Loads the maker's public key that signs JRebel licenses and server activation codes.
 * That key is not part of these sources, so no such license can be verified here.
 */
public final class RsaKey1024Loader {

    private RsaKey1024Loader() {
    }

    public static PublicKey loadPublicKey() {
        throw new KeyLoadException("The maker's public key for JRebel licenses and server activation codes is not available in this build.");
    }
}
