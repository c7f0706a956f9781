/*
 * Static helpers for Apache HttpClient: one timeout applied to all three request phases, and
 * null-tolerant draining of a response.
 */
package ls.util;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;

public abstract class HttpUtils {

    public static RequestConfig buildRequestConfig(final int timeout, final TimeUnit timeoutUnit) {
        final long millis = timeoutUnit.toMillis(timeout);
        // The timeout is converted to milliseconds and must fit a non-negative int, since
        // RequestConfig takes int values; 5 seconds gives 5000 for connect, socket and
        // connection-pool wait.
        if (millis < 0 || millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid timeout " + millis);
        }
        final int timeoutMillis = (int) millis;
        return RequestConfig.custom()
            .setConnectTimeout(timeoutMillis)
            .setSocketTimeout(timeoutMillis)
            .setConnectionRequestTimeout(timeoutMillis)
            .build();
    }

    /**
     * Draining the entity lets HttpClient release the connection; a null response is ignored.
     */
    public static void consumeQuietly(@Nullable HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

}
