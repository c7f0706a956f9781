/*
 * Fetches a plain-text version string over HTTP and hands it to VersionInfo as the overridden
 * version. run times the work and calls fetchLatestVersion, which takes the raw body from
 * downloadVersionInfo and removes its whitespace. Any IOException, including one raised for a
 * non-200 status, is only logged. In that case version stays null, and storeVersion is still
 * called with that null.
 */
package ls.jobs;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import ls.support.VersionInfo;
import ls.util.HttpUtils;
import ls.util.StopWatches;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LatestVersionCheckerJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(LatestVersionCheckerJob.class);

    /**
     * The URL is the configurable-host property, or a built-in default host when the property is
     * unset, followed by a fixed path. Spring converts the joined string to a URI at injection.
     */
    @Value("${configurable-host:http://dl.vendor.example}/license-server/license-server-stable-version.txt")
    private URI versionUrl;

    private final HttpClient httpClient;

    public LatestVersionCheckerJob(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void run() {
        log.info("Running LatestVersionCheckerJob");
        StopWatch w = StopWatches.start();

        // Starting at null means a failed fetch still reaches storeVersion, with null instead of a
        // value from an earlier run.
        String version = null;
        try {
            version = fetchLatestVersion();
            log.debug("Downloaded information about latest available License Server version. It is '{}'", version);

        } catch (IOException e) {
            log.warn("Connection error on latest version check: {}", e.toString());
        }

        storeVersion(version);

        log.info("LatestVersionCheckerJob completed in {} ms", StopWatches.stop(w));
    }

    private String fetchLatestVersion() throws IOException {
        String downloadedInfo = downloadVersionInfo();
        log.debug("Server responded with {}", downloadedInfo);
        // replaceAll deletes every whitespace character, including ones inside the text, so a body
        // of " 4.2\n" becomes "4.2" before strip runs.
        return StringUtils.strip(downloadedInfo.replaceAll("\\s+",""));
    }

    private String downloadVersionInfo() throws IOException {
        HttpGet get = new HttpGet(versionUrl);
        // Passes a limit of one minute to HttpUtils.buildRequestConfig, so a slow server cannot
        // hold the job indefinitely.
        get.setConfig(HttpUtils.buildRequestConfig(1, TimeUnit.MINUTES));

        HttpResponse res = null;
        try {
            res = httpClient.execute(get);
            int code = res.getStatusLine().getStatusCode();
            // Any status other than 200 becomes an IOException, so run handles it exactly like a
            // connection failure.
            if (code != HttpStatus.SC_OK) {
                throw new IOException("Server responded with error code " + code);
            }
            return EntityUtils.toString(res.getEntity());
        } finally {
            // The finally block runs on success, on an error status and when execute throws. In
            // the last case res is still null when it reaches consumeQuietly.
            HttpUtils.consumeQuietly(res);
        }
    }

    private void storeVersion(String version) {
        VersionInfo.setOverriddenVersion(version);
    }
}
