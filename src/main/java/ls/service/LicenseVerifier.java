/*
 * Decides whether a parsed license may be imported. First the signature is checked with the public
 * key chosen by the license's product name. Then evaluation and managed licenses are wrapped as
 * License entities, while dedicated, discontinued floating and all other types are rejected with a
 * message. verifyWithJRebelKey checks a signature against the JRebel key whatever the product, and
 * throws on mismatch.
 */
package ls.service;

import java.security.PublicKey;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import ls.repository.model.License;
import ls.repository.model.SeatPoolType;
import ls.entity.LicenseValidationResult;
import ls.service.license.RsaKey1024BLoader;
import ls.service.license.RsaKey1024CLoader;
import ls.service.license.RsaKey1024Loader;
import ls.service.license.RsaKey2048Loader;
import ls.service.license2.License2;

import org.springframework.stereotype.Component;

@ParametersAreNonnullByDefault
@Component
public class LicenseVerifier {

    public LicenseValidationResult validate(License2 license2) {
        try {
            verifySignature(license2);
            return buildValidationResult(license2);
        } catch (Exception e) {
        }
        // The empty catch above sends bad signatures, unknown products and attribute cast errors
        // here, with no cause kept.
        return LicenseValidationResult.invalid("License seems to be invalid.");
    }

    public void verifyWithJRebelKey(License2 license2) {
        PublicKey publicKey = getPublicKey(SeatPoolType.JRebel);
        checkSignature(license2, publicKey);
    }

    private void verifySignature(License2 license2) {
        // The product string is mapped to a seat pool type, which selects one of four keys.
        PublicKey publicKey = getPublicKey(SeatPoolType.getSeatPoolTypeForLicenseName(license2.getProduct()));
        checkSignature(license2, publicKey);
    }

    private void checkSignature(License2 license2, PublicKey publicKey) {
        if (!license2.verifySignature(publicKey)) {
            // SecurityException is unchecked: validate turns it into an invalid result, while
            // verifyWithJRebelKey passes it to its caller.
            throw new SecurityException("Unable to load license. License verification failed.");
        }
    }

    private LicenseValidationResult buildValidationResult(License2 license2) {
        // Checked first, so a dedicated license is rejected even when it is also evaluation or
        // managed.
        if (isDedicated(license2)) {
            return LicenseValidationResult.invalid("This license type is not supported by the License Server.");
        }
        // Accept only evaluation or managed licenses
        if (license2.isEvaluation() || license2.isManaged()) {
            License license = new License(license2);
            return LicenseValidationResult.valid(license);
        } else {
            // Reached only for licenses that are neither evaluation nor managed; the two outcomes
            // differ only in their message.
            if (isDiscontinuedFloating(license2)) {
                return LicenseValidationResult.invalid("Floating license type support is discontinued as of License Server 3.5.0.");
            }
            return LicenseValidationResult.invalid("This license type is not supported by the License Server.");
        }
    }

    private static boolean isDedicated(License2 license2) {
        return "dedicated".equals((String)license2.getAttribute("Type"));
    }

    private static boolean isDiscontinuedFloating(License2 license2) {
        String enterprise = (String)license2.getAttribute("enterprise");
        String numberOfServers = (String)license2.getAttribute("limited");
        boolean hasStart = license2.getAttribute("limitedFrom") != null || license2.getAttribute("validFrom") != null;
        boolean hasEnd = license2.getAttribute("limitedUntil") != null || license2.getAttribute("validUntil") != null;
        // Example: enterprise "true", limited "TRUE", validFrom and limitedUntil set gives true,
        // since parseBoolean ignores case. A missing enterprise or limited attribute is null and
        // parses as false.
        return Boolean.parseBoolean(enterprise) && Boolean.parseBoolean(numberOfServers) && hasStart && hasEnd;
    }

    private PublicKey getPublicKey(@Nonnull SeatPoolType seatPoolType) {
        switch (seatPoolType) {
            case JRebel:
                return RsaKey1024Loader.loadPublicKey();
            case XRebel:
                return RsaKey1024CLoader.loadPublicKey();
            case RebelSuite:
                return RsaKey1024BLoader.loadPublicKey();
            case JRebelForAndroid:
                return RsaKey2048Loader.loadPublicKey();
            // Any other pool type throws here, and a null one throws NullPointerException at the
            // switch. validate reports either as invalid.
            default:
                throw new IllegalArgumentException("Unexpected pooltype " + seatPoolType);
        }
    }

}
