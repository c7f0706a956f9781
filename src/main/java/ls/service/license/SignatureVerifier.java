package ls.service.license;

/**
 * Checks the signature that agents put on their requests. Agents sign with the maker's key, whose
 * public half is not part of these sources, so no signature can be accepted here.
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    /**
     * @return false: the maker's public key for agent signatures is not available in this build.
     */
    public static boolean verify(String signedString, byte[] signature) {
        return false;
    }
}
