/*
 * TrustStrategy singleton that returns true for every certificate chain and auth type;
 * InternalHttpClient builds its SSL context with it.
 */
package ls.util;

import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

final class TrustAllStrategy implements TrustStrategy {

    private static final TrustAllStrategy INSTANCE = new TrustAllStrategy();

    private TrustAllStrategy() {}

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) {
        return true;
    }

    public static TrustStrategy getInstance() {
        return INSTANCE;
    }

}
