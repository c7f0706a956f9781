/*
 * Static helpers that turn bytes into Base64 text and back, reading and writing the text as UTF-8,
 * and that fill byte arrays from one shared Random generator.
 */
package ls.util;

import java.util.Random;

import javax.annotation.Nonnull;

import ls.support.SupportConstants;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {

    private static final Random random = new Random();

    @Nonnull
    public static String encode(@Nonnull byte[] bytes) {
        return new String(Base64.encodeBase64(bytes), SupportConstants.UTF8_CHARSET);
    }

    @Nonnull
    public static byte[] decode(@Nonnull String s) {
        return Base64.decodeBase64(s.getBytes(SupportConstants.UTF8_CHARSET));
    }

    /**
     * Synchronized so that every caller draws from the single shared Random under one lock; a
     * negative n throws NegativeArraySizeException when the array is created.
     */
    @Nonnull
    public static synchronized byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

}
