/*
 * Sends single requests from the application to its own HTTP endpoint and returns only the status
 * line. The target URI is built from system properties, switching to HTTPS when the HTTP port is
 * set to "disabled". Each call builds a new client carrying the CSRF header from SupportConstants
 * and a 5 second timeout, and closes the response and then the client before returning.
 */
package ls.util;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import ls.support.SupportConstants;

import org.apache.commons.io.IOUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalHttpClient implements SupportConstants {

    private static final Logger log = LoggerFactory.getLogger(InternalHttpClient.class);

    public static URI localUri(String path) {
        String scheme = "http";
        String host = System.getProperty("http.address", "127.0.0.1");
        String context = System.getProperty("application.context", "");
        String port = System.getProperty("http.port", "9000");

        if ("disabled".equals(port)) {
            scheme = "https";
            port = System.getProperty("https.port");
        }

        return URI.create(String.format("%s://%s:%d%s%s", scheme, host, Integer.parseInt(port), context, path));
    }

    /**
     * The status line is read before the response is closed; the body is never read, and the
     * client is closed after the response in the outer finally.
     */
    public static StatusLine execute(String method, URI uri) throws IOException {
        log.debug("Request: {} {}", method, uri);

        final CloseableHttpClient client = createHttpClient();
        try {
            final CloseableHttpResponse response = client.execute(
                RequestBuilder.create(method)
                    .setUri(uri)
                    .addHeader(CSRF_HEADER.getKey(), CSRF_HEADER.getValue())
                    .build());

            try {
                return response.getStatusLine();
            } finally {
                IOUtils.closeQuietly(response);
            }
        } finally {
            IOUtils.closeQuietly(client);
        }
    }

    /**
     * Retries, redirects and connection state are switched off, so each request is sent once and a
     * redirect status comes back as it is. The hostname verifier accepts any host name, and the
     * SSL context comes from createSslContext.
     */
    private static CloseableHttpClient createHttpClient() {
        return HttpClientBuilder.create()
            .setUserAgent("LicenseServer/Internal")
            .setDefaultRequestConfig(HttpUtils.buildRequestConfig(5, TimeUnit.SECONDS))
            .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
            .setSSLContext(createSslContext())
            .disableAutomaticRetries()
            .disableRedirectHandling()
            .disableConnectionState()
            .build();
    }

    /**
     * Trust material is TrustAllStrategy, which accepts every certificate chain; a
     * GeneralSecurityException while building the context becomes an IllegalStateException.
     */
    private static SSLContext createSslContext() {
        try {
            return SSLContextBuilder.create()
                .loadTrustMaterial(TrustAllStrategy.getInstance())
                .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
