/*
 * Stateless singleton Transformer that casts its input to String and Base64-decodes it with Bouncy
 * Castle, yielding a byte array.
 */
package licenseserver.web;

import org.bouncycastle.util.encoders.Base64;

import ls.util.Transformer;

final class Base64Decoder implements Transformer {

    private static final Base64Decoder INSTANCE = new Base64Decoder();

    private Base64Decoder() {
    }

    @Override
    public Object apply(Object value) {
        return Base64.decode((String)value);
    }

    public static Transformer getInstance() {
        return INSTANCE;
    }
}
