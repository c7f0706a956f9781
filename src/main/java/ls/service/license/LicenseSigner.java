package ls.service.license;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import licenseserver.repository.InternalStorageRepository;
import ls.repository.model.InternalStorage;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Signs what this server hands out: lease challenges and database exports.
 * <p>
 * The signing key is an RSA key pair that this server generates for itself on first use and keeps in
 * internal storage (private key, PKCS#8, Base64). It is not the maker's key, and nothing in this
 * project verifies with it.
 */
@Component
public class LicenseSigner {

    private static final Logger log = LoggerFactory.getLogger(LicenseSigner.class);

    private static final String ALGORITHM = "SHA1withRSA";

    private static InternalStorageRepository storage;
    private static PrivateKey privateKey;

    public LicenseSigner(InternalStorageRepository internalStorageRepository) {
        setStorage(internalStorageRepository);
    }

    private static synchronized void setStorage(InternalStorageRepository internalStorageRepository) {
        storage = internalStorageRepository;
        privateKey = null;
    }

    public static byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(signingKey());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to sign data", e);
        }
    }

    private static synchronized PrivateKey signingKey() throws GeneralSecurityException {
        if (privateKey == null) {
            if (storage == null) {
                throw new IllegalStateException("LicenseSigner is not set up yet");
            }
            privateKey = loadOrCreateKey();
        }
        return privateKey;
    }

    private static PrivateKey loadOrCreateKey() throws GeneralSecurityException {
        InternalStorage stored = storage.getInternalStorage(InternalStorage.Key.SERVER_SIGNING_KEY);
        if (stored.getValue() != null) {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(stored.getValue())));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        // saved directly, not through SystemSettingsRepository.putValue, which logs the value
        stored.setValue(Base64.encodeBase64String(key.getEncoded()));
        storage.saveInternalStorage(stored);
        log.info("Generated the server's signing key");
        return key;
    }
}
