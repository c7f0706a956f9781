package ls.service.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import licenseserver.repository.InternalStorageRepository;
import ls.repository.model.InternalStorage;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class LicenseKeysTest
{
  @Test
  public void aesTokenDecryptsOnlyWithItsKey()
  {
    AesCipher cipher = new AesCipher(AesCipher.generateKey());
    String token = cipher.encrypt("user:42");

    assertThat(token).doesNotContain("user").matches("[A-Za-z0-9_-]+");
    assertThat(cipher.decrypt(token)).isEqualTo("user:42");
    assertThatThrownBy(() -> new AesCipher(AesCipher.generateKey()).decrypt(token)).isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  public void makerKeysAreRefused()
  {
    assertThatThrownBy(RsaKey1024Loader::loadPublicKey).isInstanceOf(KeyLoadException.class);
    assertThatThrownBy(RsaKey1024BLoader::loadPublicKey).isInstanceOf(KeyLoadException.class);
    assertThatThrownBy(RsaKey1024CLoader::loadPublicKey).isInstanceOf(KeyLoadException.class);
    assertThatThrownBy(RsaKey2048Loader::loadPublicKey).isInstanceOf(KeyLoadException.class);
  }

  @Test
  public void signatureVerifiesWithTheServersOwnPublicKey() throws Exception
  {
    InternalStorage stored = new InternalStorage();
    InternalStorageRepository storage = mock(InternalStorageRepository.class);
    when(storage.getInternalStorage(InternalStorage.Key.SERVER_SIGNING_KEY)).thenReturn(stored);
    new LicenseSigner(storage);

    byte[] data = "lease-challenge".getBytes(StandardCharsets.UTF_8);
    byte[] signature = LicenseSigner.sign(data);

    // the public half of the key pair the signer generated and stored
    KeyFactory rsa = KeyFactory.getInstance("RSA");
    RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(stored.getValue())));
    PublicKey publicKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));

    assertThat(verify(publicKey, data, signature)).isTrue();
    assertThat(verify(publicKey, "other".getBytes(StandardCharsets.UTF_8), signature)).isFalse();
  }

  private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception
  {
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(key);
    verifier.update(data);
    return verifier.verify(signature);
  }
}
