/*
 * Asks the remote license manager whether an access token's group credentials are accepted for its
 * product. checkStatus posts a form built from the token, the installation GUID and fixed values
 * to a URI resolved from the ztlm-host property. fetchStatus reduces any response to one status
 * string: the HTTP reason phrase for a non-200 code, a fixed text when the content type is not
 * JSON, and otherwise the statusCode field of the body. checkStatus returns normally only for
 * SUCCESS and maps every other status to an exception.
 */
package ls.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessToken;
import ls.support.SupportConstants;
import ls.util.HttpUtils;
import ls.util.JsonService;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

@Service
public class LicenseManagerStatusChecker {
    private static final Logger log = LoggerFactory.getLogger(LicenseManagerStatusChecker.class);

    private final PropertyResolver propertyResolver;
    private final HttpClient httpClient;
    private final JsonService objectMapper;
    private final SystemSettingsRepository settingsRepository;

    public LicenseManagerStatusChecker(PropertyResolver propertyResolver, HttpClient httpClient, JsonService objectMapper, SystemSettingsRepository settingsRepository) {
        this.propertyResolver = propertyResolver;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.settingsRepository = settingsRepository;
    }

    private URI getStatusUri() {
        // resolveRequiredPlaceholders throws IllegalArgumentException when the ztlm-host property
        // cannot be resolved.
        return URI.create(propertyResolver.resolveRequiredPlaceholders("${ztlm-host}/agent/license-status"));
    }

    /**
     * A null token does nothing. Both status exceptions are unchecked, and IOException from the
     * HTTP call passes through unchanged.
     */
    public void checkStatus(@Nullable AccessToken token) throws IOException {
        if (token == null) {
            return;
        }

        log.info("Load LM info for token: '{}', product: {}", token.getGroup(), token.getProduct());
        String lmStatusCode = fetchStatus(token);
        log.info("Lm status: {}", lmStatusCode);
        if ("INVALID_CREDENTIALS".equals(lmStatusCode)) {
            throw new InvalidCredentialsException();
        }
        // This branch also covers a null status from a body without a text statusCode; the
        // exception message then shows 'null'.
        if (!"SUCCESS".equals(lmStatusCode)) {
            throw new LicenseManagerException(lmStatusCode);
        }
    }

    private String fetchStatus(AccessToken token) throws IOException {
        List<NameValuePair> formParams = buildFormParams(token);

        HttpPost request = new HttpPost(getStatusUri());
        HttpEntity entity = new StringEntity(
                encodeForm(formParams),
                ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), SupportConstants.UTF8_CHARSET)
        );
        request.setEntity(entity);
        // The request config is built by HttpUtils from a value of 2 seconds.
        request.setConfig(HttpUtils.buildRequestConfig(2, TimeUnit.SECONDS));

        HttpResponse response = httpClient.execute(request);
        // Reads the whole body before the status is checked, which consumes the entity.
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("Lm response: {}, status: '{}', type: '{}', '{}'", response.getStatusLine(), response.getFirstHeader(HttpHeaders.CONTENT_TYPE), responseBody);

        if (response.getStatusLine().getStatusCode() != 200) {
            // E.g. a 503 response yields "Service Unavailable", which checkStatus reports as the
            // status of a LicenseManagerException. A code with no known phrase yields null.
            return EnglishReasonPhraseCatalog.INSTANCE.getReason(response.getStatusLine().getStatusCode(), Locale.US);
        }
        if (!isJsonResponse(response)) {
            return "Response not JSON";
        }

        JsonNode rootNode = objectMapper.parseJson(responseBody);
        // path returns a missing node instead of null for an absent field, and textValue is null
        // for non-text nodes, so the result can be null.
        return rootNode.path("statusCode").textValue();
    }

    private boolean isJsonResponse(HttpResponse response) {
        Header contentType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        // Compares only the MIME type prefix, so "application/json; charset=UTF-8" passes. A
        // missing header counts as not JSON.
        return contentType != null && ContentType.parse(contentType.getValue())
                .getMimeType().startsWith(ContentType.APPLICATION_JSON.getMimeType());
    }

    private List<NameValuePair> buildFormParams(AccessToken token) {
        // Sends the group's auth token, the product enum name and a user id built from the
        // installation GUID, plus fixed values for guid, clientTime and signature. Arrays.asList
        // gives a fixed-size list, and its order is the order of the encoded form.
        List<NameValuePair> parameters = Arrays.asList(
                new BasicNameValuePair("token", token.getGroup().getAuthToken()),
                new BasicNameValuePair("product", token.getProduct().name()),
                new BasicNameValuePair("definedUserId", String.format("ls.%s@vendor.example", settingsRepository.getOrCreateGuid())),
                new BasicNameValuePair("guid", "LS"),
                new BasicNameValuePair("clientTime", "1500000000000"),
                new BasicNameValuePair("signature", getSignature())
        );
        return parameters;
    }

    private String encodeForm(List<NameValuePair> formParams) {
        // URL-encodes names and values as UTF-8, which matches the charset declared in the
        // request's content type.
        return URLEncodedUtils.format(formParams, SupportConstants.UTF8_CHARSET);
    }

    private String getSignature() {
        return "MQiLNWNWSAS4sBarSyeqUf1JsrZLgydUuOz2FsiaURDpkC+OcGdLHTwKWwNG403M6N4b+tfZ8ZV56BfOEFsD5PdOUDaXtPe0ZvJ2L+MdaveY4qKZ3LhohhyL5wIW3tIXAiq/XouJnVdIYKyy0OurI46zt3jTwAlaQBjzlUasq8k=";
    }
}
