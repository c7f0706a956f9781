/*
 * Hashes passwords with bcrypt and checks a plain password against a stored bcrypt hash.
 */
package ls.util;

import org.apache.commons.lang3.RandomUtils;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

public abstract class PasswordHasher {

  public static String hashPassword(String password) {
    // Uses a fresh 16-byte salt and cost factor 10, so the same password gives a different hash on
    // each call. A null password throws.
    return OpenBSDBCrypt.generate(password.toCharArray(), RandomUtils.nextBytes(16), 10);
  }

  public static boolean verifyPassword(char[] password, String hash) {
    return OpenBSDBCrypt.checkPassword(hash, password);
  }
}
